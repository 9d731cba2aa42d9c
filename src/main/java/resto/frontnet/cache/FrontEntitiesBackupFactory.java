/*
 * Builds FrontEntitiesBackup snapshots for a group from four DAOs. Both build methods send the
 * group's active reserves and deliveries, minus the ids the request excludes; they differ in how
 * they choose streets and customers. createBackup loads everything newer than a known integer
 * revision. For front and delivery clients it drops deleted customers, except those tied to active
 * orders. createBackupByLocalRevision instead pages streets and customers by local revision, in
 * batches sized from RestoProperties, and records the local revision reached for each.
 */
package resto.frontnet.cache;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.Reserve;
import resto.front.reserve.dao.ReservesDao;
import resto.replication.RevisionHelper;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

class FrontEntitiesBackupFactory {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ReservesDao reservesDao;
    @NotNull
    private final DeliveryDao deliveryDao;
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CustomerDao customerDao;

    FrontEntitiesBackupFactory(@NotNull ReservesDao reservesDao,
                               @NotNull DeliveryDao deliveryDao,
                               @NotNull StreetDao streetDao,
                               @NotNull CustomerDao customerDao) {
        this.reservesDao = reservesDao;
        this.deliveryDao = deliveryDao;
        this.streetDao = streetDao;
        this.customerDao = customerDao;
    }

