package resto.db.loaders;

/**
 * Сущность, которой нужно доделать свою инициализацию после чтения из БД.
 */
public interface WithAfterLoad {

    void afterLoad();

    /** Вызывает {@link #afterLoad()} у тех прочитанных объектов, которые его поддерживают. */
    static void afterLoad(Iterable<?> loaded) {
        // Objects that do not implement WithAfterLoad are skipped. An empty iterable does nothing.
        for (Object entity : loaded) {
            if (entity instanceof WithAfterLoad) {
                ((WithAfterLoad) entity).afterLoad();
            }
        }
    }
}
