/*
 * Keeps a persisted list of entity classes marked for forced replication, one
 * ForcedReplicationClass record per class name. Records are written and deleted through the
 * EntityManager, read back through ReplicationDao, and stored names are turned back into classes
 * through ClassResolver. Every query reloads all records from the DAO, so nothing is cached
 * between calls.
 */
package resto.replication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.metadata.ClassResolver;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Контроллер для реплицирования сущностей, указанных пользователем для принудительной репликации
 */
public class ForcedReplicationClassesManager
{

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final EntityManager em;
    private final ReplicationDao dao;
    private final ClassResolver resolver;

    /**
     * em is used only for writes (save and delete), dao only for reading every stored record, and
     * resolver for mapping stored names back to Class objects.
     */
    public ForcedReplicationClassesManager(final EntityManager em, final ReplicationDao dao, final ClassResolver resolver)
    {
        this.em = em;
        this.dao = dao;
        this.resolver = resolver;
    }

    /**
     * @param cls - класс, сущности которого необходимо реплицировать
     * @param reason - причина для реплицирования
     */
    public void scheduleForcedReplication(@NotNull Class<?> cls, @NotNull String reason)
    {
        // Only CachedEntity subtypes are accepted; any other class fails here before anything is
        // written.
        if (!CachedEntity.class.isAssignableFrom(cls))
        {
            throw RestoException.format("Cannot schedule forced replication: class is not subtype of CachedEntity: %s", cls.getName());
        }

        String className = cls.getName();
        // Duplicate requests are ignored by exact fully-qualified name, so the reason given first
        // is the one kept and a second call for the same class saves nothing.
        if (!isClassScheduledForForcedReplication(className))
        {
            em.save(new ForcedReplicationClass(className, reason));
        }
    }

    /**
     * Получить все классы, помеченные пользователем для принудительного реплицирования
     * @return мапа из Class=>ForcedReplicationClass
     */
    @SuppressWarnings("unchecked")
    public Map<Class<?>, ForcedReplicationClass> getForcedReplicationClasses()
    {
        final Map<Class<?>, ForcedReplicationClass> result = new HashMap<Class<?>, ForcedReplicationClass>();
        // A stored name that the resolver cannot map is logged and left out, so the map can hold
        // fewer entries than there are records; if two records resolve to the same class, the
        // later one replaces the earlier.
        for (ForcedReplicationClass forcedReplicationClass : dao.getAllForcedReplicationClasses())
        {
            Class<?> cls = resolver.forNameNonStrict(forcedReplicationClass.getClassName());
            if (cls == null)
            {
                LOG.warn.format("Can not find class in class resolver: %s", forcedReplicationClass);
                continue;
            }
            result.put(cls, forcedReplicationClass);
        }
        return result;
    }

    /**
     * Получить имена всех классов, помеченных пользователем для принудительного реплицирования
     * @return список fully-qualified names
     */
    public Collection<String> getForcedReplicationClassNames()
    {
        // Collecting into a set collapses records that share a name; names are returned as stored,
        // without being resolved.
        return Sets.newHashSet(Iterables.transform(dao.getAllForcedReplicationClasses(), new Function<ForcedReplicationClass, String>()
        {
            @Override
            public String apply(final ForcedReplicationClass forcedReplicationClass)
            {
                return forcedReplicationClass.getClassName();
            }
        }));
    }

    public boolean isClassScheduledForForcedReplication(String className)
    {
        // Matches only the exact fully-qualified name, and reloads every record on each call.
        return getForcedReplicationClassNames().contains(className);
    }

    /**
     * Убрать классы из списка
     * @param classNames simple либо fully-qualified names
     */
    public void unscheduleForcedReplicationClasses(Collection<String> classNames)
    {
        // Each record is resolved first, so a record whose class cannot be found is never deleted
        // here. A simple name matches every resolved class with that simple name, e.g. Foo removes
        // both a.Foo and b.Foo.
        for (ForcedReplicationClass forcedReplicationClass : dao.getAllForcedReplicationClasses())
        {
            Class<?> cls = resolver.forNameNonStrict(forcedReplicationClass.getClassName());
            if (cls == null)
                continue;
            if (classNames.contains(cls.getName()) || classNames.contains(cls.getSimpleName()))
            {
                em.delete(forcedReplicationClass);
            }
        }
    }
}
