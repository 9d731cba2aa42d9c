package resto.rpc;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Действия вокруг вызова метода сервиса, зависящие от служб сервера (лицензии, кэш клиента, watchdog).
 */
public interface ServiceMethodCallerUtility {

    /**
     * Привязывает полученные клиентом лицензионные соединения (id через запятую) к вызову.
     */
    void updateLicenseConnections(@Nullable String obtainedConnectionsIds, @NotNull ServiceMethodCallInfo callInfo);

    /**
     * Сайд-эффекты вызова по служебным аргументам запроса.
     */
    @NotNull
    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller,
                                                    @NotNull ServiceParamsReader paramsReader);

    /**
     * Сайд-эффекты вызова по заголовкам запроса.
     */
    @NotNull
    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller,
                                                    @NotNull HttpHeaders headers);
}
