/*
 * Serves a delivery agent its customers and streets over RPC, choosing one of two loading modes
 * from the request. When either Integer DB revision is set, it loads everything from that revision
 * in one go and hides deleted customers from front and delivery clients. Otherwise it pages
 * through entities by Long local revision, limiting each kind by a configured batch size, and
 * writes back the local revision to request next. The public overload fills a response supplied by
 * the caller, so the RPC entry point only creates it, logs it and returns it.
 */
package resto.front.delivery.service;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.address.service.StreetService;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.replication.RevisionHelper;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для получения данных необходимых для работы агента доставки.
 */
@RemoteService(name="brdDataLoading")
public class BrdDataLoadingService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static BrdDataLoadingResponse getAllBrdData(@Arg("request") @NotNull BrdDataLoadingRequest request) {
        // Created empty here and filled in place by the overload below.
        BrdDataLoadingResponse response = new BrdDataLoadingResponse();
        getAllBrdData(request, response);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("BrdDataLoadingService.getAllBrdData response: %s", response));
        }
        return response;
    }

    /**
     * If either Integer revision is present, the DB path runs even when local revisions are also
     * set, and those local revisions are ignored.
     */
    public static void getAllBrdData(@NotNull BrdDataLoadingRequest request, @NotNull BrdDataLoadingResponse response) {

        // first try DB revision algorithm
        if (request.getCustomersRevision() != null || request.getStreetsRevision() != null) {
            getAllBrdDataByDBRevision(request, response);
        }
        // in case agent sent localRevision parts we use localRevision part pagination 
        else {
            getBrdDataByLocalRevision(request, response);
        }
    }

    private static void getAllBrdDataByDBRevision(@NotNull BrdDataLoadingRequest request,
                                                  @NotNull BrdDataLoadingResponse response) {
        String clientType = ServiceMethodCaller.getLocalClientType();
        // Front and delivery clients get only customers that are not deleted; any other client
        // type also receives deleted ones. Streets are loaded the same way for every client.
        boolean excludeDeleted = ClientTypes.isFront(clientType) || ClientTypes.isDelivery(clientType);

        Integer customersRevision = request.getCustomersRevision();
        if (customersRevision != null) {
            Collection<Customer> customers;
            if (excludeDeleted) {
                customers = RestoServiceLocator.get(CustomerDao.class).getAllNotDeletedCustomers(customersRevision);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending only not deleted customers to client '%s', %d total",
                            clientType, customers.size()));
                }
            }
            else {
                customers = RestoServiceLocator.get(CustomerDao.class).getAllCustomers(customersRevision);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending all customers to client '%s', %d total",
                            clientType, customers.size()));
                }
            }

            // Appended to the response list, which is empty at this point when called from the RPC
            // entry point.
            response.getCustomers().addAll(customers);
        }

        Integer streetsRevision = request.getStreetsRevision();
        // A null streets revision skips streets entirely; this path never sets a local revision on
        // the response.
        if (streetsRevision != null) {
            Collection<Street> streets = StreetService.getStreets(streetsRevision);
            response.getStreets().addAll(streets);
        }
    }

    private static void getBrdDataByLocalRevision(@NotNull BrdDataLoadingRequest request, @NotNull BrdDataLoadingResponse response) {
        // The same batch size is applied to streets and to customers separately, not to their
        // total.
        int updatePartsPerRequest = RestoServiceLocator.get(RestoProperties.class).getCommonEntitiesUpdateBatchSize();
        
        Long streetsRevision = request.getStreetsLocalRevision();
        if (streetsRevision != null) {
            // getting one more part to check if we need to call it again
            List<Street> streetsBatch = RestoServiceLocator.get(StreetDao.class)
                    .getStreetsBatch(streetsRevision, updatePartsPerRequest + 1);
            // Example: with a batch size of 100, up to 101 rows are fetched. If cropping leaves
            // nothing while rows exist, the branch below takes over and sends every row of the
            // first row's exact local revision, however many there are.
            Collection<Street> streets = RevisionHelper.cropBatchByRevisionPart(streetsBatch, updatePartsPerRequest);
            // if the parts of a single revision exceed the batch size completely,
            // all of them are sent at once
            if (!streetsBatch.isEmpty() && streets.isEmpty()) {
                // The local revision of the first fetched row is the one whose rows are sent
                // whole.
                long nextRevision = RevisionHelper.getLocalRevision(streetsBatch.get(0));
                streets = RestoServiceLocator.get(StreetDao.class).getStreetsWithExactLocalRevision(nextRevision);

                // Revision and revision part are split out of the Long only to make the warning
                // readable.
                int revision = RevisionHelper.extractRevision(nextRevision);
                int revisionPart = RevisionHelper.extractRevisionPart(nextRevision);
                LOG.warn.format("Streets localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        revision, revisionPart, streets.size(), updatePartsPerRequest);
            }

            // The next local revision is derived from the streets actually returned, with the
            // requested revision passed along. The agent sends it back as streetsLocalRevision on
            // its next call.
            Long streetsLatestRevision = RevisionHelper.getLastLocalRevision(streets, streetsRevision);
            response.getStreets().addAll(streets);
            response.setStreetsLocalRevision(streetsLatestRevision);
            LOG.info(String.format("Streets localRevision %s -> %s, count %s", streetsRevision, streetsLatestRevision, streets.size()));
        }

        // Customers follow the same steps as streets using CustomerDao. A null customers local
        // revision skips them, so one kind can keep paging while the other is not requested.
        Long customersRevision = request.getCustomersLocalRevision();
        if (customersRevision != null) {
            List<Customer> customersBatch = RestoServiceLocator.get(CustomerDao.class)
                    .getCustomersBatch(customersRevision, updatePartsPerRequest + 1);
            Collection<Customer> customers = RevisionHelper.cropBatchByRevisionPart(customersBatch, updatePartsPerRequest);
            if (!customersBatch.isEmpty() && customers.isEmpty()) {
                long nextRevision = RevisionHelper.getLocalRevision(customersBatch.get(0));
                customers = RestoServiceLocator.get(CustomerDao.class).getCustomersWithExactLocalRevision(nextRevision);

                int revision = RevisionHelper.extractRevision(nextRevision);
                int revisionPart = RevisionHelper.extractRevisionPart(nextRevision);
                LOG.warn.format("Customers localRevision has exceeded batch size, revision %s revisionPart %s size %s, batch size %s",
                        revision, revisionPart, customers.size(), updatePartsPerRequest);
            }

            // Computed from the customers after the oversized-revision fallback, so it reflects
            // what is actually sent.
            Long customersLatestRevision = RevisionHelper.getLastLocalRevision(customers, customersRevision);
            response.getCustomers().addAll(customers);
            response.setCustomersLocalRevision(customersLatestRevision);
            LOG.info(String.format("Customers localRevision %s -> %s, count %s", customersRevision, customersLatestRevision, customers.size()));
        }
    }
}
