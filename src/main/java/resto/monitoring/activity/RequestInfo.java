/*
 * Holds one request in flight for activity monitoring. Its identity (call id, service and method,
 * arguments, user, begin time, HTTP request) is fixed at construction. Other threads update its
 * mutable state: the Hibernate session with its database process id, the duration, a killed flag
 * and REST warnings. The thread and call statistic come from the constructing thread, and kill
 * interrupts that thread, so an instance should be built on the thread that processes the request.
 */
package resto.monitoring.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.classic.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.protocol.RestApiError;
import resto.rpc.ServiceMethodCallInfo;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.AccessLogger;

/**
 * Сведения о выполняющемся запросе (вызов сервиса, JSP-страница) для учёта активности сервера.
 * Создаются через {@link RequestInfoFactory}.
 */
public class RequestInfo implements ServiceMethodCallInfo, WithBeginAndDuration {

    @NotNull
    private final AccessLogger type;
    @NotNull
    private final Guid callId;
    @NotNull
    private final String serviceClass;
    @NotNull
    private final String serviceMethod;
    @NotNull
    private final Map<String, Object> arguments;
    @Nullable
    private final Guid userId;
    @Nullable
    private final String userLoginOrCode;
    @NotNull
    private final Date beginDate;
    @Nullable
    private final HttpServletRequest request;
    private final boolean longPolling;
    /** Статистика вызова потока, в котором запрос создан. */
    @NotNull
    private final ServiceMethodCallStatistic callStatistic = ServiceMethodCaller.getCurrentCallInfoStatistics();
    /**
     * Captured by the field initializer, so this is whichever thread ran the constructor, and it
     * is the thread kill interrupts.
     */
    @NotNull
    private final Thread currentThread = Thread.currentThread();
    /**
     * Collections.synchronizedList makes each add and addAll lock the list. Copying iterates, so
     * getWarnings takes that same lock explicitly.
     */
    private final List<RestApiError> warnings = Collections.synchronizedList(new ArrayList<>());

    /**
     * Null until finish stores the elapsed milliseconds; a non-null value marks the request as
     * completed.
     */
    @Nullable
    private volatile Long durationMs;
    /**
     * Set together with dbProcessId by setSession; both are set back to null when the session is
     * forgotten.
     */
    @Nullable
    private volatile Session session;
    @Nullable
    private volatile Integer dbProcessId;
    private volatile boolean killed;

    RequestInfo(@NotNull AccessLogger type, @NotNull Guid callId, @NotNull String serviceClass, @NotNull String serviceMethod,
                @NotNull Map<String, Object> arguments, @Nullable Guid userId, @Nullable String userLoginOrCode,
                @NotNull Date beginDate, @Nullable HttpServletRequest request, boolean longPolling) {
        this.type = type;
        this.callId = callId;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
        this.arguments = arguments;
        this.userId = userId;
        this.userLoginOrCode = userLoginOrCode;
        this.beginDate = beginDate;
        this.request = request;
        this.longPolling = longPolling;
    }

    @NotNull
    public AccessLogger getType() {
        return type;
    }

    @NotNull
    public Guid getCallId() {
        return callId;
    }

    /** Идентификатор запроса для журнала. */
    @NotNull
    public String getRequestId() {
        return callId.toString();
    }

    @NotNull
    @Override
    public String getServiceClass() {
        return serviceClass;
    }

    @NotNull
    @Override
    public String getServiceMethod() {
        return serviceMethod;
    }

    /** Имя запроса: сервис и метод, для JSP — путь страницы. */
    @NotNull
    public String getRequestName() {
        // JSP requests have an empty method, so their name is the servlet path alone; class Orders
        // with method save gives Orders.save.
        return serviceMethod.isEmpty() ? serviceClass : serviceClass + "." + serviceMethod;
    }

    @NotNull
    public Map<String, Object> getArguments() {
        return arguments;
    }

    @Nullable
    public Guid getUserId() {
        return userId;
    }

    @Nullable
    @Override
    public String getUserLoginOrCode() {
        return userLoginOrCode;
    }

    @NotNull
    @Override
    public Date getBeginDate() {
        return beginDate;
    }

    @Nullable
    @Override
    public Long getDurationMs() {
        return durationMs;
    }

    void finish(long durationMs) {
        this.durationMs = durationMs;
    }

    @Nullable
    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public boolean isLongPolling() {
        return longPolling;
    }

    /** Запрос REST API версии 3 (путь /api/v3/...). */
    public boolean isApiV3Request() {
        // A plain substring test on the URI, so any path containing /api/v3/ matches; with no HTTP
        // request the result is false.
        return request != null && request.getRequestURI().contains("/api/v3/");
    }

    @NotNull
    @Override
    public ServiceMethodCallStatistic getCallStatistic() {
        return callStatistic;
    }

    /** Поток, обрабатывающий запрос. */
    @NotNull
    public Thread getCurrentThread() {
        return currentThread;
    }

    @Nullable
    @Override
    public Integer getDbProcessId() {
        return dbProcessId;
    }

    @Nullable
    Session getSession() {
        return session;
    }

    /**
     * Writes the two volatile fields one after the other, so a reader on another thread may
     * briefly see the new session with the old process id.
     */
    void setSession(@Nullable Session session, @Nullable Integer dbProcessId) {
        this.session = session;
        this.dbProcessId = dbProcessId;
    }

    public boolean isKilled() {
        return killed;
    }

    /** Прервать обработку запроса. */
    void kill() {
        // The flag is set before the interrupt, so code woken by the interrupt already sees
        // isKilled return true. The interrupt only flags the thread; what happens next depends on
        // the code running there.
        killed = true;
        currentThread.interrupt();
    }

    public void addWarning(@NotNull RestApiError warning) {
        warnings.add(warning);
    }

    public void addAllWarnings(@NotNull List<RestApiError> warnings) {
        this.warnings.addAll(warnings);
    }

    /** Предупреждения, накопленные при обработке запроса REST API. */
    @NotNull
    public List<RestApiError> getWarnings() {
        // Copies under the list's lock, so callers get a consistent snapshot they can iterate
        // while other threads keep adding.
        synchronized (warnings) {
            return new ArrayList<>(warnings);
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s [%s] by %s since %s", type, getRequestName(), callId, userLoginOrCode, beginDate);
    }
}
