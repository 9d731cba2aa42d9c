/*
 * Tracks the life of each request for access logging. On start it stores the listener flag, the
 * raw request and start times in nanoseconds and milliseconds as request attributes. On end it
 * picks the JSP or API completion logger from the request-type attribute, then clears per-thread
 * state.
 */
package resto.web;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import resto.RestoException;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;

public class RestoServletRequestListener implements ServletRequestListener {

    private final RequestCompletionListener jspLogFilter;
    private final RequestCompletionListener apiLogFilter;

    public RestoServletRequestListener() {
        // The API log filter is loaded by class name and built through its public no-arg
        // constructor; if the class is absent or cannot be built, the listener itself fails to
        // construct.
        try {
            jspLogFilter = new JspLogFilter();
            Class apiLogFilterClass = Class.forName("resto.api.v1.ApiLogFilter");
            apiLogFilter = (RequestCompletionListener) apiLogFilterClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void requestInitialized(ServletRequestEvent servletRequestEvent) {
        final HttpServletRequest request = (HttpServletRequest) servletRequestEvent.getServletRequest();
        request.setAttribute("RestoServletRequestListener.enabled", true);
        request.setAttribute("ServletUtils.requestRawReference", request);
        request.setAttribute("ServletUtils.requestStartNanos", System.nanoTime());
        request.setAttribute("ServletUtils.requestStartMillis", System.currentTimeMillis());
    }

    @Override
    public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
        try {
            final HttpServletRequest request = (HttpServletRequest) servletRequestEvent.getServletRequest();
            final AccessLogger accessLogger = (AccessLogger) request.getAttribute("ServletUtils.requestType");
            // A request-type attribute that is missing or holds any other AccessLogger value skips
            // completion logging.
            if (accessLogger == AccessLogger.JSP) {
                jspLogFilter.logCompletion(request);
            } else if (accessLogger == AccessLogger.API) {
                apiLogFilter.logCompletion(request);
            }
        } finally {
            //Очистка тредлокалов после обработки запроса
            ServiceMethodCaller.clearAllThreadLocals();
            MdcUtils.forgetContext();
        }
    }
}
