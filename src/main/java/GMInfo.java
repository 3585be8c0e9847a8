import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Мидлет, который запускает телефон
public final class GMInfo extends MIDlet {

    // Равна MIDlet-Version в манифесте
    public static final String version = "1.0";
    private WeatherCanvas canvas;

    // Запуск и возобновление после паузы
    protected final void startApp() {
        if (canvas == null) {
            canvas = new WeatherCanvas(this, Display.getDisplay(this));
        }
        canvas.show();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    // Выход
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
