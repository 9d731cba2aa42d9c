package resto.back.store.recompute;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Получает StoreSession текущей транзакции
 */
@ThreadSafe
public interface StoreSessionAccessor extends AutoCloseable {
    /**
     * Помечает начало редактирования для доступа из {@link StoreSessionTemplate}
     */
    void beginUpdate();

    /**
     * Проверяет, было ли начато редактирование.
     * Например, для определения необходимости закрывать сессию после операции или оставлять её на повторное использование.
     */
    boolean isOpened();

    /**
     * Завершает редактирование, помеченное ранее {@link #beginUpdate()}
     */
    void endUpdate();

    /**
     * Закрывает сессию.
     */
    @Override
    void close();
    
    /**
     * Returns the session of the current transaction; throws IllegalStateException when it is
     * unavailable.
     */
    @NotNull
    StoreSession get() throws IllegalStateException;

    /**
     * Runs the session's flush at the point the accessor chooses.
     */
    void flushChanges();
}
