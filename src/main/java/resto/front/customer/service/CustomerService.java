/*
 * Serves the remote "customer" API: searching, loading, saving and soft-deleting customers, plus
 * bulk updates of personal-data consent and processing dates. Every method is static and gets its
 * collaborators from RestoServiceLocator, mostly CustomerDao. saveCustomer fires change events
 * against the stored copy, then fixes the creation date and persists. The three bulk methods pass
 * a predicate to batchUpdateCustomers and then fire one mass-processing event with the number of
 * customers it saved. batchUpdateCustomers deduplicates and caps the ids, stages them in a
 * temporary table under the request token, loads and edits the matching customers, and clears the
 * staged rows in a finally block.
 */
package resto.front.customer.service;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.api.CustomerImporterResult;
import resto.back.store.api.CustomersImporterClient;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.PersonalDataProcessingSettings;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerSearchRequest;
import resto.customer.CustomerSearcher;
import resto.customer.CustomerSearcherType;
import resto.db.Guid;
import resto.db.RestoTemp;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.service.BrdDataLoadingRequest;
import resto.front.delivery.service.BrdDataLoadingResponse;
import resto.front.delivery.service.BrdDataLoadingService;
import resto.replication.RevisionHelper;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.ExceptionTestUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис, описывающий API для работы с покупателями.
 */
@RemoteService(name = "customer")
public class CustomerService {
    public static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB( requiresSync = false )
    @ApiVisibleMethod
    public static @Nullable Customer searchCustomer(@Arg("request") @NotNull CustomerSearchRequest request) {
        CustomerSearcher searcher = RestoServiceLocator.get(CustomerSearcher.class);
        UUID externalId = request.getExternalId() == null ? null : Guid.toUUID(request.getExternalId());
        UUID internalId = request.getId() == null ? null : Guid.toUUID(request.getId());
        return searcher.searchCustomer(externalId,
                internalId,
                request.getName(),
                request.getSurname(),
                request.getPhone(),
                request.getAdditionalPhones(),
                request.isAnonymized(),
                null,
                CustomerSearcherType.ORDER_REQUEST,
                null);
    }

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB( requiresSync = false )
    public static @NotNull BrdDataLoadingResponse getCustomerById( @Arg("customerId") @NotNull Guid customerId, @Arg("request") @NotNull BrdDataLoadingRequest request) {
        
        // The full BRD data set is loaded first, and its customer list is then emptied. The
        // response keeps everything else but carries only the requested customer.
        BrdDataLoadingResponse brdDataLoadingResponse = BrdDataLoadingService.getAllBrdData(request);
        
        // В ответе оставляем только запрошенного покупателя
        brdDataLoadingResponse.getCustomers().clear();
        
        // This uses the non-nullable lookup, unlike saveCustomer. The list receives whatever this
        // call returns.
        Customer customer = RestoServiceLocator.get(CustomerDao.class).getCustomerById(customerId);
        brdDataLoadingResponse.getCustomers().add(customer);
        
        return brdDataLoadingResponse;
    }

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB( write = true, requiresSync = false )
    public static void saveCustomer( @Arg("customer") @NotNull Customer customer ) {

        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The test-exception hook runs only when the properties allow it, and it sees just the
        // customer's name.
        if ( properties.isAllowTestExceptions() ) {
            ExceptionTestUtil.assertNewTestException( customer.getName() );
        }

        CustomerDao customerDao = RestoServiceLocator.get( CustomerDao.class );
        // A null result here marks a new customer. That choice decides both the creation-date rule
        // and the merge-versus-save path below.
        Customer oldCustomer = customerDao.getCustomerByIdNullable( customer.getId() );

        // Events are fired before anything is persisted. The comparison therefore sees the stored
        // state as it was before this save.
        CustomerEvents.fireCustomerEventsIfNecessary( customer, oldCustomer );
        // The creation date must be settled before persisting, so the stored customer leaves this
        // method with a fixed creation date.
        setCreatedTime( customer, oldCustomer );
        if ( oldCustomer != null ) {
            customerDao.mergeCustomer( customer );
        } else {
            customerDao.saveOrUpdateCustomer( customer );
        }
    }

