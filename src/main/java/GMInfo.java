/*
 * Starts the MIDlet: stored settings are read into WeatherCanvas's static fields before the canvas
 * is built, and written back when the MIDlet is destroyed, exit included. The settings record is a
 * fixed sequence of DataOutput values, so loadSettings must read the same types in the same order
 * that saveSettings writes them. The last server response is kept as raw bytes in a second store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Мидлет, который запускает телефон
public final class GMInfo extends MIDlet {

    // Равна MIDlet-Version в манифесте
    public static final String version = "1.0";
    private WeatherCanvas canvas;
    // Хранилища настроек и последнего ответа сервера
    private RecordStorage settingsStorage = new RecordStorage("settings");
    private RecordStorage responseStorage = new RecordStorage("response");

    // Запуск и возобновление после паузы
    protected final void startApp() {
        // startApp also runs on resume after a pause, so settings are loaded and the canvas is
        // built only the first time.
        if (canvas == null) {
            loadSettings();
            canvas = new WeatherCanvas(this, Display.getDisplay(this));
        }
        canvas.show();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        saveSettings();
    }

    // Выход
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // Загрузить настройки; без хранилища остаются значения по умолчанию
    private void loadSettings() {
        byte[] settings = settingsStorage.loadData();
        if (settings != null) {
            // A record shorter than this layout throws while being read, leaving the fields read
            // so far set and the rest at their defaults.
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(settings));
                WeatherCanvas.cityCode = input.readUTF();
                WeatherCanvas.backgroundPath = input.readUTF();
                WeatherCanvas.colorIndex = input.readByte();
                WeatherCanvas.detailMode = input.readByte();
                WeatherCanvas.refreshMinutes = input.readInt();
                WeatherCanvas.titleY = input.readByte();
                WeatherCanvas.volume = input.readByte();
                WeatherCanvas.lastUpdateMillis = input.readLong();
            } catch (IOException e) {
            }
        }
        WeatherCanvas.responseData = responseStorage.loadData();
    }

    // Сохранить настройки и последний ответ
    private void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeUTF(WeatherCanvas.cityCode);
            output.writeUTF(WeatherCanvas.backgroundPath);
            // A byte keeps only the low eight bits and readByte sign-extends, so these four values
            // must stay within -128..127; a titleY of 200 would come back as -56.
            output.writeByte(WeatherCanvas.colorIndex);
            output.writeByte(WeatherCanvas.detailMode);
            output.writeInt(WeatherCanvas.refreshMinutes);
            output.writeByte(WeatherCanvas.titleY);
            output.writeByte(WeatherCanvas.volume);
            output.writeLong(WeatherCanvas.lastUpdateMillis);
            settingsStorage.saveData(bytes.toByteArray());
        } catch (IOException e) {
        }
        // A null response leaves the previously stored one in place.
        if (WeatherCanvas.responseData != null) {
            responseStorage.saveData(WeatherCanvas.responseData);
        }
    }
}
