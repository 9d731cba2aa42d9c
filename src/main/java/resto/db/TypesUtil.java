package resto.db;

import org.hibernate.proxy.HibernateProxyHelper;
import org.jetbrains.annotations.NotNull;

/**
 * Классы данных объектов.
 */
public final class TypesUtil {

    private TypesUtil() {
    }

    /** Класс данных объекта (для прокси Hibernate — класс сущности за ним). */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Class<T> getDataClass(@NotNull T object) {
        // Does not initialise a proxy, so this never triggers a database load.
        return (Class<T>) HibernateProxyHelper.getClassWithoutInitializingProxy(object);
    }

    /** Помечен ли класс или его предок {@link DataClass}. */
    public static boolean isDataClass(@NotNull Class<?> cls) {
        // The nearest annotated class decides: a subclass with convert false overrides an
        // annotated ancestor.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(DataClass.class)) {
                return c.getAnnotation(DataClass.class).convert();
            }
        }
        return false;
    }
}
