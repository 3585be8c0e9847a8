/*
 * Drives the headless emulator for the tests: start and restart launch the MIDlet and set midlet,
 * which screen, command and select need before use. Screens, commands, list entries, form items
 * and private fields are found by class, label or name, partly by reflection, and waits poll every
 * 20 ms for up to 10 seconds. The MIDlet's HTTP goes through the proxy held in system properties;
 * server, answer and closedPort each repoint it, and the latest call wins.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The headless phone with GMInfo started in it, and what its user does there
final class Phone {

    static MIDlet midlet;

    // Starts the stand-in of stubs/ and makes it the phone's HTTP proxy
    static Process server() throws Exception {
        // Runs the stubs server as a single source file on the current JDK; port 0 lets it take a
        // free port, and merged error output keeps the first line readable from one stream.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ForecastServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        proxy(Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
        return server;
    }

    // A proxy port where nothing listens
    static int closedPort() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Becomes the phone's proxy for one request, answered with this status and body once `release`
    // opens; the result tells whether the phone then closed the connection
    static FutureTask<Boolean> answer(int status, String body, CountDownLatch release) throws Exception {
        ServerSocket server = new ServerSocket(0);
        // The socket is bound before the proxy is set, so the phone's request always finds it
        // listening.
        proxy(server.getLocalPort());
        FutureTask<Boolean> closed = new FutureTask<>(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                // Waits at most five seconds, then answers anyway.
                release.await(5, TimeUnit.SECONDS);
                // Content-Length counts characters, which equals bytes only for an ASCII body such
                // as the tests' "Not found" or "".
                socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                socket.setSoTimeout(2000);
                InputStream request = socket.getInputStream();
                // Reading until -1 means the phone closed its end; no close within two seconds
                // raises the timeout and yields false.
                while (request.read() != -1) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            }
        });
        Thread thread = new Thread(closed);
        // A daemon thread keeps a request that never arrives from holding the JVM open.
        thread.setDaemon(true);
        thread.start();
        return closed;
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    static GMInfo start() throws Exception {
        // The file system implementation gives the MIDlet file connections, which the background
        // chooser needs.
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "GMInfo"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen(WeatherCanvas.class);
        return (GMInfo) midlet;
    }

    // After Выход: starts the MIDlet again from the phone's launcher, on the same record stores
    static void restart(String name) throws Exception {
        // At this point the current MIDlet is the launcher, whose list select() searches.
        midlet = MIDletBridge.getCurrentMIDlet();
        select(name);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GMInfo);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen(WeatherCanvas.class);
    }

    // The current screen, once it is of this class
    static <T> T screen(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(Display.getDisplay(midlet).getCurrent()));
        return type.cast(Display.getDisplay(midlet).getCurrent());
    }

    // Chooses a command of the current screen, as its soft key does
    static void command(String label) throws Exception {
        Displayable screen = Display.getDisplay(midlet).getCurrent();
        // The emulator's Displayable keeps its commands behind a non-public getCommands, reached
        // here by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    // Selects an entry of the current list
    static void select(String entry) throws Exception {
        List list = screen(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The index is set first because the select command handler reads
                // getSelectedIndex.
                list.setSelectedIndex(i, true);
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " on " + list);
    }

    static <T extends Item> T item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (T) form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
