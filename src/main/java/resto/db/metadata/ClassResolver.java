package resto.db.metadata;

import org.jetbrains.annotations.Nullable;

/**
 * Сопоставляет классам данных их имена (имя класса без пакета), под которыми они хранятся
 * в БД и передаются при репликации.
 */
public interface ClassResolver {

    /** Класс по имени; неизвестное имя - ошибка. */
    Class<?> forName(String name);

    /** Класс по имени или null, если такого класса нет. */
    @Nullable
    Class<?> forNameNonStrict(String name);

    /**
     * The name under which the class is stored and replicated.
     */
    String getName(Class<?> cls);

    /**
     * True exactly when forNameNonStrict returns a class.
     */
    boolean isKnownClass(String name);
}
