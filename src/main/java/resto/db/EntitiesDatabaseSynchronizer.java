package resto.db;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.maintenance.DatabaseErrorCode;

/**
 * Запись в базу изменений сущностей, зафиксированных в памяти.
 */
public interface EntitiesDatabaseSynchronizer {

    /** Записывает все накопленные изменения сейчас; ошибка записи бросается. */
    void flushNow();

    /** Записывает изменения, сделанные при старте сервера. */
    void flushOnStartup();

    /**
     * Подписывает слушателя на выполненные задачи записи.
     *
     * @return true, если подписка принята
     */
    boolean subscribe(@NotNull FlushTaskListener listener);

    /** Сколько миллисекунд есть не записанные в базу изменения (0 — нет). */
    long getUnsavedPeriodMillis();

    /** Код ошибки последней неудачной записи или null, если последняя запись удалась. */
    @Nullable
    DatabaseErrorCode getLastErrorCode();

    /**
     * The exception of the last failed write; null once a later write succeeds.
     */
    @Nullable
    Throwable getLastException();

    /**
     * When the last write succeeded; null if none has yet.
     */
    @Nullable
    Date getLastSuccessfulFlushDate();

    /** Прерывает выполняемую запись (например, если процесс базы потерян); она будет повторена. */
    void killFlush();
}
