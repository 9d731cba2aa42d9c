/*
 * TestDb creates a new PostgreSQL database on the local server and builds Hibernate mappings for
 * the entity classes of the given packages. It applies the generated schema and acts as the
 * ServiceLocator for code run through run(). Here one database serves the whole class. createDb
 * adds a DbEntityManager and creates the DBVersion row. The tests then check the generated schema,
 * that each save, update and delete raises the global revision by one, and that a failed
 * transaction writes no row and no revision. close drops the database.
 */
package resto.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.QueryRewriter;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionDaoImpl;
import resto.db.revisions.RevisionManager;
import resto.front.address.Street;
import resto.server.RuntimeContext;

/** Схема Hibernate всех сущностей сервера, запись сущностей через DbEntityManager и учёт ревизий базы при фиксации. */
public class DbEntityManagerPersistenceTest {

    /**
     * Отдельная база PostgreSQL со схемой сущностей заданных пакетов и локатор с бинами слоя хранения.
     */
    static final class TestDb implements ServiceLocator, AutoCloseable {
        /**
         * Both the test database and the admin connection use this server, connecting as user
         * postgres.
         */
        private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
        /**
         * The random suffix has no hyphens so the name works as an unquoted identifier, and
         * separate instances never share a database.
         */
        final String name = "resto_test_db_" + UUID.randomUUID().toString().replace("-", "");
        final Map<Class<?>, Object> beans = new HashMap<>();
        final HibernateConfiguration hibernate;

        /**
         * Order matters. Properties and registry go into beans first. HibernateConfiguration is
         * then built inside runWithLocator, so lookups it makes resolve to these beans. The
         * revision beans are registered before the schema script runs.
         */
        TestDb(String... packages) throws Exception {
            admin("CREATE DATABASE " + name);
            RuntimeContext.setRuntimeContextIfNotSet(RuntimeContext.createConsoleContext(true));
            RestoProperties properties = new RestoProperties(new RestoEnvironment());
            properties.setPropertyOnline("db-vendor", "POSTGRES");
            properties.setPropertyOnline("db-user-connection-url", SERVER + name + "?user=postgres");
            beans.put(RestoProperties.class, properties);
            // LinkedHashSet merges the classes of every package, dropping duplicates and keeping
            // order.
            Set<Class<?>> classes = new LinkedHashSet<>();
            for (String p : packages) {
                classes.addAll(new ClassesRegistry(p).getClasses());
            }
            // The subclass reports the merged set; packages[0] only feeds the constructor. Calling
            // with no packages throws ArrayIndexOutOfBoundsException here.
            ClassesRegistry registry = new ClassesRegistry(packages[0]) {
                @Override
                public Set<Class<?>> getClasses() {
                    return classes;
                }
            };
            beans.put(ClassesRegistry.class, registry);
            RestoServiceLocator.runWithLocator(this, () -> beans.put(HibernateConfiguration.class,
                    new HibernateConfiguration(registry, new QueryRewriter())));
            hibernate = getService(HibernateConfiguration.class);
            beans.put(RevisionDao.class, new RevisionDaoImpl());
            beans.put(RevisionManager.class, new RevisionManager());
            // Run against the empty database, the update script creates every table and index of
            // the mapped classes.
            run(() -> HibernateSession.exec(() -> {
                Connection connection = HibernateSession.getJDBCConnection();
                hibernate.generateUpdateScript(connection, null).forEach(ddl -> DBUtil.execute(connection, ddl.getDdl()));
            }));
        }

        private void admin(String sql) throws Exception {
            try (Connection connection = DriverManager.getConnection(SERVER + "postgres?user=postgres")) {
                connection.createStatement().execute(sql);
            }
        }

        void run(Runnable action) {
            RestoServiceLocator.runWithLocator(this, action);
        }

        @Override
        public <T> T getService(Class<T> type) {
            Object bean = beans.get(type);
            // A missing bean fails with its type name, while tryGetService returns null for it.
            if (bean == null) {
                throw new IllegalStateException("No bean " + type.getName());
            }
            return type.cast(bean);
        }

