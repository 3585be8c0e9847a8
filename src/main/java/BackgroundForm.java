/*
 * Lists the phone's file system in an implicit list, starting from the file system roots, and
 * hands the full path of a chosen file to the settings form. Choosing ".." or an entry ending in
 * "/" reopens the same list on that folder, and folder keeps the path on show, which always ends
 * in "/".
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Выбор фонового изображения среди файлов телефона
public final class BackgroundForm implements CommandListener {

    private SettingsForm settingsForm;

    private List list = new List("Фон", Choice.IMPLICIT);
    private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
    // Открытая папка, например "/c/pictures/"; "/" - список корней
    private String folder;

    public BackgroundForm(Display d, SettingsForm sf) {
	settingsForm = sf;

	list.addCommand(cancelCommand);
	list.setCommandListener(this);
	open("/");
    }

    public List getScreen() {
	return list;
    }

    // Показать содержимое папки; ".." ведёт на уровень выше
    private void open(String path) {
	folder = path;
	list.deleteAll();
	try {
	    Enumeration names;
	    if (path.equals("/")) {
		names = FileSystemRegistry.listRoots();
	    } else {
		list.append("..", null);
		FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
		names = fc.list();
		fc.close();
	    }
	    while (names.hasMoreElements()) {
		list.append((String) names.nextElement(), null);
	    }
	} catch (Exception e) {
	}
    }

    public void commandAction(Command c, Displayable s) {
	if (c == cancelCommand) {
	    settingsForm.cancel();
	} else if (c == List.SELECT_COMMAND) {
	    String name = list.getString(list.getSelectedIndex());
	    if (name.equals("..")) {
		// Cuts back to the parent folder: for "/c/pictures/" the search for '/' starts at index
		// 10, finds index 2 and keeps "/c/"; from "/c/" it finds index 0 and keeps "/", which
		// shows the roots.
		open(folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
	    } else if (name.endsWith("/")) {
		open(folder + name);
	    } else {
		settingsForm.applyBackground(folder + name);
	    }
	}
    }
}
