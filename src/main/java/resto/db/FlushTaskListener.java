package resto.db;

/**
 * Слушатель записи порции изменений сущностей в базу.
 */
public interface FlushTaskListener {

    /** Вызывается после того, как задача записи выполнена. */
    void entityFlushTaskDone(EntitiesFlushTask task);
}
