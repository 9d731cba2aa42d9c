/*
 * Reads and advances the revision counters kept in the single DBVersion row, using the Hibernate
 * session of the current thread, and computes the lowest revision stored for an entity class.
 * initDbVersion must run before getGlobalRevision, because it creates the row when it is absent
 * and getGlobalRevision throws without it. It also records the running server version string. The
 * global revision only moves upward, and getMaxExportableRevision caps it below the smallest
 * revision that RevisionManager still reports as uncommitted.
 */
package resto.db.revisions;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBVersion;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.replication.Replicatable;
import resto.rpc.UsesDB;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class RevisionDaoImpl implements RevisionDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * On first start this saves a new row with whatever defaults DBVersion's constructor gives.
     * Otherwise it rewrites the stored server version only when it differs from the running one.
     * Either way it returns the row's revision.
     */
    @Override public int initDbVersion() {
        Session s = HibernateSession.get();

        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResult();
        if (dbVersion == null) {
            dbVersion = new DBVersion();
            s.save(dbVersion);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating new %s in DB", dbVersion));
            }
        } else {
            String currentVersion = Version.getCurrentVersion().getLongDescription();
            String previousVersion = dbVersion.getServerVersion();
            // Objects.equal counts two nulls as equal, so a row with no stored version is
            // rewritten only when the current description is non-null.
            if (!Objects.equal(currentVersion, previousVersion)) {
                dbVersion.setServerVersion(currentVersion);
                s.update(dbVersion);
                LOG.info(String.format(
                        "Updating database version to current after upgrading database: %s to %s",
                        previousVersion, currentVersion));
            }
        }
        return dbVersion.getRevision();
    }

    @Override public void updateMaxCleanedRevision(int revision) {
        // No update call follows, so the new value reaches the database only through the session's
        // own handling of the loaded entity.
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResultStrict();
        dbVersion.setMaxRevisionWithoutDeletedEntities(revision);
    }

    @Override public int getMaxCleanedRevision() {
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResultStrict();
        return dbVersion.getMaxRevisionWithoutDeletedEntities();
    }

    @Override public int getGlobalRevision() {
        // This projects REVISION over DBVersion with no restriction, so a null result means the
        // row does not exist yet.
        Integer revision = getRevisionFor(DBVersion.class, null, DBVersion.REVISION.value());
        if (revision == null) {
            throw Exceptions.illegalState(
                    "DBVersion row should be previously initiated in DB via "
                    + "RevisionDao.initDbVersion()");
        }
        return revision;
    }

    @Override public void updateGlobalRevision(int revision) {
        Session s = HibernateSession.get();
        // The where clause makes this an upward-only move. For example, passing 5 when the row
        // holds 7 matches nothing and leaves 7, and that zero-row outcome is only logged at debug
        // level.
        Query q = s.createQuery(
                "update DBVersion set revision = :revisionToFlush where revision < "
                        + ":revisionToFlush");
        q.setInteger("revisionToFlush", revision);
        int entitiesUpdates = q.executeUpdate();
        if (entitiesUpdates != 1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    String.format("DbRevision wasn't updated to %s, updated %s rows instead of one",
                            revision, entitiesUpdates));
            }
        }
    }

    /**
     * Returns the smallest positive revision among rows of entityCls that also match criterion.
     * Rows at revision 0 or below are excluded, and the method returns 0 when no row matches.
     */
    public int getMinRevisionFor(
            @NotNull Class<? extends CachedEntity> entityCls,
            @Nullable Criterion criterion)
    {
        Conjunction conjunction = Restrictions.conjunction();
        conjunction.add(Replicatable.REVISION_PROPERTY.greaterThan(0));
        if (criterion != null) {
            conjunction.add(criterion);
        }
        Integer newRevision = getRevisionFor(
                entityCls,
                conjunction,
                Replicatable.REVISION_PROPERTY.min());
        return (newRevision == null) ? 0 : newRevision;
    }

    @Nullable protected Integer getRevisionFor(
            @NotNull Class<?> entityCls,
            @Nullable Criterion criterion,
            @NotNull Projection projection)
    {

        Criteria criteria = HibernateSession.get().createCriteria(entityCls);
        if (criterion != null) {
            criteria.add(criterion);
        }
        criteria.setProjection(projection);
        // A projected unique result is a single value, or null when no rows match; the cast
        // assumes the projection yields an Integer.
        return (Integer)criteria.uniqueResult();
    }

    @Override
    @UsesDB public int getMaxExportableRevision() {
        // Example: with a global revision of 120 and a minimum uncommitted revision of 118, this
        // gives min(120, 117) = 117, so the result stays below the lowest uncommitted revision.
        return Ordering.natural().min(getGlobalRevision(),
                RestoServiceLocator.get(RevisionManager.class).getMinUncommittedRevision() - 1);
    }
}
