/*
 * The constructor decides once whether franchise replication reports a failure: when the property
 * is on, it builds and logs an exception; otherwise it stores null. isInitialized always returns
 * false and the JMS template is always null. Both factory methods throw, with the stored exception
 * as the cause.
 */
package resto.franchise;

import javax.jms.MessageListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.JmsTemplate;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.FlushTaskListener;
import resto.utils.log4j.RestoLogger;

/**
 * Репликация франшизы. Брокер сообщений репликации в этой сборке не настраивается, поэтому при включённой
 * репликации (franchise-replication-enabled) создание завершается ошибкой, которую показывает FranchiseChecker.
 */
public class FranchiseReplicationManagerImpl implements FranchiseReplicationManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Null exactly when replication is disabled in RestoProperties; getInitializationException
     * hands it to callers.
     */
    @Nullable
    private final Throwable initializationException;

    public FranchiseReplicationManagerImpl(@NotNull RestoProperties restoProperties) {
        if (restoProperties.isFranchiseReplicationEnabled()) {
            // The exception is created but not thrown, so the constructor completes and the error
            // can be queried later.
            initializationException = new RestoException("Franchise replication message broker is not configured");
            LOG.error.format(initializationException, "Franchise replication is not available");
        } else {
            initializationException = null;
        }
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Nullable
    @Override
    public Throwable getInitializationException() {
        return initializationException;
    }

    @NotNull
    @Override
    public MessageListener createListener(ConnectionGroup connectionGroup) {
        throw notInitialized();
    }

    @NotNull
    @Override
    public FlushTaskListener createOnFlushListener() {
        throw notInitialized();
    }

    @Nullable
    @Override
    public JmsTemplate getEventQueueJmsTemplate() {
        return null;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw notInitialized(); the
     * cause is null when replication is disabled.
     */
    private RestoException notInitialized() {
        return new RestoException("Franchise replication is not initialized", initializationException);
    }
}
