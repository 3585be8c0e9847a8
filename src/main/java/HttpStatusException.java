/*
 * Signals a non-OK HTTP status so the fetch can handle it separately.
 */
import java.io.IOException;

// Исключение ошибочного http-ответа
public final class HttpStatusException extends IOException {

    // Конструктор
    public HttpStatusException(String message) {
        super(message);
    }
}