    /**
     * For an existing customer, a stored creation date overrides whatever the caller sent. If the
     * stored date is null, the incoming value is kept. For a new customer, the caller's date is
     * kept and only a missing one becomes the current time.
     */
    private static void setCreatedTime( @NotNull Customer savingCustomer, @Nullable Customer oldCustomer ) {
        if ( oldCustomer != null ) {
            if ( oldCustomer.getDateCreated() != null ) {
                savingCustomer.setDateCreated( oldCustomer.getDateCreated() );
            }
        } else {
            if ( savingCustomer.getDateCreated() == null ) {
                savingCustomer.setDateCreated( new Date() );
            }
        }
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = true, requiresSync = false )
    public static void setCustomerDeleted( @Arg( "customerId" ) @NotNull Guid customerId,
                                           @Arg( "deleted" ) boolean deleted ) {
        CustomerDao customerDao = RestoServiceLocator.get( CustomerDao.class );
        // Unlike saveCustomer, changing the deleted flag fires no customer events and leaves the
        // creation date untouched.
        Customer customer = customerDao.getCustomerById( customerId );
        customer.setDeleted( deleted );
        customerDao.saveOrUpdateCustomer( customer );
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = true, requiresSync = false )
    public static void setCustomersDeleted( @Arg( "customerId" ) @NotNull Collection<Guid> customersIds,
                                            @Arg( "deleted" ) boolean deleted ) {
        CustomerDao customerDao = RestoServiceLocator.get( CustomerDao.class );

        // Ids are neither deduplicated nor capped here. A repeated id is loaded and saved once per
        // occurrence.
        for ( Guid customerId : customersIds ) {
            Customer customer = customerDao.getCustomerById( customerId );
            customer.setDeleted( deleted );
            customerDao.saveOrUpdateCustomer( customer );
        }
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = false, requiresSync = false )
    public static List<Customer> getCustomers( @Arg( "customersIds" ) @NotNull List<Guid> customersIds ) {
        CustomerDao customerDao = RestoServiceLocator.get( CustomerDao.class );
        return customerDao.getCustomersByIds( customersIds );
    }

    /**
     * Метод запускает синхронизацию покупателей с сервисом iikoBiz.
     */
    @Op
    @NotTransacted
    public static CustomerImporterResult forceExchangeIikoBiz() {
        // The importer is fetched by the bean name "iikoBizCustomersExchanger". The method is not
        // transacted, so the exchange runs outside the service's own transaction.
        CustomersImporterClient importer = RestoServiceLocator.getInstance()
                .getService( CustomersImporterClient.class, "iikoBizCustomersExchanger" );
        return importer.doExchange( true );
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = true, requiresSync = false )
    public static int setCustomerConsentDatesByCreated( @Arg("customerIdsFilterInfo")  @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                                        @Arg("daysAfterCreated") int daysAfterCreated ) {
        // Consent runs from the creation day to that day plus daysAfterCreated. For example,
        // creation day D and 30 gives consent from D to D+30. A customer without a creation date
        // returns false, so it is neither saved nor counted.
        int processedCustomers = batchUpdateCustomers( customerIdsFilterInfo, customer -> {
            final Date dateCreated = customer.getDateCreated();
            if ( dateCreated != null ) {
                LocalDate consentDayFrom = DateUtils.toLocalDate( dateCreated );
                LocalDate consentDayTo = consentDayFrom.plusDays( daysAfterCreated );
                customer.setConsentDateFrom( DateUtils.toDate( consentDayFrom ) );
                customer.setConsentDateTo( DateUtils.toDate( consentDayTo ) );
                customer.setPersonalDataConsent( true );
                return true;
            }
            return false;
        } );

        // The false flag marks a consent update. Explicit dates are null because each customer's
        // range is derived from its own creation date.
        CustomerEvents.fireMassProcessingEvent( processedCustomers, false, null, null, daysAfterCreated );

        return processedCustomers;
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = true, requiresSync = false )
    public static int setCustomerConsentDates( @Arg("customerIdsFilterInfo")  @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                               @Arg("consentDateFrom") @NotNull Date consentDateFrom,
                                               @Arg("consentDateTo") @NotNull Date consentDateTo ) {
        int processedCustomers = batchUpdateCustomers( customerIdsFilterInfo, customer -> {
            customer.setConsentDateFrom( consentDateFrom );
            customer.setConsentDateTo( consentDateTo );
            customer.setPersonalDataConsent( true );
            return true;
        } );

        // Here the fixed dates are passed, and -1 stands in for the unused day count.
        CustomerEvents.fireMassProcessingEvent( processedCustomers, false, consentDateFrom, consentDateTo, -1 );

        return processedCustomers;
    }

