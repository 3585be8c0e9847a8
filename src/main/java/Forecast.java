// Прогноз на одну часть суток
public final class Forecast {

    /**
     * Zero-based index into the canvas's weekday names, because the constructor subtracts one from
     * the parsed value; an input of 1 gives 0.
     */
    public int weekday = 0;
    public String day = "";
    public int month = 0;
    public String year = "";
    /**
     * Part of the day as parsed. The values 0 and 3 make the constructor switch day icons to their
     * night versions.
     */
    public int timeOfDay = 0;
    public String pressure = "";
    private int tempMin = 0;
    private int tempMax = 0;
    private String wind = "";
    public int windDirection = 0;
    public String humidity = ""; 
    /**
     * Index into the canvas icon table, or -1 when the phenomenon codes are unknown or not
     * numbers.
     */
    public int phenomenonIcon = 0;

    // Конструктор
    public Forecast(String forecast_weekday, String forecast_day, String forecast_month, String forecast_year, String forecast_tod, String phenomena_cloudiness, String phenomena_precipitation, String pressure, String temperature_min, String temperature_max, String wind, String wind_direction, String humidity) {
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric value, so
        // weekday, month, tod, both temperatures and wind direction must all be numbers. Only the
        // two phenomenon codes are parsed under a catch.
        this.weekday = Integer.parseInt(forecast_weekday) - 1;
        this.day = forecast_day;
        this.month = Integer.parseInt(forecast_month);
        this.year = forecast_year;
        this.timeOfDay = Integer.parseInt(forecast_tod);
        this.pressure = pressure;
        this.tempMin = Integer.parseInt(temperature_min);
        this.tempMax = Integer.parseInt(temperature_max);
        this.wind = wind;
        this.windDirection = Integer.parseInt(wind_direction);
        this.humidity = humidity;
        // Определение значка явления (ночью и вечером - ночные значки)
        int phenomenonIcon = classifyPhenomenon(phenomena_cloudiness, phenomena_precipitation);
        // Only icons 0 to 4 have night versions. Adding 8 moves them to 8..12, so icon 2 in the
        // evening (timeOfDay 3) becomes 10. Icons 5, 6, 7 and -1 stay as they are.
        if (phenomenonIcon >= 0 && phenomenonIcon <= 4) {
            if (this.timeOfDay == 0 || this.timeOfDay == 3) {
                phenomenonIcon += 8;
            }
        }
        this.phenomenonIcon = phenomenonIcon;
    }

    // Определить индекс явления для значка
    private static int classifyPhenomenon(String phenomena_cloudiness, String phenomena_precipitation) {
        try {
            int cloudiness = Integer.parseInt(phenomena_cloudiness);
            int precipitation = Integer.parseInt(phenomena_precipitation);
            int phenomenonIcon;
            // Precipitation 9 or 10 picks an icon by cloudiness alone: 0 gives 0, 3 gives 2, and
            // any other value gives 1.
            if (precipitation == 9 || precipitation == 10) {
                if (cloudiness == 0) {
                    phenomenonIcon = 0;
                } else {
                    if (cloudiness == 3) {
                        phenomenonIcon = 2;
                    } else {
                        phenomenonIcon = 1;
                    }
                }
            } else {
                // Code 8 gives 7 whatever the cloudiness. Codes 4/5 and 6/7 each give one icon,
                // plus a separate one for cloudiness 3; precipitation 6 gives 6 with cloudiness 3
                // and 4 with cloudiness 1.
                if (precipitation == 8) {
                    phenomenonIcon = 7;
                } else {
                    if (precipitation == 4 || precipitation == 5) {
                        if (cloudiness == 3) {
                            phenomenonIcon = 5;
                        } else {
                            phenomenonIcon = 3;
                        }
                    } else {
                        if (precipitation == 6 || precipitation == 7) {
                            if (cloudiness == 3) {
                                phenomenonIcon = 6;
                            } else {
                                phenomenonIcon = 4;
                            }
                        } else {
                            phenomenonIcon = -1;
                        }
                    }
                }
            }
            return phenomenonIcon;
        } catch (Exception e) {
            // A missing or non-numeric code lands here as -1, so the forecast is still built, only
            // without an icon.
            return -1;
        }
    }

    // Строка с минимальной и максимальной температурой
    public final String formatTemperature() {
        // A plus sign is added only above zero; negatives keep their own minus and zero gets no
        // sign. Min -3 and max 2 give "-3..+2 °C", and min 0 gives "0..".
        String result = "";
        // Минимальная температура
        if (tempMin > 0) {
            result += "+";
        }
        result += tempMin;
        // Диапазон
        result += "..";
        // Максимальная температура
        if (tempMax > 0) {
            result += "+";
        }
        result += tempMax;
        // Единицы измерения
        result += " °C";
        return result;
    }

    // Строка с скоростью ветра
    public final String formatWind() {
        // The wind text is already a "min..max" range built by the parser, so the result looks
        // like "2..4 м/с".
        String result = wind;
        result += " м/с";
        return result;
    }
}
