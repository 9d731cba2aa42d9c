package resto.db;

/**
 * Пустой слушатель событий сущностей: переопределяются только нужные события.
 */
public class EmptyObjectEventListener<T> extends AbstractObjectEventListener<T> {
}
