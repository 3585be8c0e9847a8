/*
 * Shows forecasts fetched over HTTP on a canvas. A 250 ms timer calls refresh, which starts a
 * background fetch once refreshMinutes have passed since lastUpdateMillis and then repaints. The
 * fetch in run plays a sound and downloads XML into responseData. parseForecast turns it into
 * Forecast objects and a title. paint draws rowsPerPage forecasts at a time with animated icons,
 * turning pages every pageDelayMillis or on FIRE. Settings live in static fields that
 * applySettings updates; a changed city code triggers a new fetch.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Основная форма для отображения данных о погоде
public final class WeatherCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    /**
     * The value 1 adds pressure and humidity to each row; any other value shows only temperature
     * and wind.
     */
    public static byte detailMode = 1;
    public static byte volume = 100;
    public static byte titleY = 50;
    /**
     * Auto-refresh period in minutes; 0 or less turns automatic fetching off in refresh.
     */
    public static int refreshMinutes = 120;
    /**
     * Number of forecasts drawn per page. Each forecast takes four text lines of height.
     */
    private static int rowsPerPage = 2;
    private static int pageDelayMillis = 10000;
    /**
     * Index into colorValues for text color. colorNames and colorValues are parallel arrays in the
     * same order.
     */
    public static byte colorIndex = 7;
    // Название и значение цвета
    public static final String[] colorNames = {"black", "white", "red", "lime", "blue", "red-light", "lime-light", "blue-light", "aqua", "yellow", "fuchsia", "silver", "gray", "maroon", "green", "olive", "navy", "purple", "teal"};
    public static final int[] colorValues = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF7F7F, 0x7FFF7F, 0x7F7FFF, 0x00FFFF, 0xFFFF00, 0xFF00FF, 0xC0C0C0, 0x808080, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080};
    // Настройки
    public static String cityCode = "22546";
    public static String backgroundPath = "";
    /**
     * The last downloaded XML. While it is null, paint shows the splash image instead of
     * forecasts. The constructor parses it if it is already set.
     */
    public static byte[] responseData;
    /**
     * Start time of the last fetch. refresh compares it with refreshMinutes, and a failed fetch
     * moves it back so the retry comes a minute later.
     */
    public static long lastUpdateMillis = 0;
    // Количество фреймов анимации и значки явлений
    private static int frameCount;
    /**
     * Thirteen animation strips. Indexes 0..7 match classifyPhenomenon results, and 8..12 are
     * drawn at night in place of 0..4.
     */
    private static Image[] icons = new Image[8 + 5];

    static {
        // Имена файлов спрайтов действительных значков
        String[] iconImages = {"sun.gif", "sunc.gif", "suncl.gif", "cloud.gif", "moon.gif", "moonc.gif", "mooncl.gif", "moond.gif"};
        // Имена файлов спрайтов значков осадков и явлений
        String[] phenomenonImages = {"rains.gif", "rain.gif", "snows.gif", "snow.gif", "strm.gif", "", "sky.gif", "nrains.gif", "nrain.gif", "nsnows.gif", "nsnow.gif", "nstrm.gif", "", "nsky.gif"};
        // Загрузить изображения
        for (int i = 0; i < icons.length; i++) {
            try {
                // Each strip is loaded as /res/<index>.png; a missing file leaves that slot null.
                icons[i] = Image.createImage("/res/" + i + ".png");
            } catch (IOException e) {
            }
        }
        // Количество фреймов
        frameCount = icons[0].getHeight() / 32;
    }
    // Месяцы
    private static final String[] monthNames = new String[]{"янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
    // Части суток
    private static final String[] dayPartNames = new String[]{"ночь", "утро", "день", "вечер"};
    // Дни недели
    private static final String[] weekdayNames = new String[]{"вс", "пн", "вт", "ср", "чт", "пт", "сб"};
    // Направления ветра
    private static final String[] windDirectionNames = new String[]{"Сев", "Сев-Вост", "Вост", "Юго-Вост", "Южн", "Юго-Зап", "Зап", "Сев-Зап"};
    private Display display;
    private GMInfo midlet;
    // Фоновое изображение
    private Image background;
    // Изображение к экрану приветствия
    private Image splash;
    // Команды
    private Command exitCommand = new Command("Выход", Command.BACK, 0);
    private Command updateCommand = new Command("Обновить", Command.OK, 0);
    private Command settingsCommand = new Command("Настройки", Command.OK, 0);
    private Command aboutCommand = new Command("О программе", Command.OK, 0);
    // Список прогнозов
    private Vector forecasts = new Vector();
    private String statusText = "";
    private Image spacerImage;
    // Постраничный вывод
    private int pageIndex = 0;
    /**
     * Time the current page was first shown. paint turns the page once pageDelayMillis have passed
     * since then.
     */
    private long pageStartMillis = System.currentTimeMillis();
    private Player player;
    /**
     * Set by the fetch thread and read by paint to show the loading image. It is volatile so the
     * painting thread sees changes.
     */
    private volatile boolean loading = false;
    private Image webImage;

    // Конструктор
    public WeatherCanvas(GMInfo midlet, Display display) {
        // Параметры
        this.display = display;
        this.midlet = midlet;
        // Загрузить фоновое изображение
        loadBackground();
        // Загрузить изображение из ресурсов
        try {
            // Экран приветствия
            splash = Image.createImage("/splash.png");
            // Индикатор загрузки данных через интернет
            webImage = Image.createImage("/web.png");
        } catch (Exception e) {
        }
        // Добавить команды
        this.addCommand(exitCommand);
        this.addCommand(updateCommand);
        this.addCommand(settingsCommand);
        this.addCommand(aboutCommand);
        this.setCommandListener(this);
        // Если загруженные данные есть
        if (responseData != null) {
            // Разобрать прогноз
            parseForecast();
        }
        // Запустить таймер для перерисовки
        Timer t = new Timer();
        // The 250 ms rate matches the frame step in paint. Each tick calls refresh, which may
        // start a fetch and always repaints.
        t.scheduleAtFixedRate(new RefreshTask(this), 0, 250);
    }

    // Отрисовка
    public final void paint(Graphics g) {
        // The list as it is now; a fetch puts a new one in its place
        Vector forecasts = this.forecasts;
        g.setColor(colorValues[colorIndex]);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Фоновое изображение
        g.drawImage(background, this.getWidth() - background.getWidth(), (this.getHeight() - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (responseData == null) {
            g.drawImage(splash, (this.getWidth() - splash.getWidth()) / 2, (this.getHeight() - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(statusText, (this.getWidth() - g.getFont().stringWidth(statusText)) / 2, titleY, Graphics.TOP | Graphics.LEFT);
            // Forecast rows begin just below the bold title line.
            int y = titleY + g.getFont().getHeight();
            g.setFont(font);
            int lineHeight = g.getFont().getHeight();
            // Wraps back to the first page once the index passes the end, including after a fetch
            // brings a shorter or empty list.
            if (pageIndex >= forecasts.size()) {
                pageIndex = 0;
                pageStartMillis = System.currentTimeMillis();
            }
            // Clamps the end of the page. With 5 forecasts and 2 per page, the last page shows
            // only index 4.
            int lastIndex = pageIndex + rowsPerPage;
            if (lastIndex > forecasts.size()) {
                lastIndex = forecasts.size();
            }
            // Индекс фрейма
            long frame = frameCount - 1 - (System.currentTimeMillis() / 250) % frameCount;
            // Each row takes four line heights: date, temperature, wind and one blank line.
            for (int i = pageIndex; i < lastIndex; i++) {
                // Вывод данных
                Forecast forecast = (Forecast) forecasts.elementAt(i);
                // Значок явления
                if (forecast.phenomenonIcon >= 0 && forecast.phenomenonIcon < icons.length) {
                    // Icons outside the table, such as -1 for unknown phenomena, are skipped. The
                    // strip is cut into 32x32 frames.
                    Sprite icon = new Sprite(icons[forecast.phenomenonIcon], 32, 32);
                    icon.setFrame((int) frame);
                    // The reference point at the top-right corner aligns the icon with the
                    // screen's right edge at the top of the row.
                    icon.defineReferencePixel(32, 0);
                    icon.setRefPixelPosition(this.getWidth(), y);
                    icon.paint(g);
                }
                // The spacer is built once on first use and then reused, so its size comes from
                // the width and font height at that first paint.
                if (spacerImage == null) {
                    // Разделительное изображение
                    int w = this.getWidth() - 32;
                    int h = lineHeight;
                    int[] buff = new int[w * h];
                    for (int bi = 0; bi < buff.length; bi++) {
                        // White with alpha 0x7F, giving a half-transparent band under the date
                        // line.
                        buff[bi] = 0x7FFFFFFF;
                    }
                    // Passing true keeps the alpha values from the buffer instead of drawing the
                    // band opaque.
                    spacerImage = Image.createRGBImage(buff, w, h, true);
                }
                // Отрисовка разделительного изображения
                g.drawImage(spacerImage, 0, y, Graphics.TOP | Graphics.LEFT);
                // Дата
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // month is 1-based and weekday is already 0-based. nameAt yields empty text for
                // codes outside a table instead of throwing.
                g.drawString(forecast.day + "-" + nameAt(monthNames, forecast.month - 1) + "-" + forecast.year + ", " + nameAt(weekdayNames, forecast.weekday) + ", " + nameAt(dayPartNames, forecast.timeOfDay), 0, y, Graphics.TOP | Graphics.LEFT);
                g.setFont(font);
                // В зависимости от режима отображения
                if (detailMode == 1) {
                    // Температура
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    String temperatureText = forecast.formatTemperature();
                    g.drawString(temperatureText, 0, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                    // Pressure starts right after the temperature, measured with the bold font
                    // before switching back to the plain one.
                    int pressureX = g.getFont().stringWidth(temperatureText);
                    g.setFont(font);
                    // Давление
                    g.drawString(", " + forecast.pressure + " мм", pressureX, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Температура
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    String temperatureText = forecast.formatTemperature();
                    g.drawString(temperatureText, 0, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                    g.setFont(font);
                }
                String windText;
                // Humidity is appended only in mode 1. It is the "min..max" text the parser built.
                if (detailMode == 1) {
                    // Ветер и влажность
                    windText = nameAt(windDirectionNames, forecast.windDirection) + ", " + forecast.formatWind() + ", " + forecast.humidity + " %";
                } else {
                    // Ветер
                    windText = nameAt(windDirectionNames, forecast.windDirection) + ", " + forecast.formatWind();
                }
                // Ветер
                g.drawString(windText, 0, y + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                // Перейти к следующей строке
                y += lineHeight << 2;
            }
            long millis = System.currentTimeMillis();
            // Turns the page after pageDelayMillis (10 s by default). The wrap check above resets
            // the index once it runs past the end.
            if ((millis - pageStartMillis) > pageDelayMillis) {
                pageStartMillis = millis;
                pageIndex += rowsPerPage;
            }
        }
        if (loading) {
            g.drawImage(webImage, (this.getWidth() - webImage.getWidth()) / 2, (this.getHeight() - webImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Нажатие клавиши
    public final void keyPressed(int keyCode) {
        // Остановить воспроизведение
        stopPlayer();
        // Код действия
        int gameAction = this.getGameAction(keyCode);
        // FIRE jumps to the next page at once and restarts its timer; paint wraps around if that
        // passes the end.
        if (gameAction == Canvas.FIRE) {
            pageStartMillis = System.currentTimeMillis();
            pageIndex += rowsPerPage;
        }
    }

    // Вызов команды
    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.exit();
        } else if (c == updateCommand) {
            // The fetch runs on a new thread. run returns at once if another fetch is still
            // loading.
            startFetch();
        } else if (c == settingsCommand) {
            // The settings form gets this canvas so it can call applySettings.
            display.setCurrent(new SettingsForm(display,this));
        } else if (c == aboutCommand) {
            Alert a = new Alert("О программе");
            a.setImage(splash);
            a.setString("Версия: " + GMInfo.version + "\r\nПетров А.С.\r\nг. Примерск, 2008\r\nИспользуется информация сайта http://www.gismeteo.ru/");
            a.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed and then returns to this canvas.
            display.setCurrent(a, this);
        }
    }

    // Показать
    public final void show() {
        display.setCurrent(this);
    }

    // Применить настройки
    public final void applySettings(String settings_cityCode, String settings_backgroundPath, byte settings_colorIndex, String settings_refreshMinutes, String settings_titleY, String settings_volume, byte settings_detailMode) {
        // Код города
        boolean updateNeeded = !cityCode.equals(settings_cityCode);
        // The change is checked before assignment, so only a new city code forces a fetch.
        cityCode = settings_cityCode;
        backgroundPath = settings_backgroundPath;
        // Цвет
        colorIndex = settings_colorIndex;
        // Вывод
        detailMode = settings_detailMode;
        // Each numeric setting is parsed in its own try, so a bad value keeps only that setting at
        // its old value.
        try {
            // Время обновления
            refreshMinutes = Integer.parseInt(settings_refreshMinutes);
        } catch (Exception ex) {
        }
        // The byte cast keeps only the low 8 bits, so 200 becomes -56.
        try {
            // Положение заголовка
            titleY = (byte) Integer.parseInt(settings_titleY);
        } catch (Exception ex) {
        }
        try {
            // Громкость
            volume = (byte) Integer.parseInt(settings_volume);
        } catch (Exception ex) {
        }
        // Загрузить фоновое изображение
        loadBackground();
        // Вернуться к основной форме
        display.setCurrent(this);
        // Shown first, then fetched, so the canvas is visible while the loading image appears.
        if (updateNeeded) {
            startFetch();
        }
    }

    /**
     * Reads the whole user file into memory and decodes it. It runs both at construction and after
     * settings change, so a new path takes effect at once.
     */
    private void loadBackground() {
        FileConnection fc = null;
        try {
            // backgroundPath points to a user image file. If opening or decoding fails, the bundled
            // /background.png is used instead.
            fc = (FileConnection) Connector.open("file://" + backgroundPath, Connector.READ);
            // В массиве байт хранится изображение для вывода на экран
            byte[] imageBytes = new byte[(int) fc.fileSize()];
            // Поток чтения файла изображения
            DataInputStream input = fc.openDataInputStream();
            // The buffer is sized from fileSize, and readFully fills it exactly or throws.
            input.readFully(imageBytes);
            input.close();
            fc.close();
            // Преобразовываем в формат изображения-объекта
            background = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception e1) {
            // Closes the file on any failure before loading the fallback. If the fallback also
            // fails, background keeps its previous value.
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
            try {
                background = Image.createImage("/background.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Bounds-checked lookup used for every name table, so an unexpected month, weekday,
     * part-of-day or direction code shows as empty text.
     */
    private static String nameAt(String[] names, int index) {
        if (index < 0 || index >= names.length) {
            return "";
        }
        return names[index];
    }

    /**
     * Each character comes as a group of three text characters; the first is skipped and the last
     * two are read as hex. Bytes 0xC0..0xFF become U+0410..U+044F by adding 0x350, 0xA8 and 0xB8
     * map to U+0401 and U+0451, and others are taken as they are. "%C0%E1" gives U+0410 U+0431. A
     * trailing group shorter than three characters is ignored.
     */
    private static String decodeHexCp1251(String hex) {
        int code;
        char chr;
        String result = "";
        for (int i = 0; i < hex.length() / 3; i++) {
            code = Integer.parseInt(hex.substring(i * 3 + 1, i * 3 + 3), 16);
            if (code == 0xA8) {
                chr = '\u0401';
            } else if (code == 0xB8) {
                chr = '\u0451';
            } else if (code >= 0xC0 && code <= 0xFF) {
                chr = (char) (code + 0x350);
            } else {
                chr = (char) code;
            }
            result += chr;
        }
        return result;
    }

    /**
     * Finds the first occurrence of the name anywhere in the line and skips it plus two
     * characters, the = and the opening quote. It then takes text up to the next quote, so "min"
     * in <TEMPERATURE min="-3" max="2"/> gives "-3". A missing name or empty line gives "".
     */
    private static String extractAttribute(String line, String attributeName) {
        String value;
        int index = line.indexOf(attributeName);
        if (index == -1) {
            value = "";
        } else {
            value = line.substring(index + attributeName.length() + 2);
            value = value.substring(0, value.indexOf('"'));
        }
        return value;
    }

    /**
     * Splits responseData into trimmed, non-empty lines, then scans them while keeping the latest
     * line of each tag. Each closing </FORECAST line turns the collected lines into one Forecast,
     * so every element is expected on its own line.
     */
    private void parseForecast() {
        Vector lines = new Vector();
        String line = "";
        for (int i = 0; i < responseData.length; i++) {
            // Each byte becomes one char with a value of 0..255. \r is dropped and \n ends a line.
            int bt = responseData[i] & 0xFF;
            if (bt != '\r') {
                if (bt == '\n') {
                    // Конец строки
                    String trimmed = line.trim();
                    if (!trimmed.equals("")) {
                        lines.addElement(trimmed);
                    }
                    line = "";
                } else {
                    // Текст строки
                    line = line + (char) bt;
                }
            }
        }
        // Keeps a final line that has no trailing newline.
        String trimmed = line.trim();
        if (!trimmed.equals("")) {
            lines.addElement(trimmed);
        }
        // Разобрать XML-данные
        // A new list, so paint goes on with the one it holds while this one is filled
        forecasts = new Vector();
        // These hold the most recent line of each tag until the closing FORECAST line uses them.
        String line_forecast = "";
        String line_phenomena = "";
        String line_pressure = "";
        String line_temperature = "";
        String line_wind = "";
        String line_relwet = "";
        String line_town = "";
        for (int i = 0; i < lines.size(); i++) {
            String sLine = (String) lines.elementAt(i);
            if (sLine.startsWith("<FORECAST")) {
                line_forecast = sLine;
            } else if (sLine.startsWith("<PHENOMENA")) {
                line_phenomena = sLine;
            } else if (sLine.startsWith("<PRESSURE")) {
                line_pressure = sLine;
            } else if (sLine.startsWith("<TEMPERATURE")) {
                line_temperature = sLine;
            } else if (sLine.startsWith("<WIND")) {
                line_wind = sLine;
            } else if (sLine.startsWith("<RELWET")) {
                line_relwet = sLine;
            } else if (sLine.startsWith("<HEAT")) {
                // Ощущаемая температура не используется
            } else if (sLine.startsWith("<TOWN")) {
                line_town = sLine;
            }
            // Checked apart from the chain above; "</FORECAST" does not start with "<FORECAST", so
            // the two never clash.
            if (sLine.startsWith("</FORECAST")) {
                // Pressure, wind and humidity are passed as "min..max" text; a missing tag gives
                // just "..".
                Forecast forecast = new Forecast(
                        extractAttribute(line_forecast, "weekday"),
                        extractAttribute(line_forecast, "day"),
                        extractAttribute(line_forecast, "month"),
                        extractAttribute(line_forecast, "year"),
                        extractAttribute(line_forecast, "tod"),
                        extractAttribute(line_phenomena, "cloudiness"),
                        extractAttribute(line_phenomena, "precipitation"),
                        extractAttribute(line_pressure, "min") + ".." + extractAttribute(line_pressure, "max"),
                        extractAttribute(line_temperature, "min"),
                        extractAttribute(line_temperature, "max"),
                        extractAttribute(line_wind, "min") + ".." + extractAttribute(line_wind, "max"),
                        extractAttribute(line_wind, "direction"),
                        extractAttribute(line_relwet, "min") + ".." + extractAttribute(line_relwet, "max"));
                forecasts.addElement(forecast);
                // Clearing the per-forecast lines keeps one forecast's values out of the next.
                // line_town is not cleared, so the last TOWN line seen supplies the title.
                line_forecast = "";
                line_phenomena = "";
                line_pressure = "";
                line_temperature = "";
                line_wind = "";
                line_relwet = "";
            }
        }
        // The title is the town's sname attribute, decoded from its hex form.
        statusText = decodeHexCp1251(extractAttribute(line_town, "sname"));
        // New data restarts paging from the first forecast.
        pageIndex = 0;
        pageStartMillis = System.currentTimeMillis();
    }

    private void startFetch() {
        Thread t = new Thread(this);
        t.start();
    }

    // Основной поток
    public final void run() {
        // Checking and setting loading under one lock means at most one fetch proceeds; any other
        // thread returns at once.
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        // Stamped at the start, so refresh stops launching new fetch threads while this one runs.
        lastUpdateMillis = System.currentTimeMillis();
        // Остановить воспроизведение
        stopPlayer();
        // Sound plays only when volume is positive. Any failure closes the player, and the fetch
        // continues.
        if (volume > 0) {
            try {
                // Вывод сигнала
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/ring.mid"), "audio/midi");
                // playerUpdate closes the player when the tune ends.
                player.addPlayerListener(this);
                player.realize();
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
                player.start();
            } catch (Exception e) {
                stopPlayer();
            }
        }
        int responseCode = 0;
        HttpConnection connection = null;
        InputStream input = null;
        try {
            // The request address is built from cityCode.
            connection = (HttpConnection) Connector.open("http://informer.gismeteo.ru/xml/" + cityCode + "_1.xml", Connector.READ);
            connection.setRequestMethod("GET");
            // Проверить HTTP ответ
            responseCode = connection.getResponseCode();
            // A non-200 status is thrown as HttpStatusException so the catch below can tell a 404
            // apart from other errors.
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new HttpStatusException("getResponseCode=" + responseCode);
            }
            input = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int nbread = 0;
            // Выполнить чтение из потока
            while ((nbread = input.read(buffer)) != -1) {
                output.write(buffer, 0, nbread);
            }
            output.flush();
            output.close();
            input.close();
            connection.close();
            // responseData is replaced only after a complete read, so a failed fetch leaves the
            // previous forecasts in place.
            responseData = output.toByteArray();
            // Разобрать полученные данные
            parseForecast();
        } catch (HttpStatusException e) {
            if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
                statusText = "Город не найден";
            } else {
                statusText = e.getMessage() + "";
            }
            // Backdates the last update so the automatic retry comes one minute later. With
            // refreshMinutes 120, the stamp becomes now minus 119 minutes, and refresh fires once
            // 120 minutes have passed.
            lastUpdateMillis = System.currentTimeMillis() - refreshMinutes * 60 * 1000 + 60 * 1000;
        } catch (Exception e) {
            statusText = e.getMessage() + "";
            lastUpdateMillis = System.currentTimeMillis() - refreshMinutes * 60 * 1000 + 60 * 1000;
        } finally {
            // Поток и соединение закрываются и после ошибки
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        // Cleared only after the stream and connection are closed, which lets the next fetch
        // through.
        loading = false;
    }

    // Обновить
    public final void refresh() {
        if (refreshMinutes > 0) {
            // refreshMinutes is converted to milliseconds: 120 gives 7,200,000 ms.
            if (System.currentTimeMillis() - lastUpdateMillis > refreshMinutes * 60 * 1000) {
                startFetch();
            }
        }
        // Repaints on every tick, so animation and paging keep moving even without new data.
        repaint();
    }

    // Изменился сигнал от плеера
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Closing at END_OF_MEDIA means each fetch sound plays once and its player is released.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // Остановить воспроизведение по окончании
            stopPlayer();
        }
    }

    // Остановить воспроизведение
    private void stopPlayer() {
        // Nulling after close makes later calls do nothing and lets run create a fresh player.
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
