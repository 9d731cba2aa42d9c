/*
 * Fills a database of resto.front.address entities with five streets, each named after its
 * revision and revision part. It checks StreetDao selection by local revision, TypedCriteria IN
 * and NOT IN, and a lazyList walk over many rows. One database serves the whole class.
 * lazyListReadsEveryPage adds 1500 streets at revision 0, which the other tests filter out by
 * revision or by name.
 */
package resto.db;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.replication.RevisionHelper;

/** Запросы TypedCriteria/Property к базе: постраничная выборка улиц по ревизии, IN, ленивый обход. */
public class TypedCriteriaQueryTest {

    private static DbEntityManagerPersistenceTest.TestDb db;
    /**
     * The DAO is created once; its queries run inside db.run, which supplies the locator.
     */
    private static final StreetDao DAO = new StreetDao(new DbEntityManager());

    @BeforeClass
    public static void createDb() throws Exception {
        db = new DbEntityManagerPersistenceTest.TestDb("resto.front.address");
        // (ревизия, часть ревизии) - имя улицы
        db.run(() -> HibernateSession.exec(() -> {
            // Rows go in out of order. Sorted by revision, then part, they run 4.9, 5.3, 5.4, 5.9,
            // 6.0.
            for (int[] revision : new int[][]{{5, 9}, {4, 9}, {6, 0}, {5, 3}, {5, 4}}) {
                Street street = new Street(revision[0] + "." + revision[1], null, null);
                street.setRevision(revision[0]);
                street.setRevisionPart(revision[1]);
                // Saving through the session keeps the revision and part set above; Street.save
                // would stamp a new global revision instead.
                HibernateSession.get().save(street);
            }
        }));
    }

    @AfterClass
    public static void dropDb() throws Exception {
        db.close();
    }

    private static List<String> names(List<Street> streets) {
        return streets.stream().map(Street::getName).collect(Collectors.toList());
    }

    @Test
    public void streetBatchesAfterLocalRevision() {
        db.run(() -> HibernateSession.execReadonly(() -> {
            // The local revision (5, 3) is exclusive. Results start after 5.3 and are ordered by
            // revision, then part.
            assertEquals(Arrays.asList("5.4", "5.9", "6.0"), names(DAO.getStreetsBatch(RevisionHelper.getLocalRevision(5, 3), 10)));
            // The same start is passed as revision and part separately, with a limit of 2 rows.
            assertEquals(Arrays.asList("5.4", "5.9"), names(DAO.getStreetsBatch(5, 3, 2)));
            // Matches the exact local revision only.
            assertEquals(Collections.singletonList("5.3"), names(DAO.getStreetsWithExactLocalRevision(RevisionHelper.getLocalRevision(5, 3))));
            // Only streets with a revision above 5 are returned, so just 6.0.
            assertEquals(Collections.singletonList("6.0"), names(new ArrayList<>(DAO.getAllStreets(5))));
        }));
    }

    @Test
    public void inAndNotIn() {
        db.run(() -> HibernateSession.execReadonly(() -> {
            assertEquals(new HashSet<>(Arrays.asList("4.9", "6.0")),
                    new HashSet<>(names(TypedCriteria.forClass(Street.class).add(Street.NAME.isIn("4.9", "6.0", "7.7")).list())));
            // An empty IN list matches nothing, and an empty NOT IN list matches everything. Here
            // the empty NOT IN returns the five streets above revision 0.
            assertTrue(TypedCriteria.forClass(Street.class).add(Street.NAME.isIn(Collections.emptyList())).list().isEmpty());
            assertEquals(5, TypedCriteria.forClass(Street.class).add(Street.NAME.isNotIn(Collections.emptyList()))
                    .add(Street.REVISION_PROPERTY.greaterThan(0)).list().size());
        }));
    }

    @Test
    public void lazyListReadsEveryPage() {
        db.run(() -> {
            HibernateSession.exec(() -> {
                // 1500 streets at revision 0, all saved in one transaction.
                for (int i = 0; i < 1500; i++) {
                    HibernateSession.get().save(new Street("lazy" + i, null, null));
                }
            });
            HibernateSession.execReadonly(() -> {
                Set<Guid> ids = new HashSet<>();
                Iterator<Street> it = TypedCriteria.forClass(Street.class).add(Street.REVISION_PROPERTY.isEqualTo(0))
                        .addOrder(new Property<Guid>("id"), true).lazyList();
                it.forEachRemaining(street -> assertTrue(ids.add(street.getId())));
                assertEquals(1500, ids.size());
            });
        });
    }
}
