package resto.db;

/**
 * Слушатель событий сущностей менеджера сущностей.
 */
public interface ObjectEventListener<T> {

    void onCreated(T entity);

    /** Вызывается перед изменением сущности. */
    void onUpdating(T entity);

    void onUpdated(T entity);

    void onDeleted(T entity);
}
