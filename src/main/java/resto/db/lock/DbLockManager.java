package resto.db.lock;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.server.SystemEventType;

/**
 * Лок базы данных.
 */
public interface DbLockManager {

    /**
     * Инициализирует менеджер лока.
     */
    void initialize(@NotNull Connection connection);

    /**
     * Возвращает существующий {@link DBLock}.
     *
     * @return {@link DBLock} или null, если нет
     */
    @Nullable
    DBLock fetchExistingLock(@NotNull Connection connection, @NotNull Guid id) throws SQLException, RestoException;

    /**
     * Захватывает лок.
     *
     * @return снимок обновленного лока
     */
    @NotNull
    DBLock acquireLock(@NotNull Connection connection, @NotNull Guid id) throws SQLException, RestoException;

    /**
     * Продлевает лок. Если лок захвачен другим сервером, бросает {@link DbLockStolenException}.
     *
     * @return снимок обновленного лока
     */
    @NotNull
    DBLock renewLock(@NotNull Connection connection, @NotNull Guid id) throws SQLException, DbLockStolenException;

    /**
     * Освобождает лок.
     */
    void releaseLock(@NotNull Connection connection, @NotNull Guid id) throws SQLException, DbLockStolenException;

    /**
     * Добавляет системное событие
     */
    public default void fireSystemEvent(@NotNull final SystemEventType type) {
        // Fires the event with an empty message for events that need no text.
        fireSystemEvent(type, "");
    }

    /**
     * Добавляет системное событие
     */
    void fireSystemEvent(@NotNull SystemEventType type, @NotNull String message);
}
