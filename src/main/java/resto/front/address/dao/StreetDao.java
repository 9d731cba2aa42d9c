/*
 * Serves street data from the database through Hibernate criteria, raw SQL and the shared
 * EntityManager, and tracks each street's revision together with a revisionPart. initialize must
 * run first: it registers a listener that refreshes a street's local revision whenever the
 * EntityManager creates or updates it. Writes go through saveOrUpdateStreet or mergeStreet, which
 * compare the incoming street with the stored row before touching it. Readers can page through
 * changes in batches keyed by revision and revisionPart, fetch by id, name, city or externalId, or
 * count a street's addresses.
 */
package resto.front.address.dao;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.address.City;
import resto.front.address.Street;
import resto.replication.RevisionHelper;
import resto.rpc.UsesDB;
import resto.validate.Validator;

public class StreetDao implements ServerComponent {

    @NotNull
    private final EntityManager entityManager;

    public StreetDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void initialize() {
        // Without this registration, streets created or updated through the EntityManager would
        // keep their old revisionPart, and batch readers keyed on it could skip them.
        entityManager.addListener(Street.class, new StreetRevisionPartListener());
    }

    private static class StreetRevisionPartListener extends AbstractObjectEventListener<Street> {

        @Override
        public void onCreated(Street street) {
            RevisionHelper.updateLocalRevision(street);
        }

        @Override
        public void onUpdating(Street street) {
            RevisionHelper.updateLocalRevision(street);
        }
    }

    /**
     * Получить список всех улиц, которые имеют ревизию большую, чем переданная в параметрах
     */
    @UsesDB
    @NotNull
    public Collection<Street> getAllStreets(int revision) {
        // Revision-only filter; revisionPart is ignored here, unlike the batch methods below.
        Collection<Street> result = HibernateUtil.getAllByRevision(Street.class, revision);
        assert result != null;
        return result;
    }

    /*
       Нужен для получения улиц в пакетном режиме, упорядоченных по локальной ревизии.
     */
    @UsesDB
    @NotNull
    public List<Street> getStreetsBatch(long localRevision, int batchSize) {
        // The long local revision is split into its revision and revisionPart halves, and the int
        // overload does the query.
        final int revision = RevisionHelper.extractRevision(localRevision);
        final int revisionPart = RevisionHelper.extractRevisionPart(localRevision);
        final List<Street> result = getStreetsBatch(revision, revisionPart, batchSize);
        assert result != null;
        return result;
    }

    @UsesDB
    @NotNull
    public List<Street> getStreetsBatch(int revision, int revisionPart, int batchSize) {
        // Keyset paging: a row qualifies if its revision is greater, or the revision is equal and
        // its revisionPart is greater. For cursor (5, 3), rows (5, 4) and (6, 0) qualify but (5,
        // 3) does not, so a caller can pass the last row it received to get the next page without
        // repeats. The ascending order on both columns is what makes that cursor valid, and
        // setMaxResults caps the page at batchSize.
        final TypedCriteria<Street> criteria = TypedCriteria.forClass(Street.class)
                .add(
                        Restrictions.disjunction()
                                .add(Street.REVISION_PROPERTY.greaterThan(revision))
                                .add(
                                        Restrictions.conjunction()
                                                .add(Street.REVISION_PROPERTY.isEqualTo(revision))
                                                .add(Street.REVISION_PART_PROPERTY.greaterThan(revisionPart))
                                )
                )
                .addOrder(Street.REVISION_PROPERTY, true)
                .addOrder(Street.REVISION_PART_PROPERTY, true)
                .setMaxResults(batchSize);
        final List<Street> result = criteria.list();
        assert result != null;
        return result;
    }

    /**
     * Получить улицы с точно заданной локальной ревизией.
     */
    @UsesDB
    @NotNull
    public List<Street> getStreetsWithExactLocalRevision(long localRevision) {
        final int revision = RevisionHelper.extractRevision(localRevision);
        final int revisionPart = RevisionHelper.extractRevisionPart(localRevision);
        final List<Street> result = getStreetsWithExactLocalRevision(revision, revisionPart);
        assert result != null;
        return result;
    }

    /**
     * Получить улицы с нужными значениями revision и revisionPart
     */
    @UsesDB
    @NotNull
    public List<Street> getStreetsWithExactLocalRevision(int revision, int revisionPart) {
        // Exact match on both parts, so every returned row shares one local revision and the
        // ordering does not change the result.
        final TypedCriteria<Street> criteria = TypedCriteria.forClass(Street.class)
                .add(Street.REVISION_PROPERTY.isEqualTo(revision))
                .add(Street.REVISION_PART_PROPERTY.isEqualTo(revisionPart))
                .addOrder(Street.REVISION_PROPERTY, true)
                .addOrder(Street.REVISION_PART_PROPERTY, true);
        final List<Street> result = criteria.list();
        assert result != null;
        return result;
    }

