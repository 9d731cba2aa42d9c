/*
 * When a request completes, collects status, error and elapsed time from request attributes,
 * closes out activity tracking for the current request if it was tracked, and writes one entry to
 * the API access log.
 */
package resto.api.v1;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.log4j.AccessLogger;
import resto.web.JspHelper;
import resto.web.RequestCompletionListener;
import resto.web.ServletHelper;

/**
 * Пишет в журнал доступа завершение запроса к API (запросы с типом {@link AccessLogger#API}).
 */
public class ApiLogFilter implements RequestCompletionListener {

    @Override
    public void logCompletion(@NotNull HttpServletRequest request) {
        // The container's error-status attribute takes precedence. The live response status is
        // read only when that attribute is absent and the request is a Tomcat request.
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        if (statusCode == null && request instanceof org.apache.catalina.connector.Request) {
            statusCode = ((org.apache.catalina.connector.Request) request).getResponse().getStatus(); // Tomcat
        }
        final Throwable error = (Throwable) request.getAttribute("javax.servlet.error.exception");
        final Long startTime = (Long) request.getAttribute("ServletUtils.requestStartNanos");
        // With no recorded start time, zero nanoseconds is converted, so the entry shows 0 ms
        // instead of failing when a null Long is unboxed.
        final double timeMilli = DateUtils.convertNanosToMillis(startTime == null ? 0 : System.nanoTime() - startTime);

        // RequestInfo регистрируется при начале обработки запроса, если запрос отслеживался
        final RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
        // The resource is released and tracking finished only for a tracked request. The tracker
        // and the log get the same elapsed time.
        if (requestInfo != null) {
            RestrictionsHandler.releaseResource(requestInfo);
            RestoServiceLocator.get(ActivityManager.class).finishTracking(requestInfo.getCallId(), timeMilli);
        }
        AccessLogger.API.logCompletion(
                statusCode,
                error,
                ServletHelper.getFullUrl(request),
                request.getRequestURI(),
                JspHelper.formatParameters(request.getParameterMap()),
                requestInfo == null ? null : requestInfo.getBeginDate(),
                timeMilli,
                ServiceMethodCaller.getCurrentCallInfoStatistics()
        );
    }
}
