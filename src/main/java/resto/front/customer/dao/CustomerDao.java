/*
 * Reads and writes Customer entities through Hibernate, mostly for replication by revision,
 * lookups by id, phone or external id, and finding deleted customers still tied to open orders.
 * Each customer carries a revision plus a revisionPart, and RevisionHelper packs the pair into one
 * long local revision that callers use as a sync cursor. The batch reader first works out the
 * highest local revision the batch can reach, then selects every row between the caller's cursor
 * and that bound. Most readers and writers take advisory locks through the shared
 * EntityLockManager before or after touching rows. A listener registered in initialize sets the
 * local revision whenever the entity manager reports a customer being created or updated.
 */
package resto.front.customer.dao;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.WithAfterLoad;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryStatus;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.replication.RevisionHelper;
import resto.rpc.UsesDB;
import resto.utils.collect.CollectionsUtil;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.entitylock.EntityLockManagerNull;
import resto.validate.Validator;

public class CustomerDao implements ServerComponent {

    @NotNull
    private final EntityManager entityManager;

    /**
     * Set once in the constructor; every lock call in this class goes through it, whichever
     * manager was chosen.
     */
    private final EntityLockManager entityLockManager;

    public CustomerDao(@NotNull EntityManager entityManager,
                       @NotNull RestoProperties restoProperties,
                       @NotNull EntityLockManager entityLockManager) {
        this.entityManager = entityManager;
        // When customer advisory locking is switched off in RestoProperties, the given manager is
        // replaced by an EntityLockManagerNull labelled "Customer", so the lock calls below need
        // no checks of their own.
        this.entityLockManager = restoProperties.isEntityAdvisoryLockingCustomerEnabled()
                ? entityLockManager
                : new EntityLockManagerNull("Customer");
    }

