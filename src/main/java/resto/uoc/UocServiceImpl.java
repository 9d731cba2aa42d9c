/*
 * Implements the UOC link without opening any outside connection. Each entry point reads the UOC
 * address from the UocReplicationState singleton. When the address is blank, the method only logs
 * or reports that it is not set. When an address exists, registration and the periodic entity task
 * log a warning carrying an exception that names the address, and the connection check throws that
 * exception instead.
 */
package resto.uoc;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.EntityManager;
import resto.replication.UocReplicationState;
import resto.utils.log4j.RestoLogger;

/**
 * Связь сервера с UOC. Адрес UOC берётся из {@link UocReplicationState}; обмен с внешним сервером UOC
 * в этой сборке недоступен, поэтому при заданном адресе регистрация и выгрузка сущностей (фоновые задачи)
 * пишут предупреждение в журнал, а проверка регистрации завершается ошибкой.
 */
public class UocServiceImpl implements UocService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    public UocServiceImpl(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void registerInUoc() {
        final String address = getUocAddress();
        if (address == null) {
            LOG.info("UOC address is not set, the server is not registered in UOC");
            return;
        }
        // The exception is built only to be logged, not thrown, so registration never fails its
        // caller.
        LOG.warn.format(unavailable(address), "Server is not registered in UOC");
    }

    @Override
    public ConnectionTestResult checkRegistrationInUoc() {
        final String address = getUocAddress();
        if (address == null) {
            throw new RestoException("UOC address is not set");
        }
        throw unavailable(address);
    }

    @Override
    public Runnable getEntitiesUpdateTask() {
        // The address is read each time the task runs, not when the task is created, so a changed
        // address takes effect on the next run.
        return () -> {
            final String address = getUocAddress();
            if (address == null) {
                LOG.debug.format("UOC address is not set, entities are not sent to UOC");
                return;
            }
            LOG.warn.format(unavailable(address), "Can't send entities to UOC");
        };
    }

    private String getUocAddress() {
        // trimToNull turns an empty or whitespace-only address into null, so a blank setting
        // counts as not set.
        return entityManager.callTransacted(() -> StringUtils.trimToNull(
                entityManager.getSingleton(UocReplicationState.class).getIikoWebAddress()), true);
    }

    private static RestoException unavailable(String address) {
        // Shared by all three entry points, so each message names the address in the same way.
        return RestoException.format("Connection to UOC server %s is not available in this build", address);
    }
}
