/*
 * Before each transaction commit, finds saved images that cached entities newly refer to or whose
 * stored content changed, and asks the entity manager to bump the revision of those saved image
 * rows. initialize must run first: it registers the listener and fills checkSumCache with
 * checksums loaded from the database. onCommit walks created entities, then updated ones, through
 * putImagesToBumpRevisionIfNeeded and putToCache, and passes over deleted entities. checkSumCache
 * is the shared state that lets a later commit tell whether an image kept under the same id has
 * new content.
 */
package resto.back.images;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.images.dao.LoadedSavedImageDao;
import resto.back.images.dao.SavedImageDao;
import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.TransactionCommitListener;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

public class WithSavedImageOnCommitListener implements ServerComponent, TransactionCommitListener<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AbstractMemoryEntityManager em;

    /**
     * Maps an image id to the last checksum seen. A missing entry reads as null in onCommit, so
     * any non-null database checksum differs from it and triggers a bump.
     */
    private Map<Guid, String> checkSumCache = new HashMap<>();

    public WithSavedImageOnCommitListener(AbstractMemoryEntityManager em) {
        this.em = em;
    }

    @Override
    @NotTransacted
    public void initialize() {
        em.addBeforeTransactionCommitListener(this);
        // Replaces the empty map with all stored checksums, loaded inside a Hibernate session
        // opened by exec.
        checkSumCache =
            HibernateSession.exec(() -> RestoServiceLocator.get(LoadedSavedImageDao.class).loadCheckSums());
    }

    @Override
    public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
        // Создаваемые сущности
        for (CachedEntity entity : created) {
            if (entity instanceof WithSavedImage) {
                final Set<Guid> imageIds = ((WithSavedImage) entity).getImageIds();

                if (LOG.isTraceEnabled() && !imageIds.isEmpty()) {
                    LOG.trace.format("Creating %s@%s, new image ids: %s", entity.getClass().getSimpleName(), entity.getId(), imageIds);
                }

                // Every image of a created entity counts as new: its saved image is bumped and its
                // checksum is recorded.
                putImagesToBumpRevisionIfNeeded(imageIds);

                putToCache(imageIds);

            }
        }

        // Обновляемые сущности
        for (Map.Entry<CachedEntity, ByValue<CachedEntity>> entry : backup.entrySet()) {
            final CachedEntity newEntity = entry.getKey();
            if (newEntity instanceof WithSavedImage) {
                final CachedEntity originalEntity = entry.getValue().value();
                final Set<Guid> newImageIds = ((WithSavedImage) newEntity).getImageIds();
                final Set<Guid> originalImageIds = ((WithSavedImage) originalEntity).getImageIds();

                // Картинки, на которые сущность ссылается впервые
                final Set<Guid> difference = Sets.difference(newImageIds, originalImageIds);

                if (LOG.isTraceEnabled() && !difference.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, new imageIds: %s", newEntity.getClass().getSimpleName(), newEntity.getId(), difference);
                }

                putImagesToBumpRevisionIfNeeded(difference);

                putToCache(difference);

                /*
                помимо новых ссылок на изображения проверяем картинки, ссылки на которые не изменились:
                если контрольная сумма в БД отличается от закэшированной, значит изменился контент картинки
                 */
                Set<Guid> notChangedIds = new HashSet<>(originalImageIds);
                // Intersection of the old and new ids. In the example above only B remains, and it
                // is checked for changed content.
                notChangedIds.retainAll(newImageIds);

                if (LOG.isTraceEnabled() && !notChangedIds.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, old imageIds: %s", newEntity.getClass().getSimpleName(), newEntity.getId(), notChangedIds);
                }

                Set<Guid> notChangedIdsToBumpRevision = new HashSet<>();

                for (Guid imageId : notChangedIds) {
                    String dbCheckSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(imageId);
                    String cachedCheckSum = checkSumCache.getOrDefault(imageId, null);

                    // A null database checksum never triggers a bump. Otherwise a mismatch bumps
                    // the image and refreshes the cache, so the next commit does not bump it again
                    // for the same content.
                    if (dbCheckSum != null && !dbCheckSum.equals(cachedCheckSum)) {
                        notChangedIdsToBumpRevision.add(imageId);
                        checkSumCache.put(imageId, dbCheckSum);

                        if (LOG.isTraceEnabled()) {
                            LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s", imageId, dbCheckSum);
                        }
                    }
                }

                if (LOG.isTraceEnabled() && !notChangedIdsToBumpRevision.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, old imageIds with new checkSum: %s", newEntity.getClass().getSimpleName(), newEntity.getId(), notChangedIdsToBumpRevision);
                }

                putImagesToBumpRevisionIfNeeded(notChangedIdsToBumpRevision);
            }
        }

        // Удаляемые сущности (не реализовано)
        for (CachedEntity entity : deleted) {
        }

    }

    private void putToCache(Set<Guid> imageIds) {
        imageIds.forEach(id -> {
            // The checksum is fetched from the database one id at a time and may be stored as null
            // in the map.
            String checkSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(id);
            checkSumCache.put(id, checkSum);

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s", id, checkSum);
            }
        });
    }

    private void putImagesToBumpRevisionIfNeeded(@NotNull Set<Guid> imageIds) {
        if (!imageIds.isEmpty()) {

            Set<CachedEntity> savedImagesToBumpRevision = new HashSet<>();
            imageIds.forEach(imageId -> {
                // картинка записывается в БД целиком, поэтому продвигается хранимая картинка с её данными
                SavedImage savedImage = HibernateSession.execReadonly(() -> HibernateUtil.getById(SavedImage.class, imageId));
                if (savedImage != null) {
                    savedImagesToBumpRevision.add(savedImage);
                }
            });

            // затем продвигаем ревизию необходимых сущностей
            em.putNonCachedEntitiesToBumpRevision(savedImagesToBumpRevision);
        }
    }
}
