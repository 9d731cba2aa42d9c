/*
 * Base servlet for remote-call endpoints. GET, PUT and POST all go through doProcessWithLog, which
 * seeds the logging context. doProcess then asks RuntimeManager whether the server may serve this
 * request, and only after that does doProcessWithoutChecks set thread priority and name and call
 * the subclass's process. For that startup check, the inner RestoServletRequestProcessingInfo uses
 * getAnnotationForRemoteCall to learn whether the target service or method is marked not-licensed
 * or refuse-while-starting. init starts the runtime, optionally on a thread in a static shared
 * thread group, and destroy shuts the runtime down and releases that group.
 */
package resto.web;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.MemoryLeakUtils;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.rpc.NotAuthorized;
import resto.rpc.NotLicensed;
import resto.rpc.RPCHeaders;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.server.RuntimeContext;
import resto.server.TomcatContext;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public abstract class RestoServlet extends HttpServlet {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by every instance of every subclass: the first init that finds a thread group name
     * creates the group, later ones reuse it, and destroy resets it to null.
     */
    private static AtomicReference<ThreadGroup> mainThreadGroup = new AtomicReference<>(null);
    /**
     * Numbers startup threads across all instances so their names stay distinct, for example
     * startup-1 then startup-2.
     */
    private static AtomicInteger startupThreadCounter = new AtomicInteger(0);
    /**
     * Applied to the handling thread for each request unless thread priorities are disabled in
     * properties; subclasses may change it.
     */
    protected int threadPriority = Thread.NORM_PRIORITY;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        doProcessWithLog(request, response);
    }

        @Override
        protected void doPut(HttpServletRequest request, HttpServletResponse response) {
            doProcessWithLog(request, response);
        }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doProcessWithLog(request, response);
    }

    /**
     * Every throwable from the request path, errors included, is logged with the request URL and
     * rethrown through RestoException.rethrow, so the container still sees the failure. The MDC
     * entries set here are cleared by RestoServletRequestListener when the request ends.
     */
    private void doProcessWithLog(HttpServletRequest request, HttpServletResponse response) {
        try {
            MdcUtils.putIsRequest(true);
            MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance("RestoServlet.doProcessWithLog"));
            doProcess(request, response);
        } catch (Throwable t) {
            LOG.warn.format(t, "Error processing request %s", request.getRequestURL());
            throw RestoException.rethrow(t);
        }
    }

    private static boolean isAnnotationPresentForRemoteCall(HttpServletRequest request, Class<? extends Annotation> cls) {
        return getAnnotationForRemoteCall(request, cls) != null;
    }

    /**
     * Checks whether {@code cls} annotation is on Resto remote service annotated for current request, or on
     * particular method in service annotated for current request.<br/>
     * Uses {@code request.pathInfo} and {@code request.methodName} parameter to determine remote
     * service annotation and remote method annotation
     * @param request - http servlet request
     * @param cls - class to search annotations on
     * @return annotation associated with {@code cls} if found, {@code null} otherwise
     */
    @Nullable
    public static <T extends Annotation> T getAnnotationForRemoteCall(HttpServletRequest request, Class<? extends T> cls) {
        final String pathInfo = request.getPathInfo();
        if (pathInfo == null) return null;
        // Drops the leading slash of the path info, so "/orders" gives the service name "orders".
        final String serviceName = pathInfo.substring(1);
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
        // An unknown service name yields no annotation rather than an error.
        if (serviceCaller == null) return null;
        final String methodName = request.getParameter("methodName");
        ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
        // A known service with an unknown or absent methodName parameter is rejected with an
        // exception instead of returning null.
        if (methodCaller == null)
            throw Exceptions.illegalArgument("Service method %s.%s not found", serviceName, methodName);
        // The method-level annotation wins; the service class is consulted only when the method
        // has none.
        T result = methodCaller.getMethod().getAnnotation(cls);
        if (result != null) return result;
        return serviceCaller.getServiceClass().getAnnotation(cls);
    }

    /**
     * Returns true if request is for not-licensed remote service.
     * @see resto.rpc.NotLicensed
     */
    protected static boolean isNotLicensedRequest(HttpServletRequest request) {
        return isAnnotationPresentForRemoteCall(request, NotLicensed.class);
    }

    /**
     * Returns true if request is for authorized remote service.
     * @see resto.rpc.NotAuthorized
     */
    protected static boolean isAuthorizedRequest(HttpServletRequest request) {
        // Inverted test: a call counts as authorized unless its service or method carries
        // NotAuthorized, so a request without path info or for an unknown service is also treated
        // as authorized.
        return !isAnnotationPresentForRemoteCall(request, NotAuthorized.class);
    }

    /**
     * Overridable hook that RestoServletRequestProcessingInfo uses to pick the startup processing
     * type.
     */
    protected boolean shouldRefuseWhileStarting(HttpServletRequest request) {
        return isAnnotationPresentForRemoteCall(request, RefuseWhileStarting.class);
    }

    /**
     * Processing logic without startup checks.
     * Adjusts thread priority and name for the duration of the request and restores them in finally.
     */
    private void doProcessWithoutChecks(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Copied before the try so the finally block decides about restoring priority from the
        // value that was applied, even if the field changes meanwhile.
        int priority = this.threadPriority;
        final Thread currentThread = Thread.currentThread();
        final String currentThreadOriginalName = currentThread.getName();
        // Both flags are read once per request, so the finally block undoes exactly what the try
        // block changed.
        final boolean isDisableThreadPriorities = RestoServiceLocator.get(RestoProperties.class).isDisableThreadPriorities();
        final boolean isHttpProcessorsThreadRenameToRemoteHost = RestoServiceLocator.get(RestoProperties.class).isHttpProcessorsThreadRenameToRemoteHost();
        try {
            if (!isDisableThreadPriorities) {
                currentThread.setPriority(this.threadPriority);
            }
            if (isHttpProcessorsThreadRenameToRemoteHost) {
                //переименовываем поток
                currentThread.setName(currentThreadOriginalName + '@' + request.getRemoteHost());
            }
            process(request, response);
        } catch (Exception e) {
            LOG.warn.format(e, "Exception in %s", this.getClass().getName());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            //возвращаем нормальный приоритет треду
            if (!isDisableThreadPriorities && priority != Thread.NORM_PRIORITY) {
                try {
                    currentThread.setPriority(Thread.NORM_PRIORITY);
                } catch (Exception ex) {
                    LOG.warn.format("Cannot restore thread priority to normal %s", currentThread);
                }
            }
            //возвращаем изначальное имя треду
            if (isHttpProcessorsThreadRenameToRemoteHost) {
                //возвращаем имя треду
                currentThread.setName(currentThreadOriginalName);
            }
        }
    }

    /**
     * Tells RuntimeManager how to treat one request during the startup check. Licensing is
     * required unless the target carries NotLicensed. A target marked RefuseWhileStarting gets
     * REJECT_WHILE_STARTING, and any other target gets AWAIT_STARTED.
     */
    class RestoServletRequestProcessingInfo implements RequestProcessingInfo {
        private final HttpServletRequest request;
        RestoServletRequestProcessingInfo(HttpServletRequest request) {
            this.request = request;
        }
        @Override
        public boolean isLicenseRequired() {
            return !isNotLicensedRequest(request) ;
        }
        @Override
        public RequestProcessingType getProcessingType() {
            return shouldRefuseWhileStarting(request)
                    ? RequestProcessingType.REJECT_WHILE_STARTING : RequestProcessingType.AWAIT_STARTED;
        }
    }


    private void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
            // If the runtime refuses with ServiceUnavailableException, the reply is 403 with the
            // refusal's connection result name in the auth-result RPC header, and process is never
            // called. Other exceptions from the check propagate to doProcessWithLog.
            runtimeManager.assertStarted(new RestoServletRequestProcessingInfo(request));
        } catch (ServiceUnavailableException e) {
            response.setStatus(403);
            response.setHeader(RPCHeaders.AUTH_RESULT.getName(), e.getConnectionResult().name());
            return;
        }

        doProcessWithoutChecks(request, response);
    }

    /**
     * Subclass handler for the actual work. It runs only after the startup check passes, and any
     * Exception it throws becomes a 500 response.
     */
    protected abstract void process(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // Registers the container context only when none is set yet, so the first servlet to
            // initialize supplies it.
            RuntimeContext.setRuntimeContextIfNotSet(new TomcatContext(config));

            // A JVM system property takes precedence over the context property of the same name;
            // if neither is set, the result is null.
            final String threadGroupName = CollectionsUtil.firstNotNull(
                            System.getProperty("resto.threadgroup.name"),
                            RuntimeContext.getRuntimeContext().getContextProperties().get("resto.threadgroup.name"),
                            (String) null);

            // Without a thread group name, startup runs on the container thread that calls init.
            if (threadGroupName == null) {
                final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
                runtimeManager.startupLater(true);
            } else {
                // updateAndGet keeps the first group created, so concurrent or repeated init calls
                // share one group. Threads that the startup code creates default to this group,
                // because it is their parent thread's group.
                ThreadGroup threadGroup = mainThreadGroup.updateAndGet(r -> {
                    return r == null ? new ThreadGroup(threadGroupName) : r;
                });
                final AtomicReference<Throwable> startupError = new AtomicReference<>(null);
                final Thread startupThread = new Thread(threadGroup, () -> {
                    try {
                        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
                        runtimeManager.startupLater(true);
                    } catch (Throwable t) {
                        // Throwables are captured here instead of escaping the thread, where they
                        // would reach only the uncaught-exception handler.
                        startupError.set(t);
                    }
                }, "startup-" + startupThreadCounter.incrementAndGet());
                startupThread.start();
                // The join keeps init() synchronous. A failure inside the startup thread is
                // rethrown here so that it reaches the catch below.
                startupThread.join();
                if (startupError.get() != null) {
                    throw startupError.get();
                }
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Servlet initialized: " + getServletConfig().getServletName());
            }
        } catch (Throwable e) {
            LOG.fatal.format("Mandatory servlet startup failed: '%s'. Forcing system exit", config.getServletName());
            RuntimeContext.getRuntimeContext().onStartupFailed();
            throw new ServletException(e);
        }
    }

    /**
     * Shuts the runtime down before invalidating caches tied to the shared thread group, then
     * clears the group reference so a later init creates a new one.
     */
    public void destroy() {
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        runtimeManager.shutdown();
        MemoryLeakUtils.invalidateCachesByThreadGroup(mainThreadGroup.get());
        mainThreadGroup.set(null);
    }

    protected void forward(HttpServletRequest request, HttpServletResponse response, String path ) throws IOException, ServletException {
    	// The path is resolved against the context root, and the same request and response objects
    	// are handed to the target.
    	RequestDispatcher rd = getServletContext().getRequestDispatcher(path);
    	rd.forward(request,response);
    }

    @Nullable
    public static String readCookie(HttpServletRequest request, String cookieName) {
      String value = null;
      final Cookie[] cookies = request.getCookies();
      if (cookies != null) {
          for (Cookie cookie : cookies) {
              if (cookie.getName().equals(cookieName)) {
                  value = cookie.getValue();
                  break;
              }
          }
      }
      return value;
    }

    public static final String ENCODING = "UTF-8";
}
