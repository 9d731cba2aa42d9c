/*
 * Serves cache updates to clients by comparing each entity's revision with the highest committed
 * revision from RevisionManager. waitForData polls that revision until it moves past the client's
 * revision or a deadline passes. getUpdate and getFilteredUpdate both go through collectUpdate,
 * which scans every cached entity from the EntityManager and returns those in the revision window
 * together with the new revision. The class keeps no state; both services are looked up from
 * RestoServiceLocator on each call.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.revisions.RevisionManager;
import resto.utils.log4j.RestoLogger;

/**
 * Выдаёт клиентам обновления кэша сущностей: всё, что изменилось после известной клиенту ревизии,
 * по кэшируемым сущностям менеджера сущностей.
 */
public class UpdateManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Шаг опроса ревизии при ожидании данных, мс */
    private static final long WAIT_STEP_MILLIS = 100;

    @NotNull
    private static EntityManager entityManager() {
        return RestoServiceLocator.get(EntityManager.class);
    }

    /** Ревизия, до которой включительно все изменения зафиксированы. */
    private static int getCommittedRevision() {
        return RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
    }

    /**
     * Ждёт, пока появятся изменения после fromRevision, но не дольше timeoutMillis.
     */
    public void waitForData(@Nullable String clientType, int fromRevision, int timeoutMillis, boolean useRawEntities) {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            // The loop exits as soon as anything newer than fromRevision is committed, or when the
            // deadline passes. With a timeoutMillis of zero or less it returns without sleeping.
            while (getCommittedRevision() <= fromRevision && System.currentTimeMillis() < deadline) {
                // Each sleep lasts at most 100 ms and never runs past the deadline; with 30 ms
                // left, it sleeps 30 ms. The max(1, ...) keeps the argument positive if the
                // deadline passes between the loop check and this call.
                Thread.sleep(Math.min(WAIT_STEP_MILLIS, Math.max(1, deadline - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw RestoException.rethrow(e);
        }
        // This is logged both when new data arrives and when the wait times out; the method does
        // not report which one happened.
        LOG.debug.format("Waiting for data after revision %d finished for client %s", fromRevision, clientType);
    }

    /**
     * Все сущности, изменённые после fromRevision.
     */
    @NotNull
    public <T> EntitiesUpdate<T> getUpdate(int fromRevision, @Nullable String clientType, boolean useRawEntities) {
        // Accepts every cached entity that falls inside the revision window.
        return collectUpdate(fromRevision, entity -> true);
    }

    /**
     * Сущности указанных классов (и их наследников), изменённые после fromRevision.
     */
    @NotNull
    public <T> EntitiesUpdate<T> getFilteredUpdate(int fromRevision, @NotNull Collection<Class<?>> classes,
                                                   @Nullable String clientType) {
        // An entity matches when it is an instance of any listed class, so subclasses are
        // included. An empty collection matches nothing and yields no items.
        return collectUpdate(fromRevision, entity -> classes.stream().anyMatch(cls -> cls.isInstance(entity)));
    }

    @NotNull
    @SuppressWarnings("unchecked")
    private <T> EntitiesUpdate<T> collectUpdate(int fromRevision, @NotNull Predicate<CachedEntity> filter) {
        // The upper bound is read once, before the scan. Entities committed during the scan with a
        // higher revision are left for the next update, and the returned revision does not cover
        // them.
        final int toRevision = getCommittedRevision();
        final List<T> items = new ArrayList<>();
        for (CachedEntity entity : entityManager().getAll(CachedEntity.class)) {
            // The window is half-open, (fromRevision, toRevision]. With fromRevision 10 and
            // committed revision 15, revisions 11 to 15 are sent; 10 and 16 are not.
            if (entity.getRevision() > fromRevision && entity.getRevision() <= toRevision && filter.test(entity)) {
                // The cast to the caller's T is unchecked.
                items.add((T) entity);
            }
        }
        // Math.max keeps the client's revision from moving backwards. For example, fromRevision 20
        // with committed revision 18 returns revision 20 and no items.
        return new EntitiesUpdate<>(Math.max(fromRevision, toRevision), items);
    }

    /**
     * Сущности по идентификаторам; отсутствующие пропускаются.
     */
    @NotNull
    public Collection<ByValue<PersistedEntity>> getFilteredEntitiesByIds(@NotNull List<Guid> ids, @Nullable String clientType) {
        final List<ByValue<PersistedEntity>> result = new ArrayList<>(ids.size());
        for (Guid id : ids) {
            // Each id is looked up on its own. Ids with no entity are dropped, so the result can
            // be shorter than ids, and a repeated id yields a repeated entry in input order.
            final PersistedEntity entity = entityManager().get(PersistedEntity.class, id);
            if (entity != null) {
                result.add(ByValue.wrap(entity));
            }
        }
        return result;
    }

    /**
     * Для каждого класса — наибольшая ревизия его сущностей после fromRevision;
     * классы без изменений в результат не попадают.
     */
    @NotNull
    public Map<Class<?>, Integer> getFilteredLastRevisions(int fromRevision, @NotNull Collection<Class<?>> classes) {
        // For each class, scans its entities and keeps the largest revision above fromRevision;
        // revisions 5, 12 and 9 with fromRevision 8 give 12. There is no upper bound at the
        // committed revision here.
        final Map<Class<?>, Integer> result = new HashMap<>();
        for (Class<?> cls : classes) {
            for (Object entity : entityManager().getAll(cls)) {
                // Every entity is cast to CachedEntity, so a class whose entities are not
                // CachedEntity makes this throw ClassCastException.
                final int revision = ((CachedEntity) entity).getRevision();
                if (revision > fromRevision) {
                    result.merge(cls, revision, Math::max);
                }
            }
        }
        return result;
    }
}
