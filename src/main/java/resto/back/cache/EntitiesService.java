package resto.back.cache;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Веб-сервис RPC, предоставляющий API для получения изменённых Entity-объектов.
 */
@RemoteService(name = "entities")
public class EntitiesService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Данные для Entity, изменённые начиная с ревизии fromRevision. Или, если изменений нет, ожидание таких данных.
     *
     * @param classNames список имён классов, обновления которых интересуют вызывающего метода, или <code>null</code>,
     *                   если не задан фильтр
     */
    @SuppressWarnings("RedundantTypeArguments")
    @Op
    @LongPolling
    @NotTransacted
    @ApiVisibleMethod
    public static EntitiesUpdate waitEntitiesUpdate(
            @Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("classNames") @Nullable List<String> classNames) {

        // A negative timeout is rejected outright; only the upper bound is silently clamped below.
        if (timeoutMillis < 0) {
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);
        }
        // Ограничиваем таймаут сверху значением из настроек.
        int maxTimeout = RestoServiceLocator.get(RestoProperties.class).getBackUpdateTimeoutMillis();
        // Timeouts above the configured maximum are cut down to it, so 600000 with a limit of
        // 60000 waits at most 60000 ms.
        if (timeoutMillis > maxTimeout) {
            timeoutMillis = maxTimeout;
        }

        // Resolved once so that the wait and the read below use the same client type.
        final String clientType = getClientType();
        final UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);

        // В этой точке данные могут быть уже не актуальны, но это не страшно
        updateManager.waitForData(clientType, fromRevision, timeoutMillis, true);

        // The read runs in its own transaction after the wait, because the method itself is not
        // transacted. A null classNames returns every class; otherwise only the named classes are
        // returned.
        final EntitiesUpdate result = RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                classNames == null
                        ? updateManager.<Object>getUpdate(fromRevision, clientType, true)
                        : updateManager.<Object>getFilteredUpdate(fromRevision, ReflectionUtil.getClasses(classNames), clientType));

        // Nothing is logged when the revision did not advance, which is the usual result of a
        // timeout with no changes.
        if (result.getRevision() != fromRevision && LOG.isDebugEnabled()) {
            final String serviceName = EntitiesService.class.getName();
            //noinspection Duplicates
            LOG.debug(String.format("Method '%s.%s' updated %d entities from revision %d to %d", serviceName,
                    "waitEntitiesUpdate", result.size(), fromRevision, result.getRevision()));
        }
        return result;
    }

    /**
     * Данные для Entity, изменённые начиная с ревизии fromRevision.
     */
    @SuppressWarnings("RedundantTypeArguments")
    @Op
    @NotTransacted
    @ApiVisibleMethod
    public static EntitiesUpdate getEntitiesUpdate(@Arg("fromRevision") int fromRevision,
                                                   @Arg("classNames") @Nullable List<String> classNames) {
        // Unlike waitEntitiesUpdate, this does not wait and returns immediately with whatever
        // changed after fromRevision.
        final UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);

        return RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                classNames == null
                        ? updateManager.<Object>getUpdate(fromRevision, getClientType(), true)
                        : updateManager.<Object>getFilteredUpdate(fromRevision, ReflectionUtil.getClasses(classNames), getClientType()));
    }

    /**
     * Получить сущности по их идентификаторам с учётом правил доступа к данным для текущего клиента.
     *
     * @param ids идентификаторы сущностей
     * @return найденные сущности
     */
    @Op
    @ApiVisibleMethod
    public static Collection<ByValue<PersistedEntity>> getEntitiesByIds(@NotNull @Arg("ids") List<Guid> ids) {
        // Access rules are applied by the update manager for the current client type, so ids the
        // client may not see are not returned.
        return RestoServiceLocator.get(UpdateManager.class).getFilteredEntitiesByIds(ids, getClientType());
    }

    /**
     * The local client type takes precedence; the REST API client type is used only when the local
     * one is null.
     */
    private static String getClientType() {
        final String clientType = ServiceMethodCaller.getLocalClientType();
        return clientType == null ? ServiceMethodCaller.getRestApiClientType() : clientType;
    }
}
