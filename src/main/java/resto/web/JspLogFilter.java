/*
 * Wraps each JSP request with tracing, timing, logging and admission control, and reports the
 * outcome when the request completes. Before the request goes on down the chain, doFilterInternal
 * fills the logging context and starts the call statistics. It then opens the access-log entry,
 * registers a RequestInfo with ActivityManager, checks that the runtime may serve the URI, and
 * acquires a resource. logCompletion later reads back request attributes
 * ("ServletUtils.requestStartNanos", "ServletUtils.writeStartNanos") and ActivityManager's current
 * RequestInfo. It therefore depends on doFilterInternal having run first, and it releases the
 * resource and closes tracking and the access log.
 */
package resto.web;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.filter.OncePerRequestFilter;

import resto.RestoProperties;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.front.User;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Контроллирует время загрузки JSP страниц.
 */
public class JspLogFilter extends OncePerRequestFilter implements RequestCompletionListener {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * URIs listed here are logged at TRACE instead of DEBUG, and they are also seeded into the set
     * of URIs allowed while the runtime is starting.
     */
    private static final Set<String> PAGES_FILTERED_FROM_LOG = Sets.newHashSet(
            "/resto/get_server_info.jsp",
            "/resto/getServerMonitoringInfo.jsp"
    );

    /**
     * Null until the first startup check; needAllowedUrls builds it once and keeps it, so later
     * changes to its sources are not picked up.
     */
    private Set<String> allowedUrls = null;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        request.setAttribute("ServletUtils.requestType", AccessLogger.JSP);

        // Задаём токен для трассирования запроса
        final Guid requestId = RequestCallIdHelper.newRequestId();
        MdcUtils.putRequestToken(requestId.toString(), false);

