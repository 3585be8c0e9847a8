/*
 * Drives the MIDlet through its screens with Phone, starting it again in each test. The proxy
 * points at a closed port for the whole class, so the start-up fetch fails at once and no server
 * is needed. The settings tests check that the form mirrors WeatherCanvas's static fields, that Ok
 * writes changed values back and that an empty interval or Отмена keeps the old ones; others cover
 * the background chooser, the about alert and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The MIDlet's jobs on the phone: start, settings, background, about, exit
public class MidletTest {

    /**
     * Phone.item matches labels by exact equality, so these must equal the settings form's labels
     * character for character.
     */
    private static final String INTERVAL = "Интервал обновления, мин:";
    private static final String POSITION = "Позиция, пикс:";
    private static final String VOLUME = "Громкость (0(выкл) - 100):";

    @BeforeClass
    public static void noServer() throws Exception {
        // The fetch at the start goes to a proxy port where nothing listens
        Phone.proxy(Phone.closedPort());
    }

    @Test
    public void startShowsTheCanvas() throws Exception {
        Phone.start();
        Phone.screen(WeatherCanvas.class);
    }

    @Test
    public void settingsHoldTheCanvasValuesAndOkAppliesChangedOnes() throws Exception {
        Phone.start();
        WeatherCanvas canvas = Phone.screen(WeatherCanvas.class);
        Phone.command("Настройки");
        SettingsForm form = Phone.screen(SettingsForm.class);
        assertEquals(WeatherCanvas.cityCode, Phone.<TextField>item(form, "Код города:").getString());
        assertEquals(WeatherCanvas.backgroundPath, Phone.<TextField>item(form, "Фон:").getString());
        assertEquals("" + WeatherCanvas.refreshMinutes, Phone.<TextField>item(form, INTERVAL).getString());
        assertEquals("" + WeatherCanvas.titleY, Phone.<TextField>item(form, POSITION).getString());
        assertEquals("" + WeatherCanvas.volume, Phone.<TextField>item(form, VOLUME).getString());
        // The selected index of each choice group is compared straight to the stored value, so the
        // stored number is the index of the choice.
        assertEquals(WeatherCanvas.colorIndex, Phone.<ChoiceGroup>item(form, "Цвет:").getSelectedIndex());
        assertEquals(WeatherCanvas.detailMode, Phone.<ChoiceGroup>item(form, "Содержание:").getSelectedIndex());

        Phone.<TextField>item(form, INTERVAL).setString("30");
        Phone.<TextField>item(form, POSITION).setString("12");
        Phone.<TextField>item(form, VOLUME).setString("0");
        Phone.<ChoiceGroup>item(form, "Цвет:").setSelectedIndex(2, true);
        Phone.<ChoiceGroup>item(form, "Содержание:").setSelectedIndex(0, true);
        Phone.<TextField>item(form, "Фон:").setString("/c/none.png");
        Phone.command("Ok");
        // Ok returns to the same canvas instance rather than a new one.
        assertEquals(canvas, Phone.screen(WeatherCanvas.class));
        assertEquals(30, WeatherCanvas.refreshMinutes);
        assertEquals(12, WeatherCanvas.titleY);
        assertEquals(0, WeatherCanvas.volume);
        assertEquals(2, WeatherCanvas.colorIndex);
        assertEquals(0, WeatherCanvas.detailMode);
        assertEquals("/c/none.png", WeatherCanvas.backgroundPath);
    }

    @Test
    public void settingsKeepTheOldIntervalWhenEmptyAndCancelChangesNothing() throws Exception {
        Phone.start();
        int interval = WeatherCanvas.refreshMinutes;
        Phone.command("Настройки");
        Phone.<TextField>item(Phone.screen(SettingsForm.class), INTERVAL).setString("");
        Phone.command("Ok");
        Phone.screen(WeatherCanvas.class);
        assertEquals(interval, WeatherCanvas.refreshMinutes);

        Phone.command("Настройки");
        Phone.<TextField>item(Phone.screen(SettingsForm.class), INTERVAL).setString("" + (interval + 1));
        Phone.command("Отмена");
        Phone.screen(WeatherCanvas.class);
        assertEquals(interval, WeatherCanvas.refreshMinutes);
    }

    @Test
    public void backgroundChooserPutsThePicturePathIntoTheField() throws Exception {
        // The emulator's file system keeps root c under this directory, so the folder and the
        // 10x20 PNG made here appear in the chooser.
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        new File(root, "photos").mkdirs();
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", new File(root, "sky.png"));
        Phone.start();
        Phone.command("Настройки");
        SettingsForm form = Phone.screen(SettingsForm.class);
        Phone.command("Фон");
        // Entering photos/ and leaving through ".." checks both directions of folder navigation
        // before the file is picked.
        Phone.select("c/");
        Phone.select("photos/");
        Phone.select("..");
        Phone.select("sky.png");
        Phone.screen(SettingsForm.class);
        assertEquals("/c/sky.png", Phone.<TextField>item(form, "Фон:").getString());
        // The canvas opens that path as its background
        Phone.command("Ok");
        // A height of 20 matches the image written above, so the canvas loaded that very file.
        assertEquals(20, ((Image) Phone.field(Phone.screen(WeatherCanvas.class), "background")).getHeight());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone.start();
        Phone.command("О программе");
        assertTrue(Phone.screen(Alert.class).getString().contains("Версия: " + GMInfo.version));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GMInfo midlet = Phone.start();
        Phone.command("Выход");
        // After Выход the bridge no longer reports this MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
