/*
 * Checks that settings and the last forecast survive an exit and a restart from the launcher. One
 * fetch against the server fills the response, the server is stopped, distinct values are set and
 * saved by Выход, and the static fields are then overwritten so that only loading from the record
 * stores can bring the first values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

// The settings and the last forecast are kept across an exit and a new start
public class SavedTest {

    @Test
    public void settingsAndTheLastForecastComeBackAfterExit() throws Exception {
        Process server = Phone.server();
        WeatherCanvas canvas;
        try {
            Phone.start();
            canvas = Phone.screen(WeatherCanvas.class);
            // Waiting for four forecasts makes sure responseData holds a full answer before the
            // server goes away.
            Phone.waitFor(() -> ((Vector<?>) Phone.field(canvas, "forecasts")).size() == 4);
        } finally {
            server.destroy();
        }
        WeatherCanvas.cityCode = "27612";
        WeatherCanvas.backgroundPath = "/c/sky.png";
        WeatherCanvas.colorIndex = 3;
        WeatherCanvas.detailMode = 0;
        WeatherCanvas.refreshMinutes = 30;
        WeatherCanvas.titleY = 20;
        WeatherCanvas.volume = 0;
        byte[] response = WeatherCanvas.responseData;
        long lastUpdate = WeatherCanvas.lastUpdateMillis;
        // Registers the entry that Phone.restart selects by name in the launcher.
        Launcher.addMIDletEntry(new MIDletEntry("Weather", GMInfo.class));
        Phone.command("Выход");

        WeatherCanvas.cityCode = "22546";
        WeatherCanvas.backgroundPath = "";
        WeatherCanvas.colorIndex = 7;
        WeatherCanvas.detailMode = 1;
        WeatherCanvas.refreshMinutes = 120;
        WeatherCanvas.titleY = 50;
        WeatherCanvas.volume = 100;
        WeatherCanvas.responseData = null;
        WeatherCanvas.lastUpdateMillis = 0;
        Phone.restart("Weather");
        WeatherCanvas restarted = Phone.screen(WeatherCanvas.class);
        assertEquals("27612", WeatherCanvas.cityCode);
        assertEquals("/c/sky.png", WeatherCanvas.backgroundPath);
        assertEquals(3, WeatherCanvas.colorIndex);
        assertEquals(0, WeatherCanvas.detailMode);
        assertEquals(30, WeatherCanvas.refreshMinutes);
        assertEquals(20, WeatherCanvas.titleY);
        assertEquals(0, WeatherCanvas.volume);
        assertEquals(lastUpdate, WeatherCanvas.lastUpdateMillis);
        assertArrayEquals(response, WeatherCanvas.responseData);
        // With no server running, this title and the four forecasts can only come from the stored
        // response.
        assertEquals("Примерск", Phone.field(restarted, "statusText"));
        assertEquals(4, ((Vector<?>) Phone.field(restarted, "forecasts")).size());
    }
}
