/*
 * Repairs Street rows whose revisionPart is 1 or less, once, when the server component
 * initializes. It first counts such rows in a read-only session and stops if there are none. If
 * database writes are disabled it only logs the count. Otherwise it rewrites revisionPart in a
 * write session, using a clause DBUtil builds from the id column with the bound 99999999.
 */
package resto.front.address.dao;

import java.sql.Connection;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * Устанавливает корректное значение revisionPart для тех записей в таблице Street,
 * у которых revisionPart <= 1 (если запись в БД разрешена).
 */
public class StreetLocalRevisionNormalizer implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void initialize() {
        final int streetsWithWrongRevisionPart = HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            return ((Number) new QueryBuilder(
                    "SELECT COUNT(*) FROM Street WHERE revisionPart <= 1;"
            ).uniqueResult(connection, 0)).intValue();
        });

        // Nothing to fix, so no write session is opened.
        if (streetsWithWrongRevisionPart == 0) {
            return;
        }

        if (!RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled()) {
            LOG.warn.format("Streets with invalid revisionPart found, but DB write disabled: %d", streetsWithWrongRevisionPart);
            return;
        }

        LOG.warn.format("Updating streets with invalid revisionPart: %d", streetsWithWrongRevisionPart);
        HibernateSession.exec(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            // The clause is built per connection, so the UPDATE works for whichever SQL dialect
            // the database uses.
            final String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(connection, "id", 99999999);
            // Applies only to the rows the count matched; rows already above 1 keep their
            // revisionPart.
            new QueryBuilder(
                    "UPDATE Street                                   \n" +
                            "SET    revisionPart = " + numberSelectClause + "\n" +
                            "WHERE  revisionPart <= 1;                       \n"
            ).execute(connection);
        });
    }
}
