/*
 * Each test gets its own database holding only resto.db entities, created before it and dropped
 * after. Tests drive the RevisionDao and RevisionManager beans of TestDb. They check that
 * DBVersion is created once and then reused, and that updateGlobalRevision never lowers the value.
 * execAndUpdateRevision must raise it only on commit. The exportable revision must stay below the
 * oldest revision that was started but not finished.
 */
package resto.db;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import resto.Version;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;

/** Учёт ревизий базы: строка DBVersion, глобальная ревизия и ревизия, до которой можно выгружать. */
public class RevisionDaoTest {

    private DbEntityManagerPersistenceTest.TestDb db;
    private RevisionDao dao;

    @Before
    public void createDb() throws Exception {
        // A fresh database per test, because the tests set revisions to absolute values.
        db = new DbEntityManagerPersistenceTest.TestDb("resto.db");
        dao = db.getService(RevisionDao.class);
    }

    @After
    public void dropDb() throws Exception {
        db.close();
    }

    private int globalRevision() {
        return HibernateSession.execReadonly(() -> dao.getGlobalRevision());
    }

    @Test
    public void dbVersionRow() {
        db.run(() -> {
            try {
                // Reading before initDbVersion throws IllegalStateException, and its message names
                // initDbVersion.
                globalRevision();
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().contains("initDbVersion"));
            }
            // On an empty table initDbVersion creates the row and returns revision 0.
            assertEquals(0, (int) HibernateSession.exec(() -> dao.initDbVersion()));
            HibernateSession.exec(() -> {
                dao.updateMaxCleanedRevision(7);
                // Writes the row directly to stand for one left by an older server at revision 4.
                HibernateSession.get().createQuery("update DBVersion set serverVersion = 'old', revision = 4").executeUpdate();
            });
            // строка остаётся одна, версия сервера в ней обновляется
            assertEquals(4, (int) HibernateSession.exec(() -> dao.initDbVersion()));
            HibernateSession.execReadonly(() -> {
                DBVersion row = TypedCriteria.forClass(DBVersion.class).uniqueResultStrict();
                assertEquals(Version.getCurrentVersion().getLongDescription(), row.getServerVersion());
                // The cleaned revision set before re-initialisation is kept.
                assertEquals(7, dao.getMaxCleanedRevision());
            });
        });
    }

    @Test
    public void globalRevisionOnlyGrows() {
        db.run(() -> {
            HibernateSession.exec(() -> {
                dao.initDbVersion();
                dao.updateGlobalRevision(10);
                // 8 is below the stored 10 and is ignored.
                dao.updateGlobalRevision(8);
            });
            assertEquals(10, globalRevision());
            // Even an empty body commits one new revision, taking 10 to 11.
            HibernateSession.execAndUpdateRevision(() -> {
            });
            assertEquals(11, globalRevision());
            try {
                // The rollback discards both the raise to 20 and the automatic increment, leaving
                // 11.
                HibernateSession.execAndUpdateRevision(() -> {
                    dao.updateGlobalRevision(20);
                    throw new IllegalArgumentException();
                });
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals(11, globalRevision());
            }
        });
    }

    @Test
    public void exportStopsBeforeUncommittedRevision() {
        db.run(() -> {
            HibernateSession.exec(() -> {
                dao.initDbVersion();
                dao.updateGlobalRevision(5);
            });
            RevisionManager manager = db.getService(RevisionManager.class);
            // startRevision hands out global + 1, here 6, before anything is committed.
            int revision = manager.startRevision();
            assertEquals(6, revision);
            // Export stops at 5 while revision 6 is open.
            assertEquals(5, (int) HibernateSession.execReadonly(() -> dao.getMaxExportableRevision()));
            manager.startRevision();
            // A second revision is started and the global value is set to 7. Export still stops at
            // 5 because 6 remains unfinished.
            HibernateSession.exec(() -> dao.updateGlobalRevision(7));
            assertEquals(5, (int) HibernateSession.execReadonly(() -> dao.getMaxExportableRevision()));
            manager.finishRevision(revision);
            // Finishing 6 lets export reach 6 but no further, since the second started revision is
            // still open.
            assertEquals(6, (int) HibernateSession.execReadonly(() -> dao.getMaxExportableRevision()));
        });
    }
}