    /**
     * Создает бекап АНМ (оперативные сущности).
     *
     * @param backupRequest запрос на создание бекапа
     * @return бекап АНМ
     */
    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackup(@NotNull FrontEntitiesBackupRequest backupRequest ) {
        Group group = backupRequest.getGroup();
        final Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        final Collection<Reserve> resultReserves = filterByExcluded(backupRequest.getExcludedReserves(), activeReserves);
        final Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        final Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);
        final Collection<Street> streets;
        // A null known revision yields no streets at all, not the full list.
        if (backupRequest.getStreetsKnownRevision() != null) {
            streets = streetDao.getAllStreets(backupRequest.getStreetsKnownRevision());
        } else {
            streets = Collections.emptyList();
        }
        final Integer customersRevision = backupRequest.getCustomersKnownRevision();
        final String clientType = ServiceMethodCaller.getLocalClientType();
        // Only front and delivery client types get the reduced customer set; every other client
        // type receives all customers from getAllCustomers.
        final boolean excludeDeleted = ClientTypes.isFront(clientType) || ClientTypes.isDelivery(clientType);
        // A HashSet, so a customer returned by both the not-deleted query and the
        // deleted-for-active-orders query is kept once, as judged by Customer's equals and
        // hashCode.
        final Collection<Customer> customers = Sets.newHashSet();
        // As with streets, a null known revision leaves the customer set empty.
        if (customersRevision != null) {
            if (excludeDeleted) {
                final Collection<Customer> notDeleted = customerDao.getAllNotDeletedCustomers(customersRevision);
                final Collection<Customer> deleted = customerDao.getDeletedCustomersForActiveOrders(customersRevision);
                customers.addAll(notDeleted);
                customers.addAll(deleted);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "Sending only %d not deleted customers, %d deleted for active orders to client '%s'",
                            notDeleted.size(),
                            deleted.size(),
                            clientType
                    ));
                }
            } else {
                customers.addAll(customerDao.getAllCustomers(customersRevision));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "Sending all customers to client '%s', %d total",
                            clientType,
                            customers.size()
                    ));
                }
            }
        }
        return new FrontEntitiesBackup(resultReserves, resultDeliveries, streets, customers);
    }

    /**
     * Создает бекап АНМ по заданной локальной ревизии.
     *
     * @param backupRequest запрос на создание бекапа
     * @return бекап АНМ
     */
    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackupByLocalRevision(@NotNull FrontEntitiesBackupRequest backupRequest) {
        Group group = backupRequest.getGroup();
        Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        Collection<Reserve> resultReserves = filterByExcluded(backupRequest.getExcludedReserves(), activeReserves);
        Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // The same batch size limits both streets and customers in one call, so a single backup
        // can carry up to batchSize of each.
        final int batchSize = restoProperties.getCommonEntitiesUpdateBatchSize();

        final Collection<Street> streets;
        Long streetsLatestRevision;
        {
            // Starts empty with the latest revision equal to the requested one, so a null request
            // revision sends no streets and reports null back.
            Collection<Street> tmp = Collections.emptyList();
            final Long streetsRevision = backupRequest.getStreetsKnownLocalRevision();
            streetsLatestRevision = streetsRevision;
            if (streetsRevision != null) {
                // "+ 1" because needs to know, that revision part
                // of last street is greater than batchSize.
                List<Street> streetsBatch = streetDao.getStreetsBatch(streetsRevision, batchSize + 1);
                // The cropped list can be shorter than batchSize, and even empty while the fetched
                // batch is not; the next branch handles the empty case.
                tmp = RevisionHelper.cropBatchByRevisionPart(streetsBatch, batchSize);
                // When cropping removes everything, the first fetched street supplies the local
                // revision, and every street of exactly that revision is loaded. This reply may
                // therefore exceed batchSize, which the warning records.
                if (!streetsBatch.isEmpty() && tmp.isEmpty()) {
                    // if batch is crop to empty we forced to load all items of revision rev.partN
                    long nextLocalRevision = RevisionHelper.getLocalRevision(streetsBatch.get(0));
                    tmp = streetDao.getStreetsWithExactLocalRevision(nextLocalRevision);
                    // Revision and revision part are split out of the combined local revision only
                    // to fill in the warning text.
                    int rev = RevisionHelper.extractRevision(nextLocalRevision);
                    int revPart = RevisionHelper.extractRevisionPart(nextLocalRevision);
                    LOG.warn.format(
                            "Streets localRevision has exceeded batch size," +
                            " revision %s revisionPart %s size %s, batch size %s",
                            rev, revPart, tmp.size(), batchSize
                    );
                }
                // Computed from the streets actually sent, after cropping or the exact-revision
                // reload, so the reported revision matches this backup's contents; the known
                // revision is passed in as the second argument.
                streetsLatestRevision = RevisionHelper.getLastLocalRevision(tmp, streetsRevision);
                LOG.info(String.format(
                        "Streets localRevision %s -> %s, count %s",
                        streetsRevision,
                        streetsLatestRevision,
                        tmp.size()
                ));
            }
            streets = tmp;
        }
        final Collection<Customer> customers;
        Long customersLatestRevision;
        {
            // Same steps as for streets: empty by default, with the requested revision echoed back
            // when it is null.
            Collection<Customer> tmp = Collections.emptyList();
            final Long customersRevision = backupRequest.getCustomersKnownLocalRevision();
            customersLatestRevision = customersRevision;
            if (customersRevision != null) {
                // Fetches batchSize + 1 for the same reason given for streets; this path makes no
                // client-type check, unlike createBackup.
                List<Customer> customersBatch = customerDao.getCustomersBatch(customersRevision, batchSize + 1);
                tmp = RevisionHelper.cropBatchByRevisionPart(customersBatch, batchSize);
                // Falls back to loading all customers of one exact local revision when cropping
                // leaves nothing, so the reply can exceed batchSize.
                if (!customersBatch.isEmpty() && tmp.isEmpty()) {
                    // if batch is crop to empty we forced to load all items of revision rev.partN
                    long nextLocalRevision = RevisionHelper.getLocalRevision(customersBatch.get(0));
                    tmp = customerDao.getCustomersWithExactLocalRevision(nextLocalRevision);
                    int rev = RevisionHelper.extractRevision(nextLocalRevision);
                    int revPart = RevisionHelper.extractRevisionPart(nextLocalRevision);
                    LOG.warn.format(
                            "Customers localRevision has exceeded batch size," +
                            " revision %s revisionPart %s size %s, batch size %s",
                            rev, revPart, tmp.size(), batchSize
                    );
                }
                // Taken from the customers actually sent, so the next request can start from the
                // revision this backup reached.
                customersLatestRevision = RevisionHelper.getLastLocalRevision(tmp, customersRevision);
                LOG.info(String.format(
                        "Customers localRevision %s -> %s, count %s",
                        customersRevision,
                        customersLatestRevision,
                        tmp.size()
                ));
            }
            customers = tmp;
        }

        // Uses the six-argument constructor so the revisions reached travel with the data.
        return new FrontEntitiesBackup(
                    resultReserves,
                    resultDeliveries,
                    streetsLatestRevision,
                    streets,
                    customersLatestRevision,
                    customers
            );
    }

    @NotNull
    private static <T extends CachedEntity> Collection<T> filterByExcluded(
            @NotNull Collection<Guid> excluded, @NotNull Collection<T> sourceList) {
        // Keeps the items whose id is not among the excluded ids and returns them as a new list in
        // the source's iteration order. An empty excluded collection keeps every item; contains
        // runs once per item.
        return sourceList.stream()
                .filter(data -> !excluded.contains(data.getId()))
                .collect(Collectors.toList());
    }
}
