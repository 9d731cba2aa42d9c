package resto.back.cache;

import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Веб-сервис RPC, предоставляющий API для получения изменённых Entity-объектов.
 */
@Deprecated
@RemoteService(name = "update")
public class UpdateService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Ждёт обновления данных для Entity начиная с ревизии fromRevision. Возвращает при появлении обновлений
     * или по истечении таймаута. Это позволяет реализовать long-polling на стороне клиента.
     *
     * @param fromRevision     номер ревизии, начиная с которой ждём обновлений
     * @param useRawEntities   <code>true</code> — при выборке и/или десериализации использовать сырые сущности,
     *                         <code>false</code> — при выборке и десериализации использовать полноценные сущности;
     *                         если параметр не задан, используется <code>false</code>
     */
    @Op
    @NotTransacted
    @LongPolling
    public static void waitEntitiesUpdate(
            @Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("useRawEntities") @Nullable Boolean useRawEntities) {

        // Same validation as the timeout check in EntitiesService: negative values fail, and large
        // values are clamped to the configured maximum.
        if (timeoutMillis < 0) {
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);
        }
        // Ограничиваем таймаут сверху значением из настроек.
        int maxTimeout = RestoServiceLocator.get(RestoProperties.class).getBackUpdateTimeoutMillis();
        if (timeoutMillis > maxTimeout) {
            timeoutMillis = maxTimeout;
        }

        // A missing flag means full entities, as stated in the parameter description.
        if (useRawEntities == null) {
            useRawEntities = false;
        }

        // Unlike EntitiesService, there is no REST API fallback here, so the client type may be
        // null.
        String clientType = ServiceMethodCaller.getLocalClientType();

        // This only waits and returns no data; callers must fetch the update separately.
        RestoServiceLocator.get(UpdateManager.class).waitForData(clientType,
                fromRevision, timeoutMillis, useRawEntities);
    }

    /**
     * Получить данные для Entity начиная с ревизии fromRevision. При этом будет ожидание обновления, но не дольше
     * того числа мсек, которое задано в параметре timeoutMillis (и не дольше предела из настроек). Возвращает
     * при появлении обновлений или по истечении таймаута. Это позволяет реализовать long-polling на стороне клиента.
     *
     * @param fromRevision     номер ревизии, начиная с которой ждём обновлений
     * @param useRawEntities   <code>true</code> — при выборке и/или десериализации использовать сырые сущности,
     *                         <code>false</code> — при выборке и десериализации использовать полноценные сущности;
     *                         если параметр не задан, используется <code>false</code>
     */
    @Op
    @NotTransacted
    @LongPolling
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EntitiesUpdate getEntitiesUpdate(
            @Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("useRawEntities") @Nullable Boolean useRawEntities) {

        // The terminal state is notified on every call, before any waiting, and even if no update
        // is then produced.
        RestoServiceLocator.get(TerminalStateManager.class).fireEntitiesUpdate(fromRevision);

        // The flag is defaulted here as well, because the unboxing in booleanValue() below would
        // fail on null.
        if (useRawEntities == null) {
            useRawEntities = false;
        }

        // Waits first so that the fetch below sees data that has arrived during the wait. Data may
        // still change between these two steps.
        waitEntitiesUpdate(fromRevision, timeoutMillis, useRawEntities);
        String clientType = ServiceMethodCaller.getLocalClientType();

        // The service and method names are passed only for the debug log message.
        return getEntitiesUpdate(fromRevision, clientType, UpdateService.class.getName(),
                "getEntitiesUpdate", useRawEntities.booleanValue());
    }

    /**
     * Получить данные для Entity начиная с ревизии fromRevision.
     */
    public static EntitiesUpdate getEntitiesUpdate(Integer fromRevision, String clientType, String serviceName, String methodName, boolean useRawEntities) {
        // Shared by the RPC method above and other callers; it fetches without waiting.
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Runs in its own transaction; the result carries the revision it was taken at.
        EntitiesUpdate result = em.callTransacted(() -> {
            return updateManager.getUpdate(fromRevision, clientType, useRawEntities);
        });

        // Logs only when the revision moved, meaning at least one change was returned.
        if (result.getRevision() != fromRevision && LOG.isDebugEnabled()) {
            //noinspection Duplicates
            LOG.debug(String.format("Method '%s.%s' updated %d entities from revision %d to %d", serviceName,
                    methodName, result.size(), fromRevision, result.getRevision()));
        }

        return result;
    }
}
