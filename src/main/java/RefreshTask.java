import java.util.TimerTask;

// Задание таймера для периодического обновления
public final class RefreshTask extends TimerTask {

    private WeatherCanvas canvas;

    // Конструктор
    public RefreshTask(WeatherCanvas canvas) {
        this.canvas = canvas;
    }

    // Выполнение задания
    public final void run() {
        // Runs on the timer thread every 250 ms, as scheduled by the canvas.
        canvas.refresh();
    }
}
