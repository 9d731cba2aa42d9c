package resto.store;

import resto.RestoException;

/**
 * Проверка остановлена: набрано предельное число ошибок. Сообщение — накопленные ошибки.
 */
public class TooManyErrorsException extends RestoException {

    /**
     * The accumulated error text becomes the message unchanged.
     */
    public TooManyErrorsException(String errors) {
        super(errors);
    }
}
