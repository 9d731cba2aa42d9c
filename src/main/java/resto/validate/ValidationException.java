package resto.validate;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Объект не прошёл валидацию; сообщение содержит все найденные ошибки.
 */
public class ValidationException extends RestoException {

    public ValidationException(@NotNull ValidationInfo info) {
        // The message is fixed here. Errors added to info later are not reflected.
        super(info.getErrors());
    }
}
