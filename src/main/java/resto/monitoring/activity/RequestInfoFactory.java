/*
 * Builds RequestInfo instances for two kinds of request: service method calls and JSP pages. A
 * service call passes its caller-supplied identity straight through. A JSP request takes its name,
 * arguments, user and start time from the servlet request and the current session.
 */
package resto.monitoring.activity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.User;
import resto.rpc.SpecialArg;
import resto.utils.log4j.AccessLogger;

/**
 * Создание {@link RequestInfo} для разных видов запросов.
 */
public final class RequestInfoFactory {

    private RequestInfoFactory() {
    }

    /**
     * Вызов метода сервиса. Специальные аргументы (тип клиента и т.п.) в сведения о запросе не входят.
     */
    @NotNull
    public static RequestInfo createServiceCallRequest(@NotNull Guid callId, @NotNull String serviceClass, @NotNull String serviceMethod,
                                                       @NotNull Map<String, Object> arguments, @NotNull Map<SpecialArg, Object> specialArgs,
                                                       @Nullable Guid userId, @Nullable String userLoginOrCode, @NotNull Date beginDate,
                                                       @Nullable HttpServletRequest request, boolean longPolling) {
        return new RequestInfo(AccessLogger.SERVICE_METHOD_CALLER, callId, serviceClass, serviceMethod, arguments,
                userId, userLoginOrCode, beginDate, request, longPolling);
    }

    /** Запрос JSP-страницы от пользователя текущей сессии; аргументы — параметры запроса. */
    @NotNull
    public static RequestInfo createJspRequest(@NotNull Guid requestId, @NotNull HttpServletRequest request) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String[] values = parameter.getValue();
            // A parameter with several values collapses to one comma-joined string, so id=1&id=2
            // becomes "1,2"; a single value is stored as is.
            arguments.put(parameter.getKey(), values.length == 1 ? values[0] : String.join(",", values));
        }
        // When no user is found, the user id and login are both left null.
        User user = TerminalSessionImpl.getUserSafe();
        // The servlet path acts as the service class and the method is empty, which getRequestName
        // relies on to print just the path. The begin time is now and long polling is off.
        return new RequestInfo(AccessLogger.JSP, requestId, request.getServletPath(), "", arguments,
                user == null ? null : user.getId(), user == null ? null : user.getLoginNameOrCode(), new Date(), request, false);
    }
}
