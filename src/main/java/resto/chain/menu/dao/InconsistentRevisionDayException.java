package resto.chain.menu.dao;

import org.jetbrains.annotations.NonNls;

import resto.RestoException;

/**
 * Требуется обновить данные полностью,
 * получить дифы по известной ревизии и дню нельзя
 */
public class InconsistentRevisionDayException extends RestoException {
    /**
     * Constructs a new restaurant exception with the specified detail message.
     *
     * @param message   The detail message (which is saved for later retrieval
     *                  by the {@link #getMessage()} method)
     */
    public InconsistentRevisionDayException(@NonNls String message) {
        // Thrown when a diff by known revision and day cannot be built and the caller must request
        // the full data.
        super(message);
    }
}
