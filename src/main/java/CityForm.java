/*
 * Looks up a city code on a web service from a typed city name. The name is percent-encoded
 * character by character in cp1251 and sent as a GET query from a background thread. A
 * five-character answer other than "00000" goes to the SettingsForm through applyCity. "00000" or
 * any I/O error is shown in an alert over this form, and Cancel goes back through cancelCity.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CityForm extends Form implements CommandListener {

    private Display display;
    private SettingsForm settingsForm;

    private TextField cityField = new TextField("Название:", "", 255, TextField.ANY);
    private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
    private Command okCommand = new Command("Ok", Command.OK, 0);

    // Код символа в кодировке cp1251
    private static int toCp1251Code(char c) {
	if (c == 'Ё')
	    return 168;
	if (c == 'ё')
	    return 184;
	// The range А..я is contiguous in Unicode, so the offset maps А to 192 and я to 255. ASCII and
	// all other chars fall through unchanged.
	if (c >= 'А' && c <= 'я')
	    return c - 'А' + 192;
	return c;
    }

    private static String percentEncode(String s) {
	String result = "";
	char[] chars = s.toCharArray();
	// Each char becomes "%" plus its unpadded lowercase hex code, e.g. "Б1" yields "%c1%31".
	for (int i = 0; i < chars.length; i++) {
	    result += "%" + Integer.toHexString(toCp1251Code(chars[i]));
	}
	return result;
    }

    public CityForm(Display d, SettingsForm sf) {
	super("Город");
	display = d;
	settingsForm = sf;

	this.append(cityField);
	addCommand(cancelCommand);
	addCommand(okCommand);
	setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
	if (c == cancelCommand) {
	    settingsForm.cancelCity();
	} else if (c == okCommand) { 
	    // Both commands are removed while the request runs in its own thread, so it cannot be started
	    // again meanwhile. They and the title are restored after success or failure.
	    removeCommand(okCommand);
	    removeCommand(cancelCommand);
	    final String title = getTitle();
	    setTitle("Поиск...");
	    // The connection and read block, so they run here rather than in commandAction itself.
	    new Thread() {
		public void run() {
		    HttpConnection connection = null;
		    InputStream is = null;
		    try {
			connection = (HttpConnection) Connector.open
			    ("http://climate.example/town.php?t=" + 
			     percentEncode(cityField.getString()), Connector.READ);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Host", "climate.example");
			int rc = connection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) 
			    throw new IOException("getResponseCode=" + rc);
			is = connection.openInputStream();		
			// Only one read into a 256-byte buffer is done, and anything that read does not return
			// is ignored.
			int length = 256;
			byte[] buffer = new byte[length];
			length = is.read(buffer);
			is.close();
			connection.close();
			// An empty answer holds no code
			if (length == -1)
			    throw new IOException("Пустой ответ");
			String code = new String(buffer, 0, length);
			// Only the first five characters form the code, e.g. an answer "12345\n" becomes
			// "12345".
			if (code.length() > 5)
			    code = code.substring(0, 5);

			// "00000" means no city matched; the alert then returns to this form, whose commands
			// are re-added below.
			if (!code.equals("00000")) {
			    settingsForm.applyCity(code);
			} else {
			    Alert a = new Alert("Город");
			    a.setString("Город не найден");
			    a.setTimeout(Alert.FOREVER);
			    display.setCurrent(a, CityForm.this);
			}
		    } catch (IOException e) {
			// Non-200 responses arrive here too, with the status code in the message.
			Alert a = new Alert("IOException");
			a.setString(e.getMessage());
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, CityForm.this);
		    } finally {
			// Поток и соединение закрываются и после ошибки
			try {
			    if (is != null)
				is.close();
			    if (connection != null)
				connection.close();
			} catch (IOException e) {
			}
		    }
		    setTitle(title);
		    addCommand(cancelCommand);
		    addCommand(okCommand);
		}
	    }.start();
	}
    }

}
