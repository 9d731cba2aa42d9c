package resto.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;

/**
 * Работа с локальной ревизией (ревизия + часть ревизии, упакованные в long)
 * и глобальной ревизией (метка времени + идентификатор) сущностей.
 */
public final class RevisionHelper {

    /** Наибольшее значение части ревизии; значения 0 и 1 означают, что часть не назначена. */
    private static final int MAX_REVISION_PART = 99999999;

    private RevisionHelper() {
    }

    public static long getLocalRevision(int revision, int revisionPart) {
        // The revision goes into the high 32 bits and the part into the low 32. Masking stops a
        // negative part from sign-extending over the revision. Example: revision 5 and part 7 give
        // 5 * 2^32 + 7 = 21474836487.
        return ((long) revision << 32) | (revisionPart & 0xFFFFFFFFL);
    }

    public static long getLocalRevision(@NotNull WithLocalRevision entity) {
        return getLocalRevision(entity.getRevision(), entity.getRevisionPart());
    }

    public static int extractRevision(long localRevision) {
        // Unsigned shift, so the high 32 bits come back exactly, sign included, after the cast.
        return (int) (localRevision >>> 32);
    }

    public static int extractRevisionPart(long localRevision) {
        // Narrowing keeps only the low 32 bits, which restores the part exactly.
        return (int) localRevision;
    }

    /**
     * Назначает новую локальную ревизию: следующую ревизию базы (она записывается в DBVersion, чтобы выдача
     * ревизий после перезапуска шла дальше) и новую часть ревизии (от 2 до 99999999), чтобы сущности одной
     * ревизии можно было отдавать порциями.
     */
    public static void updateLocalRevision(@NotNull WithLocalRevision entity) {
        RevisionManager revisionManager = RestoServiceLocator.get(RevisionManager.class);
        int revision = revisionManager.startRevision();
        // finishRevision runs even if the global revision update throws, so a started revision is
        // never left unfinished.
        try {
            HibernateSession.exec(() -> RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision));
        } finally {
            revisionManager.finishRevision(revision);
        }
        entity.setRevision(revision);
        // The upper bound of nextInt is exclusive, hence the +1. The lower bound 2 keeps clear of
        // 0 and 1, which mean the part is unassigned.
        entity.setRevisionPart(ThreadLocalRandom.current().nextInt(2, MAX_REVISION_PART + 1));
    }

    public static boolean hasGlobalRevision(@NotNull WithGlobalRevision entity) {
        return entity.getTimestampId() != null;
    }

    /**
     * Присваивает сущности новую глобальную ревизию, старше прежней.
     */
    public static void updateGlobalRevision(@NotNull WithGlobalRevision entity) {
        // At least one millisecond past the stored timestamp, so the new revision stays newer even
        // when the clock is behind or two updates fall in the same millisecond.
        entity.setTimestamp(Math.max(System.currentTimeMillis(), entity.getTimestamp() + 1));
        entity.setTimestampId(Guid.next());
    }

    /**
     * @return true, если глобальная ревизия newEntity новее, чем у existing
     */
    public static boolean isNewerGlobalRevision(@NotNull WithGlobalRevision existing, @NotNull WithGlobalRevision newEntity) {
        int byTimestamp = Long.compare(newEntity.getTimestamp(), existing.getTimestamp());
        if (byTimestamp != 0) {
            return byTimestamp > 0;
        }
        Object newId = newEntity.getTimestampId();
        Object existingId = existing.getTimestampId();
        if (newId == null || existingId == null) {
            // On equal timestamps a present id beats a missing one. Two missing ids count as not
            // newer.
            return existingId == null && newId != null;
        }
        // Ties are broken by comparing the ids as strings, so every node orders them the same way.
        return newId.toString().compareTo(existingId.toString()) > 0;
    }

    /**
     * Нужно ли заменить сохранённую сущность пришедшей: да, если сохранённой нет,
     * у пришедшей нет глобальной ревизии или она новее.
     */
    public static <T extends WithGlobalRevision> boolean isShouldUpdate(@Nullable T existing, @NotNull T newEntity) {
        // An incoming entity without a global revision always replaces the stored one.
        return existing == null || !hasGlobalRevision(newEntity) || isNewerGlobalRevision(existing, newEntity);
    }

    /**
     * Отрезает от порции (отсортированной по локальной ревизии) сущности последней локальной ревизии,
     * если порция длиннее batchSize: такая часть ревизии могла попасть в порцию не целиком.
     */
    @NotNull
    public static <T extends WithLocalRevision> List<T> cropBatchByRevisionPart(@NotNull List<T> batch, int batchSize) {
        if (batch.size() <= batchSize) {
            return batch;
        }
        // The element at index batchSize is the first one past the limit. Everything from the
        // first entity sharing its local revision onwards is dropped. Example: batchSize 3 and
        // revisions A, A, B, B give A, A. If the whole batch shares one revision, the result is
        // empty.
        long lastLocalRevision = getLocalRevision(batch.get(batchSize));
        List<T> result = new ArrayList<>(batchSize);
        for (T entity : batch) {
            if (getLocalRevision(entity) == lastLocalRevision) {
                break;
            }
            result.add(entity);
        }
        return result;
    }

    /**
     * @return наибольшая локальная ревизия сущностей, или defaultValue, если их нет
     */
    public static long getLastLocalRevision(@NotNull Collection<? extends WithLocalRevision> entities, long defaultValue) {
        // An empty collection returns defaultValue unchanged, and a defaultValue above every
        // entity's revision also wins.
        long result = defaultValue;
        for (WithLocalRevision entity : entities) {
            result = Math.max(result, getLocalRevision(entity));
        }
        return result;
    }
}
