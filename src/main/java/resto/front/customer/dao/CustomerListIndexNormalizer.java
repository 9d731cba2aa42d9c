/*
 * Runs once at startup to find customers whose phone, email or address lists have broken list
 * indexes and re-save them. A single read-only session gathers the ids from all three tables into
 * one ordered set, so a customer with several broken lists is handled once. When database writes
 * are enabled, the customers are loaded in a separate write session, run under the lock manager's
 * retry helper, and passed one by one to CustomerDao.saveOrUpdateCustomer; otherwise only a
 * warning with the count is logged.
 */
package resto.front.customer.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.ResultSetProcessor;
import resto.db.hibernate.HibernateSession;
import resto.front.customer.Customer;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.log4j.RestoLogger;

/**
 * Нормализует индексы коллекций телефонов, Email'ов и адресов покупателей
 */
public class CustomerListIndexNormalizer implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private  final CustomerDao customerDao;

    private final EntityLockManager entityLockManager;

    public CustomerListIndexNormalizer(CustomerDao customerDao, EntityLockManager entityLockManager) {
        this.customerDao = customerDao;
        this.entityLockManager = entityLockManager;
    }

    @Override
    public void initialize() {
        //noinspection unchecked
        final Set<Guid> customerIdsWithGaps = HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            Set<Guid> customerIds = new LinkedHashSet<>();
            // Shared by all three queries, so ids found in more than one table are added once by
            // the set.
            ResultSetProcessor addToCustomerIds = rs -> {
                while (rs.next()) {
                    Guid id = DBUtil.getGuid(rs, "customerId", connection);
                    customerIds.add(id);
                }
            };
            // A list with indexes 0..n-1 has MAX+1 equal to COUNT. Indexes 0, 1, 3 give 4 against
            // 3 and are flagged, and duplicates such as 0, 0 give 1 against 2 and are flagged too.
            new QueryBuilder(
                "SELECT customerId FROM CustomersAddresses GROUP BY customerId HAVING MAX(list_index) + 1 <> COUNT(*)                        "
            ).executeQuery(connection, addToCustomerIds);
            new QueryBuilder(
                "SELECT customerId FROM CustomersPhones    GROUP BY customerId HAVING MAX(list_index) + 1 <> COUNT(*)                        "
            ).executeQuery(connection, addToCustomerIds);
            new QueryBuilder(
                "SELECT customerId FROM CustomersEmails    GROUP BY customerId HAVING MAX(list_index) + 1 <> COUNT(*)                        "
            ).executeQuery(connection, addToCustomerIds);
            return customerIds;
        });

        if (!customerIdsWithGaps.isEmpty()) {
            // With writes disabled the customers are only counted and left as they are.
            if (!RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled()) {
                LOG.warn.format("Customers with invalid revisionPart found, but DB write disabled: %d", customerIdsWithGaps.size());
            } else {
                LOG.warn.format("Updating customers with invalid revisionPart: %d", customerIdsWithGaps.size());
                entityLockManager.execRetry(0, () -> {
                    HibernateSession.exec(() -> {
                        // Ids are reloaded inside the write session, because the set was built in
                        // the earlier read-only one.
                        List<Customer> customersToFix = customerDao.getCustomersByIds(new ArrayList<>(customerIdsWithGaps));
                        for (final Customer customer : customersToFix) {
                            customerDao.saveOrUpdateCustomer(customer);
                        }
                    });
                });
            }
        }
    }
}
