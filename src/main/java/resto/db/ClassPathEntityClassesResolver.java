package resto.db;

import java.util.Collection;
import java.util.stream.Collectors;

import resto.db.metadata.ClassesRegistry;

/**
 * Классы сущностей, найденные в пакете resto: отображаемые Hibernate и наследники {@link Entity}.
 */
public class ClassPathEntityClassesResolver implements EntityClassesResolver {

    @Override
    public Collection<Class<?>> getEntityClasses() {
        // Either test is enough: a class mapped by Hibernate need not extend Entity, and an Entity
        // subclass need not be mapped.
        return new ClassesRegistry().getClasses().stream()
                .filter(cls -> cls.isAnnotationPresent(javax.persistence.Entity.class) || Entity.class.isAssignableFrom(cls))
                .collect(Collectors.toList());
    }
}
