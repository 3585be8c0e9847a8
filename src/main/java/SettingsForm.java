/*
 * Edits display settings and hands them to WeatherCanvas. The fields start from static
 * WeatherCanvas values. OK passes the raw texts and selected indexes to applySettings, and Cancel
 * returns via canvas.show(). The city and background commands open sub-screens that receive this
 * form. They come back through cancelCity/applyCity (used by CityForm) or cancel/applyBackground,
 * each of which shows this form again; the apply variants also fill the matching field.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {

    private Display display;
    private WeatherCanvas canvas;

    /**
     * Receives the code chosen on the city screen through applyCity.
     */
    private TextField cityCodeField = new TextField("Код города:", "", 32, TextField.NUMERIC);
    private TextField backgroundField = new TextField("Фон:", "", 255, TextField.URL);
    private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
    private Command okCommand = new Command("Ok", Command.OK, 0);
    private Command cityCommand = new Command("Город", Command.ITEM, 0);
    private Command backgroundCommand = new Command("Фон", Command.ITEM, 0);

    private ChoiceGroup colorGroup;

    /**
     * Initial texts come from the static WeatherCanvas values at construction time. The maximum
     * sizes limit input to 4, 2 and 3 digits.
     */
    private TextField intervalField = new TextField("Интервал обновления, мин:", "" + WeatherCanvas.refreshMinutes, 4, TextField.NUMERIC);
    private TextField positionField = new TextField("Позиция, пикс:", "" + WeatherCanvas.titleY, 2, TextField.NUMERIC);
    private TextField volumeField = new TextField("Громкость (0(выкл) - 100):", "" + WeatherCanvas.volume, 3, TextField.NUMERIC);
    private ChoiceGroup detailGroup = new ChoiceGroup("Содержание:", Choice.EXCLUSIVE, new String[] { "кратко", "подробно" }, null);

    public SettingsForm(Display d, WeatherCanvas c) {
	super("Настройки");
	display = d;
	canvas = c;

	cityCodeField.setString(WeatherCanvas.cityCode);
	backgroundField.setString(WeatherCanvas.backgroundPath);
	// detailGroup has two entries, so detailMode must be 0 or 1.
	detailGroup.setSelectedIndex(WeatherCanvas.detailMode, true);

	// Список цветов с изображением для каждого
	Image[] images = new Image[WeatherCanvas.colorNames.length];
	// colorValues is indexed by position in colorNames, so it must have at least as many entries.
	for (int i = 0; i < WeatherCanvas.colorNames.length; i++) {
	    // Each swatch is a 16x16 mutable image filled with the colour at the same index, and it is
	    // shown beside its name in the popup.
	    Image image = Image.createImage(16, 16);
	    Graphics g = image.getGraphics();
	    g.setColor(WeatherCanvas.colorValues[i]);
	    g.fillRect(0, 0, 16, 16);
	    images[i] = image;
	}
	colorGroup = new ChoiceGroup("Цвет:", Choice.POPUP, WeatherCanvas.colorNames, images);
	// colorIndex must be a valid index into colorNames.
	colorGroup.setSelectedIndex(WeatherCanvas.colorIndex, true);

	this.append(cityCodeField);
	this.append(detailGroup);
	this.append(backgroundField);
	this.append(colorGroup);
	this.append(intervalField);
	this.append(positionField);
	this.append(volumeField);

	addCommand(cancelCommand);
	addCommand(okCommand);
	addCommand(cityCommand);
	addCommand(backgroundCommand);
	setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
	if (c == cancelCommand) {
	    canvas.show();
	} else if (c == okCommand) {
	    // The numeric fields are passed as typed strings, which may be empty. The two choice
	    // indexes are cast to byte.
	    canvas.applySettings
		(cityCodeField.getString(), backgroundField.getString(), (byte) colorGroup.getSelectedIndex(), intervalField.getString(),
			positionField.getString(),
		 	volumeField.getString(), (byte) detailGroup.getSelectedIndex());
	} else if (c == cityCommand) {
	    // A new CityForm is made each time, so its name field starts empty.
	    display.setCurrent(new CityForm(display, this));
	} else if (c == backgroundCommand) {
	    // BackgroundForm itself is not displayed; the screen returned by getScreen is.
	    display.setCurrent(new BackgroundForm(display, this).getScreen());
	}
    }

    public void cancel() {
	display.setCurrent(this);
    }

    /**
     * Shows this form again before filling in the chosen URL. Other edits made so far are kept
     * because the same form instance is reused.
     */
    public void applyBackground(String url) {
	display.setCurrent(this);
	backgroundField.setString(url);
    }

    /**
     * Same effect as cancel: the city code field is left unchanged.
     */
    public void cancelCity() {
	display.setCurrent(this);
    }

    public void applyCity(String city) {
	display.setCurrent(this);
	cityCodeField.setString(city);
    }

}
