package resto.db.lock;

import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;

/**
 * Исключение, свидетельствующее о том, что лок был захвачен другим сервером.
 */
public class DbLockStolenException extends RestoException {
    
    /**
     * This is null when the current lock could not be read. The message then shows "null".
     */
    @Nullable
    private final DBLock existingDbLock;
    
    public DbLockStolenException(@Nullable final DBLock existingDbLock, @Nullable final Throwable cause) {
        super(Err.RMS_40864_6, cause, "Cannot renew lock, it was stolen: %s", existingDbLock);
        this.existingDbLock = existingDbLock;
    }

    /** Получает текущий снимок лока, если удалось его считать, или 'null' */
    @Nullable
    public DBLock getExistingDbLock() {
        return existingDbLock;
    }
}
