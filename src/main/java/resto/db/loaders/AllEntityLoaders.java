/*
 * Finds and caches the loader for each entity class. getEntityLoader caches by the requested
 * class; on a miss createLoader walks up the superclass chain to the first class annotated
 * RootCachedEntity and asks a second cache, keyed by that root, for the loader, so every subclass
 * of one root shares a single loader instance. newLoader builds the loader through its no-argument
 * constructor and, for PersistedEntityLoader subclasses, narrows its data class to the root. Both
 * caches are concurrent maps, so lookups may come from several threads.
 */
package resto.db.loaders;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.RootCachedEntity;

/**
 * Загрузчики сущностей по классам: загрузчик класса задаётся аннотацией
 * {@link RootCachedEntity} на нём или ближайшем предке и создаётся один на корневой класс.
 */
public final class AllEntityLoaders {

    /**
     * Keyed by the root class, or by the class itself for Hibernate-mapped entities without
     * RootCachedEntity.
     */
    private static final Map<Class<?>, CachedEntityLoader<?>> LOADERS_BY_ROOT = new ConcurrentHashMap<>();
    private static final Map<Class<?>, CachedEntityLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private AllEntityLoaders() {
    }

    /** Загрузчик сущностей класса. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <L extends CachedEntityLoader> L getEntityLoader(Class<?> cls) {
        // The returned type is chosen by the caller and not checked; a mismatch shows up as
        // ClassCastException at the caller's assignment.
        return (L) LOADERS.computeIfAbsent(cls, AllEntityLoaders::createLoader);
    }

    /** Сущности класса читаются все, без ограничения текущим периодом. */
    public static boolean isForceLoadClass(Class<?> cls) {
        // Creates and caches the loader if none exists yet, so an unloadable class throws here as
        // in getEntityLoader.
        final CachedEntityLoader<?> loader = getEntityLoader(cls);
        return loader instanceof TimestampedEntityLoader && ((TimestampedEntityLoader<?>) loader).isLoadAll();
    }

    private static CachedEntityLoader<?> createLoader(Class<?> cls) {
        Class<?> root = cls;
        while (root != null && !root.isAnnotationPresent(RootCachedEntity.class)) {
            root = root.getSuperclass();
        }
        // Reached only when no class in the chain carries the annotation; isStoredAsXml false
        // means the class or an ancestor is a Hibernate @Entity.
        if (root == null && CachedEntity.class.isAssignableFrom(cls) && !PersistedEntityLoader.isStoredAsXml(cls)) {
            // сущность, которую хранит только Hibernate (например, SavedImage), читается из БД при обращении
            return LOADERS_BY_ROOT.computeIfAbsent(cls, r -> newLoader(NonCachingHibernateEntityLoader.class, r));
        }
        // Any other class without the annotation, including one that is not a CachedEntity, has no
        // loader.
        if (root == null) {
            throw RestoException.format("No @%s found for %s", RootCachedEntity.class.getSimpleName(), cls.getName());
        }
        final Class<?> rootClass = root;
        return LOADERS_BY_ROOT.computeIfAbsent(rootClass, r -> newLoader(r.getAnnotation(RootCachedEntity.class).loader(), r));
    }

    private static CachedEntityLoader<?> newLoader(Class<? extends CachedEntityLoader> loaderClass, Class<?> rootClass) {
        try {
            final Constructor<? extends CachedEntityLoader> constructor = loaderClass.getDeclaredConstructor();
            // Allows loader classes whose constructor is not public.
            constructor.setAccessible(true);
            final CachedEntityLoader<?> loader = constructor.newInstance();
            if (loader instanceof PersistedEntityLoader) {
                ((PersistedEntityLoader<?>) loader).initDataClass(rootClass);
            }
            return loader;
        } catch (ReflectiveOperationException e) {
            // Constructor lookup, access and instantiation failures are all wrapped with the
            // loader and root class names.
            throw RestoException.wrap(e).format("Cannot create loader %s for %s", loaderClass.getName(), rootClass.getName());
        }
    }
}