        @Override
        public <T> T getService(Class<T> type, String name) {
            // The name is ignored because beans holds one entry per type.
            return getService(type);
        }

        @Override
        public <T> T tryGetService(Class<T> type) {
            return type.cast(beans.get(type));
        }

        @Override
        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void close() throws Exception {
            hibernate.getSessionFactory().close();
            // The session factory is closed first; WITH (FORCE) then drops the database even if
            // connections remain.
            admin("DROP DATABASE " + name + " WITH (FORCE)");
        }
    }

    private static TestDb db;
    private static DbEntityManager em;

    @BeforeClass
    public static void createDb() throws Exception {
        // The package "resto" covers all server entities, Street among them.
        db = new TestDb("resto");
        em = new DbEntityManager();
        db.beans.put(EntityManager.class, em);
        // The DBVersion row must exist before revisions are read; RevisionDaoTest shows
        // getGlobalRevision throws until initDbVersion has run.
        db.run(() -> HibernateSession.exec(() -> db.getService(RevisionDao.class).initDbVersion()));
    }

    @AfterClass
    public static void dropDb() throws Exception {
        db.close();
    }

    private static int globalRevision() {
        return HibernateSession.execReadonly(() -> db.getService(RevisionDao.class).getGlobalRevision());
    }

    private static Street load(Guid id) {
        // Reads in its own read-only transaction, so each call returns a new instance loaded from
        // the database.
        return em.callTransacted(() -> em.get(Street.class, id), true);
    }

    @Test
    public void schemaFromMappings() {
        db.run(() -> HibernateSession.exec(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            assertTrue(DBUtil.isPostgreSQL(connection));
            assertTrue(DBUtil.tableExists(connection, "DBVersion"));
            assertTrue(DBUtil.columnsExist(connection, "Street", new String[]{"name", "city", "revisionPart", "timestampId"}));
            // The mappings must produce an index over revision, revisionPart and id for Street.
            assertEquals(1, DBUtil.executeQuery(connection, "SELECT 1 FROM pg_indexes WHERE indexname = 'street_revision_revisionpart_id'").size());
            // схема уже совпадает с отображениями: повторное обновление ничего не меняет
            assertEquals(0, db.hibernate.generateUpdateScript(connection, null).size());
        }));
    }

    @Test
    public void saveUpdateDeleteBumpRevisions() {
        db.run(() -> {
            // Revisions are checked relative to start because other tests share this database and
            // may have raised it.
            int start = globalRevision();
            Street street = new Street("Ленина", null, "kladr-1");
            street.save();
            // Each committed change takes the next global revision and stamps it on the entity.
            // From start 0, save gives 1, update gives 2 and delete gives 3.
            assertEquals(start + 1, street.getRevision());
            assertEquals(start + 1, globalRevision());

            Street loaded = load(street.getId());
            assertNotSame(street, loaded);
            assertEquals("kladr-1", loaded.getExternalId());
            assertEquals(start + 1, loaded.getRevision());

            em.runTransacted(() -> {
                // updating() is called before the setter and update() after it, inside one
                // transaction.
                loaded.updating();
                loaded.setName("Мира");
                loaded.update();
            });
            assertEquals("Мира", load(street.getId()).getName());
            assertEquals(start + 2, load(street.getId()).getRevision());

            // Delete acts on an instance fetched inside the transaction, not on the copy loaded
            // earlier.
            em.runTransacted(() -> em.get(Street.class, street.getId()).delete());
            assertNull(load(street.getId()));
            assertEquals(start + 3, globalRevision());
        });
    }

    @Test
    public void failedTransactionWritesNothing() {
        db.run(() -> {
            int start = globalRevision();
            Street street = new Street("Садовая", null, null);
            try {
                em.runTransacted(() -> {
                    street.save();
                    // Throwing after save rolls the transaction back. runTransacted lets the same
                    // RestoException out, so its message can be checked.
                    throw RestoException.format("отказ");
                });
                fail();
            } catch (RestoException e) {
                assertEquals("отказ", e.getMessage());
            }
            assertNull(load(street.getId()));
            // A rolled-back transaction uses up no revision.
            assertEquals(start, globalRevision());
        });
    }
}
