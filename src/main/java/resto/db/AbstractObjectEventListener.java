package resto.db;

/**
 * Слушатель, в котором все события по умолчанию ничего не делают.
 */
public abstract class AbstractObjectEventListener<T> implements ObjectEventListener<T> {

    @Override
    public void onCreated(T entity) {
    }

    @Override
    public void onUpdating(T entity) {
    }

    @Override
    public void onUpdated(T entity) {
    }

    @Override
    public void onDeleted(T entity) {
    }
}
