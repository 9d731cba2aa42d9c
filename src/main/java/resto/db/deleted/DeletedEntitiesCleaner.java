/*
 * Purges DeletedEntity rows older than a configured number of days. Before deleting, it stores the
 * highest revision among the rows about to go, through RevisionDao.updateMaxCleanedRevision. Both
 * the lookup and the delete run inside one HibernateSession.exec block, and nothing happens while
 * the runtime manager reports it is not working.
 */
package resto.db.deleted;

import java.util.Date;

import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.DateTime;

import resto.core.RuntimeManager;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.utils.log4j.RestoLogger;

public class DeletedEntitiesCleaner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RuntimeManager runtimeManager;
    private final RevisionDao revisionDao;

    /** Время хранения в БД объектов DeletedEntity (в днях) */
    private final int maxAgeDays;

    public DeletedEntitiesCleaner(RuntimeManager runtimeManager, RevisionDao revisionDao, int maxAgeDays) {
        this.runtimeManager = runtimeManager;
        this.revisionDao = revisionDao;
        this.maxAgeDays = maxAgeDays;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }

    /** Чистка лога удалений от записей старше maxAgeDays дней */
    public void cleanDeletedEntities() {

        if (!runtimeManager.isWorking()) {
            return;
        }

        // The cutoff is the current moment moved back maxAgeDays days. With 30, rows created more
        // than 30 days before now are targeted; with 0, the cutoff is now.
        final Date minDate = new DateTime().minusDays(maxAgeDays).toDate();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("making clean of delete entities older than %s", minDate));
        }

        HibernateSession.exec(() -> {

            final Session session = HibernateSession.get();

            final String entityName = DeletedEntity.class.getSimpleName();

            // The entity name is built into the HQL from the class, and the cutoff is bound as the
            // only positional parameter.
            Query query = session.createQuery("select max(revision) from " + entityName + " where created < ?");
            query.setDate(0, minDate);

            Integer maxRevision = (Integer) query.uniqueResult();

            // Null when no row is older than the cutoff, in which case neither the revision nor
            // the table is touched. The max revision is read and stored before the delete removes
            // the rows it is computed from.
            if (maxRevision != null) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("max revision of DeletedEntity with creation date less than %s is %s", minDate, maxRevision));
                }

                // Запоминаем максимальную очищенную ревизию
                revisionDao.updateMaxCleanedRevision(maxRevision);

                // Чистка лога удалений
                int entitiesDeleted = session
                        .createQuery("delete from " + entityName + " where created < ?")
                        .setDate(0, minDate)
                        .executeUpdate();

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("cleaned %s DeletedEntity with creation date less than %s", entitiesDeleted, minDate));
                }
            }
        });
    }
}