        // Turns the servlet path into a class-like name for stack traces, e.g. "/admin/page.jsp"
        // becomes "admin/page.jsp", then "admin/page_jsp", then "admin.page_jsp".
        String jspNameInStacktrace = StringUtils.substringAfter(request.getServletPath(), "/")
                .replace('.', '_').replace('/', '.');
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(jspNameInStacktrace));

        // В качестве имени метода указываем полный путь к JSP
        MdcUtils.putServiceMethodName(request.getRequestURI());

        // The per-call statistics started here receive the deserialization time below, and
        // logCompletion later reads them into its summaries.
        ServiceMethodCaller.initCurrentCallInfoStatistics();

        // Время от начала приёма запроса учитываем в статистике как время десериализации
        Long requestStart = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // If nothing stored the receive start time, no deserialization time is recorded.
        if (requestStart != null) {
            long duration = System.nanoTime() - requestStart;
            ServiceMethodCallStatistic.logDeserializationTime(duration);
        }

        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        // Without a terminal session or a user, the id and login stay null and are put into the
        // logging context as null.
        final User user = (terminalSession == null) ? null : terminalSession.back().getUserSafe();
        final Guid userId = (user == null) ? null : user.getId();
        final String userLoginOrCode = (user == null) ? null : user.getLoginNameOrCode();

        MdcUtils.putUserId(userId);
        MdcUtils.putUserLogin(userLoginOrCode);

        //noinspection unchecked
        final String arguments = JspHelper.formatParameters(request.getParameterMap());
        final Level logLevel = getLogLevelFor(request);
        final String requestURI = request.getRequestURI();
        final String urlWithQueryString = ServletHelper.getFullUrl(request);
        // Checking the level first skips building the message and formatting the parameters for
        // the common case where it is not logged.
        if (LOG.isEnabledFor(logLevel)) {
            // A login "admin" is shown as 'admin'; a missing login is shown as anonymous.
            final String userLoginQuoted = (userLoginOrCode == null) ? "anonymous" : String.format("'%s'", userLoginOrCode);
            LOG.log(logLevel, String.format("JSP request using locale '%s' authorized as %s [%s]: %s %s %s %s",
                    request.getLocale(), userLoginQuoted, userId, request.getMethod(), requestURI, arguments, urlWithQueryString));
        }
        // This RequestInfo becomes the current request of ActivityManager, and logCompletion
        // fetches it back from there rather than from the request.
        final RequestInfo jspRequest = RequestInfoFactory.createJspRequest(requestId, request);
        AccessLogger.JSP.logStart(urlWithQueryString, requestURI, arguments, TerminalSessionImpl.getOpDate());
        RestoServiceLocator.get(ActivityManager.class).startTracking(jspRequest);

        try {
            // RuntimeManager decides through JspRequestProcessingInfo whether this URI may run;
            // the unavailability is rethrown as ServletException so the servlet API can propagate
            // it.
            RestoServiceLocator.get(RuntimeManager.class).assertStarted(new JspRequestProcessingInfo(request));
        } catch (ServiceUnavailableException e) {
            // Конвертируем в ServletException
            throw new ServletException(e);
        }

        // Захватываем ресурс для запроса
        RestrictionsHandler.acquireResource(jspRequest);

        // The resource acquired just above is released in logCompletion, not here.
        try {
            super.doFilter(request, response, filterChain);
        } finally {
            // Set in finally so the write phase is timed even when the chain throws; logCompletion
            // measures write time from this stamp.
            request.setAttribute("ServletUtils.writeStartNanos", System.nanoTime());
        }
    }

    private static Level getLogLevelFor(HttpServletRequest request) {
        // Matches the URI exactly, so a query string never affects the choice, but a path
        // parameter such as ";jsessionid=…" would.
        return PAGES_FILTERED_FROM_LOG.contains(request.getRequestURI()) ? Level.TRACE : Level.DEBUG;
    }

    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // Код ответа берём из атрибута ошибки, иначе из ответа
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        // Order of choice: the error dispatch status first, then the Tomcat response status, and a
        // ServiceUnavailableException overrides both; e.g. no error status, response 200 and that
        // exception with 503 gives 503.
        if (statusCode == null && request instanceof org.apache.catalina.connector.Request) {
            statusCode = ((org.apache.catalina.connector.Request) request).getResponse().getStatus(); // Tomcat
        }
        Throwable error = (Throwable) request.getAttribute("javax.servlet.error.exception");
        if (error instanceof ServiceUnavailableException) {
            statusCode = ((ServiceUnavailableException) error).getStatus();
        }
        Long writeStart = (Long) request.getAttribute("ServletUtils.writeStartNanos");

        if (writeStart != null) {
            long writeTime = System.nanoTime() - writeStart;
            ServiceMethodCallStatistic.logWriteTime(writeTime);
        }
        Long startTime = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // A missing start time yields 0 ms instead of failing.
        long time = startTime == null ? 0 : System.nanoTime() - startTime;
        double timeMilli = DateUtils.convertNanosToMillis(time);
        final String requestURI = request.getRequestURI();

        // RequestInfo был зарегистрирован при начале обработки запроса
        final RequestInfo requestInfo = Objects.requireNonNull(ActivityManager.getCurrentRequestInfo());
        // Pairs with the acquireResource call made in doFilterInternal for the same RequestInfo.
        RestrictionsHandler.releaseResource(requestInfo);

        final Level logLevel = getLogLevelFor(request);
        if (LOG.isEnabledFor(logLevel)) {
            LOG.log(logLevel, String.format("JSP request completed. Ttotal = %.2fms; %s. Path: %s",
                    timeMilli, ServiceMethodCaller.getCurrentCallInfoStatistics(), requestURI));
        }
        // Tracking is closed by call id with the total time in milliseconds.
        RestoServiceLocator.get(ActivityManager.class).finishTracking(requestInfo.getCallId(), timeMilli);
        String requestName = request.getRequestURI();
        // Drops path parameters for the access log, e.g. "/resto/page.jsp;jsessionid=A1" becomes
        // "/resto/page.jsp".
        if (requestName != null && requestName.contains(";")) {
            requestName = StringUtils.substringBefore(requestName,";");
        }
        // Параметры запроса логируются отдельно через JspHelper.formatParameters
        AccessLogger.JSP.logCompletion(
                statusCode,
                error,
                ServletHelper.getFullUrl(request),
                requestName,
                JspHelper.formatParameters(request.getParameterMap()),
                requestInfo.getBeginDate(),
                timeMilli,
                ServiceMethodCaller.getCurrentCallInfoStatistics()
        );
    }

    /**
     * The check is an exact match of the request URI against the combined allow set.
     */
    private boolean isRequestAllowedAtStartup(HttpServletRequest request) {
        String url = request.getRequestURI();
        return needAllowedUrls().contains(url);
    }

    /**
     * The allow set is the union of PAGES_FILTERED_FROM_LOG, the "startupAllowedMethods" Set
     * service and the startup methods from RestoProperties.
     */
    private Set<String> needAllowedUrls() {
        if (allowedUrls == null) {
            allowedUrls = new HashSet<>();
            allowedUrls = new HashSet<>(PAGES_FILTERED_FROM_LOG);
            //noinspection unchecked
            Set<String> springAllowedUrls = RestoServiceLocator.getInstance().getService(Set.class, "startupAllowedMethods");
            Set<String> restoPropertiesAllowedUrls = RestoServiceLocator.get(RestoProperties.class).getStartupAllowedMethods();
            allowedUrls.addAll(springAllowedUrls);
            allowedUrls.addAll(restoPropertiesAllowedUrls);
        }
        return allowedUrls;
    }

    /**
     * Adapts a request for RuntimeManager. Both methods derive from the same allow-set check: an
     * allowed URI needs no license and is processed while starting, and any other URI needs a
     * license and is rejected while starting.
     */
    class JspRequestProcessingInfo implements RequestProcessingInfo {
        private final HttpServletRequest request;

        JspRequestProcessingInfo(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public boolean isLicenseRequired() {
            return !isRequestAllowedAtStartup(request);
        }

        @Override
        public RequestProcessingType getProcessingType() {
            return isRequestAllowedAtStartup(request)
                    ? RequestProcessingType.PROCESS_WHILE_STARTING
                    : RequestProcessingType.REJECT_WHILE_STARTING;
        }
    }
}