    @Op( waitFlush = false, dontSendEntityUpdates = true )
    @UsesDB( write = true, requiresSync = false )
    public static int setCustomerProcessingDates( @Arg("customerIdsFilterInfo")  @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                                  @Arg("newConsent") @Nullable Boolean newConsent,
                                                  @Arg("processingDateFrom") @NotNull Date processingDateFrom,
                                                  @Arg("processingDateTo") @NotNull Date processingDateTo ) {
        // A null newConsent leaves each customer's consent flag as it was. The predicate always
        // returns true, so every loaded customer that is not too new is saved.
        int processedCustomers = batchUpdateCustomers( customerIdsFilterInfo, customer -> {
            customer.setProcessingDateFrom( processingDateFrom );
            customer.setProcessingDateTo( processingDateTo );
            if ( newConsent != null ) {
                customer.setPersonalDataConsent( newConsent );
            }
            return true;
        } );

        // The true flag marks a processing-date update rather than a consent update.
        CustomerEvents.fireMassProcessingEvent( processedCustomers, true, null, null, -1 );

        return processedCustomers;
    }

    private static int batchUpdateCustomers( @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                             @NotNull Predicate<Customer> updateAction ) {
        CustomerDao customerDao = RestoServiceLocator.get( CustomerDao.class );
        // The request token becomes the key for the staged ids. requireNonNull throws if no Guid
        // can be parsed from it.
        final Guid requestId = Objects.requireNonNull( Guid.parseUUID( MdcUtils.getRequestToken() ) );
        final Connection connection = HibernateSession.getJDBCConnection();
        PersonalDataProcessingSettings settings =
                CorporationService.getCorporation().getPersonalDataProcessingSettings();
        // A LinkedHashSet drops duplicates but keeps first-seen order, so the cap takes the
        // earliest distinct ids. For example, [a, b, a, c] with a batch size of 2 becomes [a, b].
        // A batch size of zero or less applies no cap.
        List<Guid> customerIds = new ArrayList<>( new LinkedHashSet<>( customerIdsFilterInfo.getCustomerIds() ) );
        final int batchSize = settings.getCustomerUpdateBatchSize();
        if ( batchSize > 0 && customerIds.size() > batchSize ) {
            customerIds = customerIds.subList( 0, batchSize );
        }

        // The second number counts the raw request, duplicates included, so it can exceed the
        // distinct ids.
        LOG.debug.format( "Going to batch process first %d customers of %d requested",
                customerIds.size(), customerIdsFilterInfo.getCustomerIds().size() );

        try {
            // Ids are written to the temporary table under requestId. The criteria query then
            // selects customers whose id is in that staged set.
            RestoTemp.fillData( connection, requestId, customerIds );

            List<Customer> customers = TypedCriteria.forClass( Customer.class )
                    .add( Customer.ID.isIn( RestoTemp.detachedCriteria( requestId ) ) )
                    .list();

            int updateCount = 0;
            for ( Customer customer : customers ) {
                // Customers whose local revision is above the revision sent with the filter are
                // skipped. They are neither changed nor counted.
                if ( RevisionHelper.getLocalRevision( customer ) > customerIdsFilterInfo.getLocalRevision() ) {
                    LOG.warn.format( "Skipping too new customer: %s", customer );
                    continue;
                }
                // The predicate edits the customer in place. Its return value decides whether the
                // customer is saved and counted.
                boolean updated = updateAction.test( customer );
                if ( updated ) {
                    customerDao.saveOrUpdateCustomer( customer );
                    updateCount++;
                }
            }
            // The result counts only saved customers, so it can be lower than the number of ids
            // requested.
            return updateCount;
        } finally {
            // The staged rows for this requestId are removed even when loading or saving throws.
            RestoTemp.clearData( connection, requestId );
        }
    }
}
