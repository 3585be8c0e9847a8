/*
 * Stand-in for the forecast and town lookup servers, which can't be had here; not part of the MIDlet.
 * The emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so it
 * answers by path, whatever host the MIDlet names:
 *   /xml/<code>_1.xml  the forecast of the next four day parts for a city of towns.txt, or 404;
 *   /town.php?t=<name> the code of the city whose name (cp1251 %xx bytes) is given, or "00000".
 * Run from the project's root: java stubs/ForecastServer.java [port] (0 picks a free one).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class ForecastServer {

    private static final Charset CP1251 = Charset.forName("windows-1251");

    // code -> the name and the four day parts of its line of towns.txt
    private static final Map<String, String[]> towns = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "towns.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String code = line.substring(0, line.indexOf(' '));
                String[] town = line.split("\\|");
                town[0] = town[0].substring(code.length()).trim();
                towns.put(code, town);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xml/", ForecastServer::forecast);
        server.createContext("/town.php", ForecastServer::town);
        server.start();
        System.out.println("ForecastServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void forecast(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/xml/".length()).replace("_1.xml", "");
        String[] town = towns.get(code);
        if (town == null) {
            answer(exchange, 404, "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n");
        xml.append("<TOWN index=\"").append(code).append("\" sname=\"").append(percent(town[0])).append("\">\n");
        // The next four day parts: 0 night, 1 morning, 2 day, 3 evening, six hours each
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) / 6 * 6 + 3);
        for (int part = 1; part <= 4; part++) {
            time.add(Calendar.HOUR_OF_DAY, 6);
            String[] v = town[part].trim().split(" ");
            xml.append("<FORECAST day=\"").append(time.get(Calendar.DAY_OF_MONTH))
                    .append("\" month=\"").append(time.get(Calendar.MONTH) + 1)
                    .append("\" year=\"").append(time.get(Calendar.YEAR))
                    .append("\" hour=\"").append(time.get(Calendar.HOUR_OF_DAY))
                    .append("\" tod=\"").append(time.get(Calendar.HOUR_OF_DAY) / 6)
                    .append("\" predict=\"0\" weekday=\"").append(time.get(Calendar.DAY_OF_WEEK)).append("\">\n");
            xml.append("<PHENOMENA cloudiness=\"").append(v[0]).append("\" precipitation=\"").append(v[1]).append("\"/>\n");
            xml.append("<PRESSURE max=\"").append(v[3]).append("\" min=\"").append(v[2]).append("\"/>\n");
            xml.append("<TEMPERATURE max=\"").append(v[5]).append("\" min=\"").append(v[4]).append("\"/>\n");
            xml.append("<WIND min=\"").append(v[6]).append("\" max=\"").append(v[7]).append("\" direction=\"").append(v[8]).append("\"/>\n");
            xml.append("<RELWET max=\"").append(v[10]).append("\" min=\"").append(v[9]).append("\"/>\n");
            xml.append("<HEAT min=\"").append(v[4]).append("\" max=\"").append(v[5]).append("\"/>\n");
            xml.append("</FORECAST>\n");
        }
        xml.append("</TOWN>\n");
        answer(exchange, 200, xml.toString().getBytes(CP1251));
    }

    private static void town(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // Each character comes as "%" and its cp1251 byte in hex
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        if (query != null && query.startsWith("t=")) {
            for (String hex : query.substring(2).split("%")) {
                if (!hex.isEmpty()) {
                    name.write(Integer.parseInt(hex, 16));
                }
            }
        }
        String wanted = new String(name.toByteArray(), CP1251);
        String code = "00000";
        for (Map.Entry<String, String[]> town : towns.entrySet()) {
            if (town.getValue()[0].equalsIgnoreCase(wanted)) {
                code = town.getKey();
            }
        }
        answer(exchange, 200, code.getBytes(StandardCharsets.US_ASCII));
    }

    // Each byte of the name in cp1251 as "%" and two hex digits
    private static String percent(String name) {
        StringBuilder result = new StringBuilder();
        for (byte b : name.getBytes(CP1251)) {
            result.append('%').append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
