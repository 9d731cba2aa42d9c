/*
 * Returns the classes to be treated as entity classes.
 */
package resto.db;

import java.util.Collection;

/**
 * Источник классов сущностей.
 */
public interface EntityClassesResolver {

    Collection<Class<?>> getEntityClasses();
}
