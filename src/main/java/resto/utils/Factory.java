/*
 * Produces objects of type T through its single method create.
 */
package resto.utils;

/**
 * Создаёт объекты.
 */
@FunctionalInterface
public interface Factory<T> {
    T create();
}
