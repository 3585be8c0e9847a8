/*
 * Exercises the forecast fetch and the city lookup against the forecast server process from
 * stubs/, started once for the class. Tests call the canvas's run() directly, so each fetch
 * finishes before the assertions, after canvas() has let the start-up fetch end. Proxy settings
 * are global and other tests change them, so canvas() and the tests point the phone at the server
 * port, a one-shot answer or a closed port as each case needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The forecast fetch and the city lookup, against the stand-in of stubs/
public class FetchTest {

    private static Process server;
    private static int serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.server();
        // Phone.server() has just set this property to the server's port, so it is kept here for
        // resetting the proxy later.
        serverPort = Integer.parseInt(System.getProperty("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // The canvas once the fetch at its start has ended
    private static WeatherCanvas canvas() throws Exception {
        Phone.start();
        WeatherCanvas canvas = Phone.screen(WeatherCanvas.class);
        // Waiting for loading to clear keeps the start-up fetch from overlapping the test's own
        // run().
        Phone.waitFor(() -> !(Boolean) Phone.field(canvas, "loading"));
        Phone.proxy(serverPort);
        return canvas;
    }

    @Test
    public void fetchFillsTheCanvasFromTheServer() throws Exception {
        WeatherCanvas canvas = canvas();
        WeatherCanvas.cityCode = "22546";
        canvas.run();
        assertEquals("Примерск", Phone.field(canvas, "statusText"));
        Vector<?> forecasts = (Vector<?>) Phone.field(canvas, "forecasts");
        assertEquals(4, forecasts.size());
        Forecast first = (Forecast) forecasts.elementAt(0);
        assertEquals("-7..-4 °C", first.formatTemperature());
        assertEquals("741..743", first.pressure);
        assertEquals("3..5 м/с", first.formatWind());
        assertEquals(1, first.windDirection);
        assertEquals("85..90", first.humidity);
        // Icons of towns.txt's four day parts; night and evening take the night ones, 8 further
        int[] icons = {5, 1, 0, 4};
        for (int i = 0; i < 4; i++) {
            Forecast forecast = (Forecast) forecasts.elementAt(i);
            boolean night = forecast.timeOfDay == 0 || forecast.timeOfDay == 3;
            // For example icon 1 in a night part is expected as 9, while icon 5 stays 5 in any
            // part.
            assertEquals(icons[i] + (night && icons[i] <= 4 ? 8 : 0), forecast.phenomenonIcon);
            Calendar date = Calendar.getInstance();
            date.set(Integer.parseInt(forecast.year), forecast.month - 1, Integer.parseInt(forecast.day));
            // Calendar counts DAY_OF_WEEK from 1 on Sunday, so the expected weekday runs 0..6 with
            // Sunday as 0.
            assertEquals(date.get(Calendar.DAY_OF_WEEK) - 1, forecast.weekday);
        }
    }

    @Test
    public void anUnknownCityOrNoServerIsShownInTheTitle() throws Exception {
        WeatherCanvas canvas = canvas();
        WeatherCanvas.cityCode = "11111";
        // A latch already at zero lets the 404 go out at once; the task then reports whether the
        // canvas closed the connection.
        FutureTask<Boolean> closed = Phone.answer(404, "Not found", new CountDownLatch(0));
        canvas.run();
        assertEquals("Город не найден", Phone.field(canvas, "statusText"));
        assertTrue("connection closed", closed.get());

        WeatherCanvas.cityCode = "22546";
        Phone.proxy(Phone.closedPort());
        canvas.run();
        assertTrue(((String) Phone.field(canvas, "statusText")).contains("refused"));
        // The next automatic fetch comes about a minute later
        long retry = WeatherCanvas.lastUpdateMillis + WeatherCanvas.refreshMinutes * 60 * 1000L - System.currentTimeMillis();
        // The window from 55 to 60 seconds allows for the time passed between the fetch and this
        // check.
        assertTrue(retry > 55 * 1000 && retry <= 60 * 1000);
    }

    @Test
    public void cityLookupPutsTheCodeIntoTheSettings() throws Exception {
        canvas();
        Phone.command("Настройки");
        SettingsForm settings = Phone.screen(SettingsForm.class);
        Phone.command("Город");
        Phone.<TextField>item(Phone.screen(CityForm.class), "Название:").setString("Санкт-Петербург");
        Phone.command("Ok");
        Phone.screen(SettingsForm.class);
        assertEquals("26063", Phone.<TextField>item(settings, "Код города:").getString());
    }

    @Test
    public void cityLookupOfAnUnknownNameShowsAnAlert() throws Exception {
        canvas();
        Phone.command("Настройки");
        SettingsForm settings = Phone.screen(SettingsForm.class);
        String code = Phone.<TextField>item(settings, "Код города:").getString();
        Phone.command("Город");
        Phone.<TextField>item(Phone.screen(CityForm.class), "Название:").setString("Атлантида");
        Phone.command("Ok");
        assertEquals("Город не найден", Phone.screen(Alert.class).getString());
        // The failed lookup leaves the code field as it was.
        assertEquals(code, Phone.<TextField>item(settings, "Код города:").getString());
    }

    @Test
    public void cityLookupRunsBesideTheScreenAndAnEmptyAnswerShowsAnAlert() throws Exception {
        canvas();
        Phone.command("Настройки");
        Phone.screen(SettingsForm.class);
        Phone.command("Город");
        CityForm form = Phone.screen(CityForm.class);
        Phone.<TextField>item(form, "Название:").setString("Москва");
        CountDownLatch release = new CountDownLatch(1);
        // The latch holds the empty answer back, so the title "Поиск..." can be checked while the
        // request is still open, which shows the lookup does not block the screen.
        Phone.answer(200, "", release);
        Phone.command("Ok");
        assertEquals("Поиск...", form.getTitle());
        release.countDown();
        Phone.screen(Alert.class);
        // Polled because the title may change back to "Город" only after the alert has appeared.
        Phone.waitFor(() -> "Город".equals(form.getTitle()));
    }
}