    @Override
    public void initialize() {
        // Registering here means writes made through the entity manager get a local revision from
        // CustomerRevisionPartListener, alongside the explicit RevisionHelper calls in the save
        // and merge methods.
        entityManager.addListener(Customer.class, new CustomerRevisionPartListener());
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getAllCustomers(int revision) {
        Collection<Customer> result = HibernateUtil.getAllByRevision(Customer.class, revision);
        this.entityLockManager.lockAllEntities(result);
        return result;
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getAllNotDeletedCustomers(int revision) {
        // Only the revision is compared, not revisionPart, so rows sharing the caller's revision
        // with a higher part are left out.
        Collection<Customer> result = TypedCriteria.forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                .add(Customer.DELETED.isEqualTo(false))
                .list();
        this.entityLockManager.lockAllEntities(result);
        return result;
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getAllNotDeletedCustomersInBlackList(int revision) {
        Collection<Customer> result = TypedCriteria.forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                .add(Customer.DELETED.isEqualTo(false))
                .add(Customer.IS_IN_BLACK_LIST.isEqualTo(true))
                .list();
        return result;
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getAllNotDeletedCustomersWithCounteragentInfo(@Nullable String code, @Nullable String accountingReasonCode) {
        // With neither key there is nothing to filter by, so no query runs and an empty list comes
        // back.
        if (code == null && accountingReasonCode == null) return Collections.emptyList();

        TypedCriteria<Customer> criteria = TypedCriteria.forClass(Customer.class)
                .add(Customer.DELETED.isEqualTo(false));
        // The counteragent code takes precedence; when it is given, accountingReasonCode is
        // ignored even if it is also set.
        if (code != null) {
            criteria.add(Customer.COUNTERAGENT_CODE.isEqualTo(code));
        } else {
            criteria.add(Customer.COUNTERAGENT_ACCOUNT_REASON_CODE.isEqualTo(accountingReasonCode));
        }
        return criteria.list();
    }

    @NotNull
    @UsesDB
    public List<Customer> getCustomersBatch(long localRevision, int batchSize) {
        // Splits the packed local revision back into revision and revisionPart so the overload
        // below can compare each column on its own.
        int revision = RevisionHelper.extractRevision(localRevision);
        int revisionPart = RevisionHelper.extractRevisionPart(localRevision);
        return getCustomersBatch(revision, revisionPart, batchSize);
    }

    @NotNull
    @UsesDB
    public List<Customer> getCustomersBatch(int revision, int revisionPart, int batchSize) {
        // Finds the local revision of the last row this batch may return, which serves as the
        // upper bound for the main query.
        final long nextLocalRevision = getNextLocalRevision(revision, revisionPart, batchSize);
        final long curLocalRevision = RevisionHelper.getLocalRevision(revision, revisionPart);
        // Equal cursors mean no row lies past the caller's position, so the main query is skipped.
        if (curLocalRevision == nextLocalRevision) {
            return Collections.emptyList();
        }
        final int maxRevision = RevisionHelper.extractRevision(nextLocalRevision);
        final int maxRevisionPart = RevisionHelper.extractRevisionPart(nextLocalRevision);

        // The first disjunction keeps rows strictly after (revision, revisionPart) in pair order.
        // The second keeps rows at or before (maxRevision, maxRevisionPart). Both orderings make
        // the lowest pairs come first, so setMaxResults cuts off the newest rows.
        final TypedCriteria<Customer> criteria = TypedCriteria.forClass(Customer.class)
                .add(
                        Restrictions.disjunction()
                                .add(Customer.REVISION_PROPERTY.greaterThan(revision))
                                .add(Restrictions.conjunction()
                                        .add(Customer.REVISION_PROPERTY.isEqualTo(revision))
                                        .add(Customer.REVISION_PART_PROPERTY.greaterThan(revisionPart)))
                )
                .add(
                        Restrictions.disjunction()
                                .add(Customer.REVISION_PROPERTY.lessThan(maxRevision))
                                .add(Restrictions.conjunction()
                                        .add(Customer.REVISION_PROPERTY.isEqualTo(maxRevision))
                                        .add(Customer.REVISION_PART_PROPERTY.lessOrEquals(maxRevisionPart)))
                )
                .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION)
                .addOrder(Customer.REVISION_PROPERTY, true)
                .addOrder(Customer.REVISION_PART_PROPERTY, true)
                .setMaxResults(batchSize);

        return criteria.list();
    }

    /**
     * Returns local-revision of last selected row
     */
    private static long getNextLocalRevision(int revision, int revisionPart, int batchSize) {
        final Query queryRevisionsGrater = HibernateSession.get().createQuery(
                "  select c.revision, c.revisionPart           \n" +
                "    from Customer c                           \n" +
                "   where c.revision > :revision               \n" +
                "order by c.revision, c.revisionPart           \n"
        ).setInteger("revision", revision).setMaxResults(batchSize);
        // Each query is capped at batchSize, which is enough because the merged list is cut to
        // batchSize as well.
        List<Object[]> listRevisionsGrater = queryRevisionsGrater.list();

        final Query queryRevisionsEqualPartsGrater = HibernateSession.get().createQuery(
                "  select c.revision, c.revisionPart         \n" +
                "    from Customer c                         \n" +
                "   where c.revision = :revision             \n" +
                "     and c.revisionPart > :revisionPart     \n" +
                "order by c.revision, c.revisionPart         \n"
        ).setInteger("revision", revision).setInteger("revisionPart", revisionPart).setMaxResults(batchSize);
        List<Object[]> listRevisionsEqualPartsGrater = queryRevisionsEqualPartsGrater.list();

        // Equal-revision rows must go first: they all precede any row with a greater revision, so
        // the merged stream stays sorted and its last element is the true bound.
        final List<Object[]> revisions = Stream.concat(
                listRevisionsEqualPartsGrater.stream(),
                listRevisionsGrater.stream())
                .limit(batchSize)
                .collect(Collectors.toList());

        long result = RevisionHelper.getLocalRevision(revision, revisionPart);
        if (!revisions.isEmpty()) {
            final Object[] lastRow = CollectionsUtil.lastOf(revisions);
            // Cast through Number because the projected columns are not typed by the query.
            final int maxRevision = ((Number) lastRow[0]).intValue();
            final int maxRevisionPart = ((Number) lastRow[1]).intValue();
            result = RevisionHelper.getLocalRevision(maxRevision, maxRevisionPart);
        }
        return result;
    }


    @NotNull
    @UsesDB
    public List<Customer> getCustomersWithExactLocalRevision(long localRevision) {
        final int revision = RevisionHelper.extractRevision(localRevision);
        final int revisionPart = RevisionHelper.extractRevisionPart(localRevision);
        return getCustomersWithExactLocalRevision(revision, revisionPart);
    }

    @NotNull
    @UsesDB
    public List<Customer> getCustomersWithExactLocalRevision(int revision, int revisionPart) {
        // Both columns are fixed by equality, so the ordering clauses do not change the result
        // order.
        final TypedCriteria<Customer> criteria = TypedCriteria.forClass(Customer.class)
                .add(Customer.REVISION_PROPERTY.isEqualTo(revision))
                .add(Customer.REVISION_PART_PROPERTY.isEqualTo(revisionPart))
                .addOrder(Customer.REVISION_PROPERTY, true)
                .addOrder(Customer.REVISION_PART_PROPERTY, true);
        return criteria.list();
    }

    @Nullable
    @UsesDB
    public Customer getCustomerByIdNullable(@NotNull Guid customerId) {
        // The lock is taken before loading the row, for both found and missing ids.
        entityLockManager.lock(Customer.class, customerId);
        return HibernateUtil.getById(Customer.class, customerId);
    }

    @NotNull
    @UsesDB
    public Customer getCustomerById(@NotNull Guid customerId) {
        entityLockManager.lock(Customer.class, customerId);
        Customer customer = HibernateUtil.getById(Customer.class, customerId);
        if (customer == null) {
            throw RestoException.format("Cannot find customer with id %s", customerId);
        }
        return customer;
    }

    @UsesDB(write = true)
    public void saveOrUpdateCustomer(@NotNull Customer customer) {
        entityLockManager.lockEntity(customer);
        // Loads the stored copy so RevisionHelper can compare it with the incoming one; when
        // isShouldUpdate says no, nothing is validated or written.
        Customer existingCustomer = HibernateUtil.getById(Customer.class, customer.getId());
        if (RevisionHelper.isShouldUpdate(existingCustomer, customer)) {
            // The revision is assigned before validation and saving, so the stored row carries the
            // new local revision.
            RevisionHelper.updateLocalRevision(customer);

            Validator.validate(customer);

            HibernateSession.get().saveOrUpdate(customer);
        }
    }

    @UsesDB(write = true)
    public void mergeCustomer(@NotNull Customer customer) {
        // Unlike saveOrUpdateCustomer, this locks by class and id and then merges, so the passed
        // instance is copied onto the session's copy rather than attached itself.
        entityLockManager.lock(Customer.class, customer.getId());
        Customer existingCustomer = HibernateUtil.getById(Customer.class, customer.getId());

        if (RevisionHelper.isShouldUpdate(existingCustomer, customer)) {
            RevisionHelper.updateLocalRevision(customer);

            Validator.validate(customer);

            HibernateSession.get().merge(customer);
        }
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getCustomersByPhone(@NotNull String phone,
                                                    boolean filterDeletedCustomers,
                                                    @Nullable Integer maxResults) {
        final StringBuilder queryString = new StringBuilder(
                "SELECT c " +
                " FROM Customer c " +
                "              JOIN c.phones ph " +
                "            WHERE ph.phoneNumber = :phone");
        // The deleted clause and its parameter binding below are both keyed on
        // filterDeletedCustomers; a binding without its clause, or a clause without its binding,
        // would leave the query and its parameters out of step.
        if (filterDeletedCustomers) {
            queryString.append(" AND c.deleted = :deleted");
        }
        // Sorting by revision descending is added only when results are capped, so the cap keeps
        // the most recently revised customers.
        if (maxResults != null) queryString.append(" ORDER BY c.revision DESC");

        Query query = HibernateSession.get().createQuery(queryString.toString());
        query.setString("phone", phone);
        if (maxResults != null) query.setMaxResults(maxResults);
        if (filterDeletedCustomers) query.setBoolean("deleted", false);

        Collection<Customer> result = query.list();
        // Rows from HQL are passed through WithAfterLoad before locking and return.
        WithAfterLoad.afterLoad(result);
        this.entityLockManager.lockAllEntities(result);
        return result;
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getCustomersByPhones(@NotNull Collection<String> phones,
                                                     boolean filterDeletedCustomers,
                                                     @Nullable Integer maxResults) {

        // An empty collection cannot fill the IN list, so the call fails at once with a
        // RestoException.
        if (phones.isEmpty()) throw RestoException.format("phones is empty");

        // DISTINCT is needed here because a customer with several matching numbers would otherwise
        // appear once per joined phone row.
        final StringBuilder queryString = new StringBuilder(
                "SELECT DISTINCT c " +
                "                   FROM Customer c " +
                "                   JOIN c.phones ph " +
                "                 WHERE ph.phoneNumber IN (:phones)"
        );
        if (filterDeletedCustomers) {
            queryString.append(" AND c.deleted = :deleted");
        }
        if (maxResults != null) queryString.append(" ORDER BY c.revision DESC");
        Query query = HibernateSession.get().createQuery(queryString.toString());
        query.setParameterList("phones", phones);
        if (maxResults != null) query.setMaxResults(maxResults);
        if (filterDeletedCustomers) query.setBoolean("deleted", false);

        Collection<Customer> result = query.list();
        WithAfterLoad.afterLoad(result);
        this.entityLockManager.lockAllEntities(result);
        return result;
    }


    @Nullable
    @UsesDB
    public Customer getCustomerByIikoNetId(@NotNull Guid customerIikoNetId) {
        // uniqueResult expects at most one match; the result may be null when no customer has this
        // id.
        final Customer customer = TypedCriteria.forClass(Customer.class)
                .add(Customer.IIKO_BIZ_ID.isEqualTo(customerIikoNetId))
                .uniqueResult();
        this.entityLockManager.lockEntity(customer);
        return customer;
    }

    @NotNull
    @UsesDB
    public Collection<Customer> getAllCustomersByIikoNetId(@NotNull Guid customerIikoNetId) {
        final Collection<Customer> result = TypedCriteria.forClass(Customer.class)
                .add(Customer.IIKO_BIZ_ID.isEqualTo(customerIikoNetId))
                .list();
        this.entityLockManager.lockAllEntities(result);
        return result;
    }


    /**
     * Возвращает покупателей по списку идентификаторов
     *
     * @param customersIds - список идентификаторов покупателей
     * @return список покупателей
     */
    @NotNull
    @UsesDB
    public List<Customer> getCustomersByIds(@NotNull List<Guid> customersIds) {
        // PropertyUtil.split1 hands the ids to the lambda as PropertyValues parts, and each part
        // runs one IN query on Customer.ID.
        return PropertyUtil.split1(
                customersIds,
                (PropertyValues part) -> TypedCriteria.forClass(Customer.class)
                        .add(Customer.ID.isIn(part))
                        .list()
        );
    }

    /**
     * Сбрасывает привязки покупателей к iikoNet и увеличивает их ревизию
     */
    @UsesDB(write = true)
    public void resetBindings() {
        // One bulk statement clears the binding on every customer row and moves each to the next
        // database revision, so replication readers comparing revision will pick them all up;
        // revisionPart is not touched here and no customer locks are taken.
        HibernateSession.get().createQuery(
                "update Customer set iikoBizInfo_iikoNetId = null, " +
                "   revision = (select revision+1 from DBVersion)"
        ).executeUpdate();
    }

    /**
     * Возвращает покупателей, помеченных на удаление, используемых в активных заказах доставки и резервирования
     */
    @NotNull
    @UsesDB
    public Collection<Customer> getDeletedCustomersForActiveOrders(int revision) {
        // A set is used because the same customer can be reached through both a delivery and a
        // reserve.
        final Set<Customer> result = Sets.newHashSet();

        // Deliveries count as active unless cancelled or closed; only their customers that are
        // deleted and newer than the given revision are projected.
        final Criteria deliveriesCriteria = HibernateSession.get().createCriteria(Delivery.class)
                .add(Delivery.STATUS.isNotIn(DeliveryStatus.CANCELLED, DeliveryStatus.CLOSED))
                .createAlias(Delivery.CUSTOMER.getName(), "customer")
                .add(Restrictions.eq("customer.deleted", true))
                .add(Restrictions.gt("customer.revision", revision));
        result.addAll(ProjectionBuilder.list(deliveriesCriteria, Delivery.CUSTOMER.typedDistinctValue()));

        // Reserves count as active unless closed.
        final Criteria reservesCriteria = HibernateSession.get().createCriteria(Reserve.class)
                .add(Reserve.STATUS.isNotEqualTo(ReserveStatus.CLOSED))
                .createAlias(Reserve.CUSTOMER.getName(), "customer")
                .add(Restrictions.eq("customer.deleted", true))
                .add(Restrictions.gt("customer.revision", revision));
        result.addAll(ProjectionBuilder.list(reservesCriteria, Reserve.CUSTOMER.typedDistinctValue()));

        WithAfterLoad.afterLoad(result);
        return result;
    }

    /**
     * Both created and updating events call RevisionHelper.updateLocalRevision, so any customer
     * passing through the entity manager gets a fresh local revision.
     */
    private static class CustomerRevisionPartListener extends AbstractObjectEventListener<Customer> {

        @Override
        public void onCreated(Customer customer) {
            RevisionHelper.updateLocalRevision(customer);
        }

        @Override
        public void onUpdating(Customer customer) {
            RevisionHelper.updateLocalRevision(customer);
        }
    }
}
