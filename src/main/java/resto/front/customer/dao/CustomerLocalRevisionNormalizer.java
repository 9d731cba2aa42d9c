/*
 * Runs at component initialization and rewrites the revisionPart of every Customer row whose value
 * is 1 or less. It first counts such rows in a read-only session. Only when the count is non-zero
 * and database writes are enabled does it open a writable session and run one UPDATE through the
 * raw JDBC connection. If writes are disabled, it logs the count and leaves the rows unchanged.
 */
package resto.front.customer.dao;

import java.sql.Connection;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * Заполняет revisionPart данных по клиентам
 *
 */
public class CustomerLocalRevisionNormalizer implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void initialize() {
        // проверяем, что все клиенты имеют корректный revisionPart
        final int customersWithWrongRevisionPart = HibernateSession.execReadonly(() -> {
            final Connection connection = HibernateSession.getJDBCConnection();
            
            final Number result = new QueryBuilder(
                    "SELECT COUNT(*) FROM Customer WHERE revisionPart <= 1;",
                    new Object[0]
            ).uniqueResult(connection, 0);
            // COUNT(*) always yields exactly one row, so the result is read from column 0 and
            // narrowed to int.
            return result.intValue();
        });

        if (customersWithWrongRevisionPart != 0) {
            // The method returns before the update warning, so with writes disabled only the "DB
            // write disabled" message is logged.
            if (!RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled()) {
                LOG.warn.format("Customers with invalid revisionPart found, but DB write disabled: %d", customersWithWrongRevisionPart);
                return;
            }

            LOG.warn.format("Updating customers with invalid revisionPart: %d", customersWithWrongRevisionPart);
            HibernateSession.exec(() -> {
                final Connection connection = HibernateSession.getJDBCConnection();
                
                // Builds an SQL expression from the id column, passing the limit 99999999 to the
                // helper; the UPDATE below assigns that expression to revisionPart for each row.
                final String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(connection, "id", 99999999);
                
                // The WHERE repeats the count's condition, so the rows updated are those matching
                // at update time, not the exact set that was counted.
                new QueryBuilder(
                        "UPDATE Customer " +
                                "                                \n" +
                                "SET    revisionPart = " + numberSelectClause + "\n" +
                                "WHERE  revisionPart <= 1;                       \n"
                        , new Object[0]
                ).execute(connection);
            });
        }
    }
}
