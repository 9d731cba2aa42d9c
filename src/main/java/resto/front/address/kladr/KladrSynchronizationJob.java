/*
 * Runs the scheduled KLADR city synchronization each time the trigger fires. Unless sandbox mode
 * blocks it, every city returned by KladrService.getSynchronizedWithKladr is synchronized by its
 * external id and then confirmed. All of this happens inside one
 * HibernateSession.execAndUpdateRevision call.
 */
package resto.front.address.kladr;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;

/**
 * Because this is a StatefulJob, Quartz does not run two executions of it concurrently.
 */
public class KladrSynchronizationJob implements StatefulJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The sandbox check is repeated on each run, and properties come from the service locator
        // because Quartz creates the job instance itself.
        if (LicenseService.isDeveloperSandboxMode() &&
                !RestoServiceLocator.get(RestoProperties.class).isKladrJobRunsWithDeveloperSandboxMode()) {
            return;
        }
        updateSynchronizedCities();
    }

    private static void updateSynchronizedCities() {
        LOG.info("Running planned KLADR synchronization.");
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        HibernateSession.execAndUpdateRevision(() -> {
            for (final City city : KladrService.getSynchronizedWithKladr(cityDao)) {
                LOG.info(String.format("KLADR synchronization job: start synchronization %s [id = %s, kladrId = %s].", city.getName(), city.getId(), city.getExternalId()));
                KladrService.synchronizeCityWithKladr(city.getId(), city.getExternalId());

                // Выставляем флаг синхронизации.
                KladrService.confirmSynchronizeCityWithKladr(city.getId(), city.getExternalId());
            }
        });
    }
}
