/*
 * Builds, once at construction, a map from simple class name to class by scanning the classpath
 * below a base package with Spring's component scanner. A class is picked up if it is annotated
 * with DataClass or the JPA Entity annotation, or if it is assignable to resto.db.Entity. A
 * duplicate simple name aborts construction. Lookups accept either the simple name or a fully
 * qualified name whose simple part is registered. Set queries return classes in scan order.
 */
package resto.db.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.Entity;
import resto.utils.log4j.RestoLogger;

/**
 * Реестр классов данных: классы пакета, помеченные {@link DataClass} или
 * {@link javax.persistence.Entity}, и сущности ({@link Entity}) находятся при создании по classpath.
 */
public class ClassesRegistry implements ClassResolver {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String DEFAULT_PACKAGE = "resto";

    /**
     * Keyed by simple name; LinkedHashMap keeps scan order, which getClasses and getSubClasses
     * return.
     */
    private final Map<String, Class<?>> classesByName = new LinkedHashMap<>();

    public ClassesRegistry() {
        this(DEFAULT_PACKAGE);
    }

    public ClassesRegistry(String basePackage) {
        // The false argument turns off Spring's default Component filters, so only the three
        // filters below apply. The override replaces the default rule, which also demands a
        // concrete class: here any independent class (top-level or static nested) qualifies,
        // abstract ones and interfaces included.
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // The include filters are alternatives: a class matching any one of them becomes a
        // candidate.
        scanner.addIncludeFilter(new AnnotationTypeFilter(DataClass.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(javax.persistence.Entity.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(Entity.class));
        for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
            final Class<?> cls = ClassUtils.resolveClassName(definition.getBeanClassName(), getClass().getClassLoader());
            // Classes with the same simple name in different packages would share one key, so
            // construction fails and names both classes instead of silently keeping one.
            final Class<?> previous = classesByName.put(getName(cls), cls);
            if (previous != null) {
                throw RestoException.format("Duplicate data class name %s: %s and %s", getName(cls), previous, cls);
            }
        }
        LOG.debug.format("Registered %d data classes", classesByName.size());
    }

    public Set<Class<?>> getClasses() {
        // Returns a copy wrapped as unmodifiable, so callers cannot change the registry.
        return Collections.unmodifiableSet(new LinkedHashSet<>(classesByName.values()));
    }

    /** Зарегистрированные классы, являющиеся cls или его наследниками. */
    @SuppressWarnings("unchecked")
    public <T> Set<Class<? extends T>> getSubClasses(Class<T> cls) {
        final Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (Class<?> registered : classesByName.values()) {
            // isAssignableFrom also accepts cls itself, and for an interface, every registered
            // implementation.
            if (cls.isAssignableFrom(registered)) {
                result.add((Class<? extends T>) registered);
            }
        }
        return result;
    }

    public Set<String> getSubclassesNames(Class<?> cls) {
        // The names keep the same scan order as getSubClasses.
        return getSubClasses(cls).stream().map(this::getName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Class<?> forName(String name) {
        final Class<?> cls = forNameNonStrict(name);
        if (cls == null) {
            throw RestoException.format("Unknown data class: %s", name);
        }
        return cls;
    }

    @Override
    @Nullable
    public Class<?> forNameNonStrict(String name) {
        // Exact simple-name lookup comes first.
        final Class<?> cls = classesByName.get(name);
        if (cls != null) {
            return cls;
        }
        // полное имя класса (так его записывают описания репликации)
        final Class<?> bySimpleName = classesByName.get(name.substring(name.lastIndexOf('.') + 1));
        // A fully qualified name must match exactly. For resto.x.Foo, Foo is looked up and
        // accepted only if the registered Foo is in package resto.x. A name without a dot reduces
        // to itself, which has already failed above.
        return bySimpleName != null && bySimpleName.getName().equals(name) ? bySimpleName : null;
    }

    @Override
    public String getName(Class<?> cls) {
        // For a nested class only the inner name is returned, without the outer class.
        return cls.getSimpleName();
    }

    @Override
    public boolean isKnownClass(String name) {
        return forNameNonStrict(name) != null;
    }
}
