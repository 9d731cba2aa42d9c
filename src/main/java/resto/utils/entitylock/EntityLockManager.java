package resto.utils.entitylock;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;

/**
 * Рекомендательные блокировки сущностей на время текущей транзакции.
 */
public interface EntityLockManager {

    /**
     * Заблокировать сущность класса cls с идентификатором id.
     */
    void lock(@NotNull Class<? extends Entity> cls, @NotNull Guid id);

    /**
     * Заблокировать сущность.
     */
    void lockEntity(@NotNull Entity entity);

    /**
     * Заблокировать все сущности коллекции.
     */
    void lockAllEntities(@NotNull Collection<? extends Entity> entities);

    /**
     * Выполнить действие, повторяя его, если оно прервано из-за конфликта блокировок.
     *
     * @param retryDelayMillis пауза перед повтором
     */
    void execRetry(long retryDelayMillis, @NotNull Runnable action);
}
