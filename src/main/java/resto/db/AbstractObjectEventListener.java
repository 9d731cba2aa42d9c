package resto.db;

/**
 * Слушатель, в котором события создания, изменения и удаления по умолчанию передаются в {@link #onAny}.
 */
public abstract class AbstractObjectEventListener<T> implements ObjectEventListener<T> {

    @Override
    public void onCreated(T entity) {
        onAny(entity);
    }

    /**
     * Not forwarded to onAny, so a subclass that overrides only onAny sees each change once, after
     * it is made.
     */
    @Override
    public void onUpdating(T entity) {
    }

    @Override
    public void onUpdated(T entity) {
        onAny(entity);
    }

    @Override
    public void onDeleted(T entity) {
        onAny(entity);
    }

    /** Любое изменение сущности: создание, изменение или удаление. */
    protected void onAny(T entity) {
    }
}