    @UsesDB
    public Street getStreetByIdNullable(@NotNull Guid id) {
        // Returns null for an unknown id, where getStreetById throws instead.
        return HibernateUtil.getById(Street.class, id);
    }

    /**
     * Получить улицу по id или выбросить исключение, если таковой не существует
     */
    @UsesDB
    @NotNull
    public Street getStreetById(@NotNull Guid id) {
        Street street = HibernateUtil.getById(Street.class, id);
        if (street == null) {
            // Fails loudly so callers marked @NotNull never receive null.
            throw RestoException.format("couldn't find street with id %s", id);
        }
        assert street != null;
        return street;
    }

    /**
     * "пустая" улица, используется когда улица не задана или не смогли определить.
     */
    @UsesDB
    @NotNull
    public Street getEmptyStreet() {
        // Depends on the predefined empty-street row being present; if it is missing,
        // getStreetById throws RestoException.
        Street street = getStreetById(PredefinedGuids.EMPTY_STREET_ID.getId());
        assert street != null;
        return street;
    }

    /**
     * Сохранить или обновить улицу.
     */
    @UsesDB(write = true)
    public void saveOrUpdateStreet(@NotNull Street street) {
        // The stored copy, possibly null for a new street, is handed to RevisionHelper to decide
        // whether the incoming version should replace it; if not, nothing is written.
        Street dbStreet = HibernateUtil.getById(Street.class, street.getId());
        if (RevisionHelper.isShouldUpdate(dbStreet, street)) {
            // The revision is bumped before validation and saving, so the persisted row carries
            // the new local revision.
            RevisionHelper.updateLocalRevision(street);
            Validator.validate(street);
            HibernateSession.get().saveOrUpdate(street);
        }
    }

    /**
     * Обновить данные улицы
     *
     * @param street - обновленная версия улицы
     */
    @UsesDB(write = true)
    public void mergeStreet(@NotNull Street street) {
        final Street dbStreet = HibernateUtil.getById(Street.class, street.getId());
        if (RevisionHelper.isShouldUpdate(dbStreet, street)) {
            RevisionHelper.updateLocalRevision(street);
            Validator.validate(street);
            // Same flow as saveOrUpdateStreet, but merge copies the state onto the session's
            // persistent instance instead of attaching the passed object, which avoids conflicts
            // when another instance with the same id is already in the session.
            HibernateSession.get().merge(street);
        }
    }

    /**
     * Получить улицу по названию и ID города
     */
    @UsesDB
    @Nullable
    public Street getByName(@NotNull String name, @NotNull City city) {
        final Collection<Street> allStreet = TypedCriteria.forClass(Street.class)
                .add(Street.NAME.isEqualTo(name))
                .list();
        // Of the rows that match by name, returns the first one whose city id equals the given
        // city's id; returns null if none does.
        for (Street street : allStreet) {
            if (StringUtils.equalsIgnoreCase(street.getName(), name) && city.getId().equals(street.getCity().getId())) {
                return street;
            }
        }
        return null;
    }

    /**
     * Получить все улицы по названию и городу.
     */
    @UsesDB
    @NotNull
    public Collection<Street> getAllStreetByName(@NotNull String name, @NotNull City city) {
        final List<Street> viewStreets = TypedCriteria.forClass(Street.class)
                .add(Street.NAME.isEqualTo(name))
                .add(Street.CITY.isEqualTo(city))
                .list();
        assert viewStreets != null;
        return viewStreets;
    }

    /**
     * Получить все не удаленные улицы по городу.
     */
    @UsesDB
    @NotNull
    public Collection<Street> getNotDeletedStreetsByCity(@NotNull City city) {
        final List<Street> viewStreets = TypedCriteria.forClass(Street.class)
                .add(Street.DELETED.isEqualTo(false))
                .add(Street.CITY.isEqualTo(city))
                .list();
        assert viewStreets != null;
        return viewStreets;
    }

    /**
     * Получить количество адресов, привязанных к улице.
     */
    @UsesDB
    public int getCountAddressesByStreet(@NotNull Street street) {
        // Counts rows in CustomersAddresses whose street column holds this street's id. The
        // driver's numeric type for COUNT(*) can vary, so the result is read through Number.
        return ((Number) new QueryBuilder(
                "SELECT COUNT(*)                        \n" +
                        "  FROM CustomersAddresses              \n" +
                        " WHERE addresses_element_street_id = ? \n",
                street.getId()).uniqueResultStrict(HibernateSession.getJDBCConnection())).intValue();
    }

    /**
     * Найти в БД улицу по externalId.
     *
     * @return Street или <code>null</code>, если такой не найден.
     */
    @UsesDB
    @Nullable
    public Street getStreetByExternalId(@NotNull String externalId) {
        // Returns null when no street has this externalId.
        return TypedCriteria.forClass(Street.class)
                .add(Street.EXTERNAL_ID.isEqualTo(externalId))
                .uniqueResult();
    }
}
