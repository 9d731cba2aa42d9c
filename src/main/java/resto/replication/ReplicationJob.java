/*
 * Runs a scheduled data exchange when Quartz fires the job. It first checks that the runtime has
 * started, and then, inside a transacted call, that the local server instance is registered. From
 * the merged job data map it reads the mode, the replicator and an optional timeout, and hands
 * them to the slave replication holder. A missing mode or replicator throws an illegal-state
 * error, while any failure during predefining is only logged.
 */
package resto.replication;

import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntityManager;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Задание Quartz для запуска обмена данными.
 */
public class ReplicationJob implements Job {
    /* Логгер */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keys of the merged job data map; values are cast without checks, so the mode must be a
     * ReplicationMode, the timeout an Integer and the replicator a DataReplicator.
     */
    public static final String DATA_KEY_MODE = "MODE";
    private static final String DATA_KEY_TIMEOUT_MS = "TIMEOUT_MS";
    private static final String DATA_KEY_REPLICATOR = "REPLICATOR";

    /**
     * Процедура, вызываемая подсистемой Quartz при работе задания.
     *
     * @param jobExecutionContext контекст задания для обмена данными
     * @throws JobExecutionException в случаи ошибки при выполнении
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Guard avoids building the formatted string when trace logging is off.
        if(LOG.isTraceEnabled())
            LOG.trace(String.format("%s started with %s", this, jobExecutionContext.getMergedJobDataMap().get(DATA_KEY_MODE)));

        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Обмен выполняется только после запуска сервера
        if (runtimeManager.isStarted()) {
            // Registration is read through the DAO inside em.callTransacted; if the instance is
            // not registered the job silently does nothing.
            boolean isRegistered = em.callTransacted(() -> {
                ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
                return dao.getServerInstance().isRegistered();
            }, true);
            if (isRegistered) {
                JobDataMap paramsMap = jobExecutionContext.getMergedJobDataMap();
                ReplicationMode mode = (ReplicationMode) paramsMap.get(DATA_KEY_MODE);
                // These checks sit outside the try block, so their exceptions leave execute and
                // reach Quartz instead of being logged.
                if (mode == null)
                    throw Exceptions.illegalState("Required job parameter is missing: %s", DATA_KEY_MODE);

                DataReplicator replicator = (DataReplicator) paramsMap.get(DATA_KEY_REPLICATOR);
                if (replicator == null)
                    throw Exceptions.illegalState("Required job parameter is missing: %s", DATA_KEY_REPLICATOR);

                try {
                    Set<ReplicationMode> modes = mode.toActualSet();
                    Integer timeoutMsNum = (Integer) paramsMap.get(DATA_KEY_TIMEOUT_MS);
                    // A missing timeout entry becomes 0, so no TIMEOUT_MS key gives timeoutMs = 0.
                    int timeoutMs = timeoutMsNum == null ? 0 : timeoutMsNum;
                    //noinspection ConstantConditions
                    LOG.trace.format("Trying to predefine scheduled replication %s (%s), wait timeout %s ms", mode, modes, timeoutMs);
                    SlaveReplicationHolder holder = RestoServiceLocator.get(SlaveReplicationHolder.class);
                    holder.predefineReplication(replicator, modes, timeoutMs);
                } catch(Throwable e) {
                    LOG.error.format(e, "Replication failed: %s", mode);
                }
            }
        }
    }
}
