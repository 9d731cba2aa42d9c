/*
 * Deletes, in one bulk statement inside a Hibernate session, every courier location recorded
 * before the cafe's configured route lifetime, and logs how many rows were removed.
 */
package resto.db;

import java.util.Date;

import org.joda.time.DateTime;

import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

public class CourierShrinkHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static void shrinkCourierLocations() {
        HibernateSession.exec(() -> {
            final int timeLifeDays = CafeSetup.getCafe().getDeliverySettings().getTimeLifeOfCourierRoutes();
            // The cutoff keeps the current time of day. Example: with a lifetime of 3 days, a run
            // at noon removes locations older than noon three days ago. A lifetime of 0 removes
            // everything dated before now.
            final Date youngestLocation = new DateTime().minusDays(timeLifeDays).toDate();
            final int r = new QueryBuilder("delete from DeliveryCourierLocation where date < ?", youngestLocation).executeUpdate(HibernateSession.getJDBCConnection());
            if (LOG.isInfoEnabled()) {
                LOG.info("Deleted " + r + " DeliveryCourierLocation");
            }
        });
    }
}
