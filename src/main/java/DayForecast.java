/**
 * Holds one forecast entry built from string fields: the numeric ones are parsed to ints in the
 * constructor, and rain and type are combined into a weather code that is shifted for some day
 * parts. The format methods render the values with signs and unit suffixes.
 */
public final class DayForecast {

    public DayForecast(String dayIndex, String windDirection, String hour, String weatherText, String timeOfDay, String rain, String type, String precipitation, String tempMin, String tempMax, String windSpeed, String pressure, String humidity) {
	this.dayIndex = Integer.parseInt(dayIndex) - 1; // 1-based -> 0-based
	this.windDirection = windDirection;
	this.hour = Integer.parseInt(hour);
	this.weatherText = weatherText;
	this.dayPart = Integer.parseInt(timeOfDay);
	this.precipitation = precipitation;
	this.tempMin = Integer.parseInt(tempMin);
	this.tempMax = Integer.parseInt(tempMax);
	this.windSpeed = windSpeed;
	this.pressure = Integer.parseInt(pressure);
	this.humidity = humidity;

	// Codes 0..4 become 8..12 when dayPart is 0 or 3, e.g. type 9 with rain 0 gives 0, and at
	// dayPart 3 it gives 8. Codes 5..7 and -1 are not shifted.
	int weatherCode = classifyWeather(rain, type);
	if (weatherCode >= 0 && weatherCode <= 4 && (dayPart == 0 ||
		dayPart == 3))
	    weatherCode += 8;
	this.weatherCode = weatherCode;
    }

    /** Классифицировать погоду по облачности и типу.
     * Возвращает код 0..7 или -1 при ошибке. */
    private static int classifyWeather(String rain, String type) {
	// Bad numbers give -1 here, whereas parseInt on the other numeric fields in the constructor
	// lets NumberFormatException escape.
	try {
	    int rainInt = Integer.parseInt(rain);
	    int typeInt = Integer.parseInt(type);
	    if (typeInt == 9 || typeInt == 10) {
		if (rainInt == 0)
		    return 0;
		if (rainInt == 3)
		    return 2;
		return 1;
	    }
	    if (typeInt == 8)
		return 7;
	    if (typeInt == 4 || typeInt == 5) {
		if (rainInt == 3)
		    return 5;
		return 3;
	    }
	    if (typeInt == 6 || typeInt == 7) {
		if (rainInt == 3)
		    return 6;
		return 4;
	    }
	} catch (Exception e) {
	    // Не числа
	}

	return -1;
    }

    public final String formatTemperature() {
	String s = "";
	// Only positive values get a plus, and zero and negatives print as they are, e.g. -3 and 2
	// give -3..+2 followed by the unit.
	if (tempMin > 0)
	    s += "+" + tempMin;
	else
	    s += tempMin;
	s += "..";
	if (tempMax > 0)
	    s += "+" + tempMax;
	else
	    s += tempMax;
	s += " " + "\u00B0C";

	return s;
    }

    public final String formatWindSpeed() {
	return windSpeed + " " + "\u043C/\u0441";
    }

    public final String formatPrecipitation() {
	return precipitation + " " + "\u043C\u043C";
    }

    public final String formatHumidity() {
	return humidity + " " + "%";
    }

    // TODO: Not public?
    public int dayIndex;       
    public String windDirection; 
    public int hour;           
    public String weatherText; 
    public int dayPart;       
    public String precipitation;

    public int tempMin;		
    public int tempMax;        
    public String windSpeed;   
    public int pressure;     
    public String humidity;
    /**
     * Lies in -1..12, as derived in the constructor.
     */
    public int weatherCode;
}
