/*
 * Handles HTTP service calls: it takes a service name from the request path and a method name from
 * the methodName parameter, reads XML arguments from the body (plain or gzip), calls the method,
 * and writes back an XML result. process sets the locale for the request, builds an authorized
 * terminal-session copy when the request is authorized, and turns authentication, version and
 * other escaping exceptions into an HTTP status, an auth-result header and a text body.
 * processRequestInSession binds the request and session to the current thread only for the length
 * of the call. When the watchdog reports a fatal problem, it answers with a displayable error
 * instead of calling the service. processCall registers the call with the activity manager and a
 * resource limiter, then releases both and closes any open Hibernate session in its finally block.
 */
package resto.rpc;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.WithMessageOnly;
import resto.back.security.ConnectionResult;
import resto.caller.RestoSessionAccessor;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.maintenance.DatabaseErrorCode;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.permissions.AuthException;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.permissions.TerminalNotRegisteredException;
import resto.permissions.TerminalTokenInvalidException;
import resto.utils.Exceptions;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDog;
import resto.web.RestoServlet;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Сервлет для обработки сервисных запросов. Пришедший запрос обрабатывается следующим образом:
 * <ul>
 * <li>из URI определяется имя сервиса, выполняется его поиск в {@link ServicesRegistry};</li>
 * <li>находится метод сервиса, и для него создается {@link ServiceParamsReader};</li>
 * <li>параметры вызова сервиса читаются через {@link ServiceParamsReader}, и
 * если все верно, исполняется сам метод сервиса. Результат оборачивается в {@link ServiceResult};</li>
 * <li>Результат сериализуется в XML и возвращается клиенту.</li>
 * </ul>
 */
public class ServicesServlet extends RestoServlet {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A separate logger for the full response XML, so tracing response bodies can be turned on
     * without tracing everything else in this class.
     */
    private static final RestoLogger RESPONSE_LOG = RestoLogger.getLogger(ServicesServlet.class.getName() + ".response");

    /**
     * Accepted values for the CLIENT_TYPE special argument. processCall rejects any other non-null
     * value before the service method runs.
     */
    private static final Set<String> SUPPORTED_CLIENT_TYPES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(ClientTypes.ALL_CLIENT_TYPES)));

    /**
     * Holds the current HTTP request during processRequestInSession, so code run by the service
     * can reach it through getHttpRequest. It is removed in finally, so a thread reused later does
     * not see an earlier request.
     */
    private static final ThreadLocal<HttpServletRequest> TL_HTTP_REQUEST = new ThreadLocal<>();

    private final RestoMessageSourceAccessor messageSourceAccessor;

    public ServicesServlet() {
        // Resolved once per servlet instance and shared by all requests. process sets its current
        // locale at the start of each request.
        this.messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
    }

    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The status used for every failure. Only TerminalTokenInvalidException changes it, to
        // 401.
        int httpStatus = HttpServletResponse.SC_FORBIDDEN;
        // Stays null unless a handler sets it. Null makes the body fall back to the
        // ConnectionResult name.
        String resultMessage = null;

        TerminalSession session = null;
        Locale defaultLocale = messageSourceAccessor.getDefaultLocaleAccessor().getLocale();
        Locale locale = request.getLocale();
        // Without an Accept-Language header, the Servlet API's getLocale returns the server
        // default, so the presence of the header decides whether the locale really came from the
        // client.
        boolean hasLocaleHeader = request.getHeader("Accept-Language") != null;

        ConnectionResult result;
        try {
            final String localeMessage;
            if (hasLocaleHeader && locale != null) {
                messageSourceAccessor.setCurrentLocale(locale);
                localeMessage = String.format("using locale '%s'", locale.toLanguageTag());
            } else {
                messageSourceAccessor.setCurrentLocale(defaultLocale);
                localeMessage = String.format("using default locale '%s'", defaultLocale.toLanguageTag());
            }

            // Unauthorized requests go on with a null session. logUserInfo and
            // processRequestInSession both accept null.
            if (isAuthorizedRequest(request)) {
                session = getAuthorizedSessionFromRequest(request);
            }
            // Failures inside a resolved service call are written as an XML result by processCall.
            // Only exceptions that escape here (auth, version, missing path or methodName, bad
            // content encoding, and so on) become a non-SUCCESS ConnectionResult.
            processRequestInSession(request, session, response, localeMessage);
            result = ConnectionResult.SUCCESS;
        } catch (IncorrectClientVersionException e) {
            // Version, registration and edition failures log at INFO without a stack trace and
            // answer with status 403.
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_BACK_VERSION);
        } catch (IncorrectServerVersionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_SERVER_VERSION);
        } catch (TerminalNotRegisteredException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.TERMINAL_NOT_REGISTERED);
        } catch (IncorrectEditionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.WRONG_EDITION);
        } catch (TerminalTokenInvalidException e) {
            // Only the invalid-token case answers 401, and it sends the exception message as the
            // body instead of the result name.
            httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
            resultMessage = e.getMessage();
        } catch (AuthException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
        } catch (Exception e) {
            // Unexpected failures log at ERROR with a stack trace. They keep status 403 and send
            // the exception message as the body.
            result = logException(Level.ERROR, true, request, e, httpStatus, ConnectionResult.INTERNAL_ERROR);
            resultMessage = e.getMessage();
        } finally {
            // The default locale is restored only when a header was given. Without a header, the
            // default was already the current locale.
            if (hasLocaleHeader) {
                messageSourceAccessor.setCurrentLocale(defaultLocale);
            }
        }

        // Example: an AuthException gives status 403, header AUTH_RESULT set to AUTH_FAILED, and
        // body "AUTH_FAILED".
        if (resultMessage == null) {
            resultMessage = result.name();
        }
        // On SUCCESS, processCall has already written the XML response, so nothing more is added
        // here.
        if (result != ConnectionResult.SUCCESS) {
            response.setStatus(httpStatus);
            response.setHeader(RPCHeaders.AUTH_RESULT.getName(), result.name());
            response.getWriter().print(resultMessage);
        }
    }

    @NotNull
    private static TerminalSession getAuthorizedSessionFromRequest(HttpServletRequest request) {
        TerminalSession session;
        // A property decides whether building the session and running ServiceAuthorizer happen
        // inside an EntityManager transaction.
        if (RestoServiceLocator.get(RestoProperties.class).authorizeInRestoExecutor()) {
            // авторизация в транзакции
            session = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> getSessionCopy(request));
        } else {
            // авторизация вне транзакции
            session = getSessionCopy(request);
        }
        //getSessionCopy() всегда возвращает @NotNull значение
        //noinspection ConstantConditions
        return session;
    }

    /**
     * Получить копию сессии из request'а.
     */
    @NotNull
    private static TerminalSession getSessionCopy(HttpServletRequest request) {
        // The anonymous-terminals property is passed to buildFromRequest, which decides what
        // happens to a terminal without credentials.
        boolean allowAnonymous = RestoServiceLocator.get(RestoProperties.class).isAllowAnonymousTerminals();
        TerminalSession session = RestoSessionAccessor.buildFromRequest(request, allowAnonymous);
        // The session returned is a new TerminalSessionImpl carrying the parsed session's
        // terminal, locale, client type and version. Its back side is authorized by a
        // ServiceAuthorizer over this request; the parsed session itself is not returned.
        TerminalSessionImpl sessionCopy = new TerminalSessionImpl(session.getTerminal());
        sessionCopy.setLocale(session.getLocale());
        sessionCopy.back().authorize(new ServiceAuthorizer(request));
        sessionCopy.setClientType(session.getClientType());
        sessionCopy.setClientVersion(session.getClientVersion());
        return sessionCopy;
    }

    private static void processRequestInSession(@NotNull HttpServletRequest request,
                                                @Nullable TerminalSession session,
                                                @NotNull HttpServletResponse response,
                                                @NotNull String localeMessage) throws ServletException, IOException {

        // The correlation-id header becomes the MDC request token. createRequestInfo later reads
        // that token as the client call id.
        String correlationId = request.getHeader(RPCHeaders.CORRELATION_ID.getName());
        if (correlationId != null) {
            MdcUtils.putRequestToken(correlationId, false);
        }
        String pathInfo = request.getPathInfo();
        // pathInfo is null when the servlet URL has no trailing service path. The error message
        // reports only how many services are registered.
        if (pathInfo == null) {
            throw new ServletException(
                    String.format("Service name should be appended to URL. Available services: %d", ServicesRegistry.INSTANCE.getServices().size()));
        }
        // Drops the leading slash: "/Orders" becomes "Orders", and "/a/b" becomes "a/b".
        String serviceName = pathInfo.substring(1);
        String methodName = request.getParameter("methodName");
        if (methodName == null) {
            throw RestoException.format("Parameter 'methodName' not specified");
        }
        logUserInfo(session, localeMessage, serviceName, methodName);

        // The request and the locally remembered session are set up before the watchdog check and
        // cleared together in finally, so neither outlives this call.
        TL_HTTP_REQUEST.set(request);
        if (session != null) {
            session.rememberLocally();
        }
        try {
            // Если watchdog сообщает о FATAL-проблеме, то вместо выполнения запроса
            // (кроме запросов, не требующих лицензии) возвращается отображаемая ошибка
            if (!isNotLicensedRequest(request) &&
                    RestoServiceLocator.get(SystemWatchDog.class).getMaxSeverity() == ProblemSeverity.FATAL) {
                //затруднительно понять, откуда будет вызов, но пусть хоть где-то здесь будет stack
                String errors = RestoServiceLocator.get(SystemWatchDog.class).getAllErrorMessages("\n");
                // When the watchdog returns no messages, the localized name of FATAL is used as
                // the error text.
                String error = errors == null ? LocalizationUtil.getEnumName(ProblemSeverity.FATAL) : errors;
                // Only the first element of the current thread's stack is sent, formatted like a
                // stack-trace line. An empty stack gives an empty string.
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                String stackTrace = stack.length > 0
                        ? ("\tat " + stack[0])
                        : "";
                // This result is written directly, skipping processCall, so no activity tracking,
                // resource acquisition or parameter reading happens.
                ServiceResult serviceResult = new ServiceResult(error, stackTrace,
                        ServiceResultStatus.DISPLAYABLE_ERROR);
                writeResult(response, serviceResult);
            } else {
                processCall(serviceName, methodName, request, response);
            }
        } finally {
            TL_HTTP_REQUEST.remove();
            TerminalSessionImpl.forgetLocally();
        }
    }

    private static void logUserInfo(@Nullable TerminalSession session, String localeMessage,
                                    String serviceName, String methodName) {
        // The MDC user id, login and method name are filled here only when DEBUG is enabled.
        if (LOG.isDebugEnabled()) {
            String clientType = session == null ? null : session.getClientType();
            User user = session == null ? null : session.back().getUserSafe();
            Guid userId = user == null ? null : user.getId();
            String userLoginOrCode = user == null ? null : user.getLoginNameOrCode();
            Terminal terminal = session == null ? null : session.getTerminal();
            MdcUtils.putUserId(userId);
            MdcUtils.putUserLogin(userLoginOrCode);
            // An unknown service gives a null caller. The MDC method name is then skipped, and
            // processCall reports the error.
            final ServiceCaller<?> serviceClass = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
            if (serviceClass != null) {
                MdcUtils.putServiceMethodName(
                        String.format("%s.%s", serviceClass.getServiceClass().getSimpleName(), methodName)
                );
            }
            LOG.debug.format("Processing service call '%s.%s' from '%s' %s authorized as %s [%s] (%s)",
                    serviceName, methodName, clientType, localeMessage,
                    userLoginOrCode == null ? "anonymous" : String.format("'%s'", userLoginOrCode),
                    userId, terminal);
        }
    }

    /**
     * Content-Encoding must be absent or exactly "gzip"; values such as "deflate" or "GZIP" throw.
     * The exception escapes processCall and becomes INTERNAL_ERROR in process.
     */
    private static InputStream prepareInputStream(@NotNull HttpServletRequest request) throws IOException {
        boolean isCompressed;
        final String contentEncoding = request.getHeader("Content-Encoding");
        if (contentEncoding == null) {
            isCompressed = false;
        } else if ("gzip".equals(contentEncoding)) {
            isCompressed = true;
        } else {
            throw Exceptions.illegalArgument("Unknown content encoding: %s", contentEncoding);
        }
        // Читаем запрос полностью в память.
        InputStream inputStream = request.getInputStream();
        // The whole body is read into memory first. For gzip, the GZIPInputStream then
        // decompresses from that byte array rather than from the connection.
        inputStream = forceReadStream(inputStream, isCompressed);

        if (isCompressed) {
            inputStream = new GZIPInputStream(inputStream);
        }
        if (LOG.isTraceEnabled()) {
            int logLimit = 10 * 1024;
            // The pushback buffer matches the 10,240-byte log limit. The bytes read for the trace
            // log can then be pushed back, so the XML parser still sees the decompressed body from
            // its start.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, logLimit);
            inputStream = pushbackInputStream;
            LOG.trace("REQUEST: " + LoggingUtils.limitedInputStreamRead(pushbackInputStream, logLimit));
        }
        return inputStream;
    }

    private static void processCall(
            String serviceName, String methodName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // An unknown service or method is answered with a normal XML error result, not an HTTP
        // error status.
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
        if (serviceCaller == null) {
            // Ошибка: не найден сервис.
            processError("Undefined service name: " + serviceName, serviceName, methodName, response);
            return;
        }
        ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
        if (methodCaller == null) {
            // Ошибка: не найден метод в сервисе
            String error = "Invalid method name, or method does not have @Op annotation: " + methodName;
            processError(error, serviceName, methodName, response);
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Will use %s for method %s", methodCaller, methodName));
        }

        // The body is read only after the service and method are resolved, so lookup errors never
        // read the request body.
        InputStream inputStream = prepareInputStream(request);

        // Чтение аргументов сервиса.
        ServiceParamsReader paramsReader = readParameters(methodCaller, inputStream);

        // A missing CLIENT_TYPE passes. Only a non-null value outside SUPPORTED_CLIENT_TYPES is
        // rejected.
        String clientType = (String) paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
        if (clientType != null && !SUPPORTED_CLIENT_TYPES.contains(clientType)) {
            String error = String.format("Unsupported client type: '%s'. Expected one of: %s", clientType,
                    SUPPORTED_CLIENT_TYPES);
            processError(error, serviceName, methodName, response);
            return;
        }

        /// Фиксация данных о запросе в ActivityManager
        RequestInfo requestInfo = createRequestInfo(methodCaller.getMethod(), paramsReader, request);
        // A non-null value means a call with the same id is already tracked. The method then
        // returns before the try block, so that other call's tracking and resources are left
        // untouched.
        ServiceMethodCallInfo otherCallInfo = RestoServiceLocator.get(ActivityManager.class).startTrackingServiceCall(
                requestInfo);
        if (otherCallInfo != null) {
            String error = String.format("Call with id '%s' already registered: %s.",
                    requestInfo.getCallId(), otherCallInfo);
            processError(error, serviceName, methodName, response);
            return;
        }
        try {
            // Resource limits are applied before the method runs; the release in finally pairs
            // with this acquire.
            RestrictionsHandler.acquireResource(requestInfo);

            ServiceMethodCallResult result = methodCaller.call(paramsReader, requestInfo);
            // The declared generic return type, such as List<Order> rather than the runtime class,
            // drives how the result is serialized.
            Type resultType = methodCaller.getMethod().getGenericReturnType();
            ServiceResult serviceResult = ServiceResult.wrapResult(resultType, result.getResult(),
                    result.getSideEffects());

            logServiceResult(serviceResult, serviceName, methodName, null, null);
            // Если в процессе не возникло ошибок, возвращаем результат распарсенного запроса.
            writeResult(response, serviceResult);
        } catch (Throwable e) {
            e = prepareError(e);
            ServiceResult result = ServiceResult.wrapError(methodCaller.getMethod(), e);
            logServiceResult(result, serviceName, methodName, e, null);
            writeResult(response, result);
        } finally {
            // закрываем Hibernate-сессию если она была открыта
            if (HibernateSession.isOpened()) {
                HibernateSession.close();
            }
            /// Перед выходом удаляем данные о запросе из ActivityManager
            RestoServiceLocator.get(ActivityManager.class).finishTrackingServiceCall(requestInfo.getCallId());
            RestrictionsHandler.releaseResource(requestInfo);
        }
    }

    private static ServiceParamsReader readParameters(ServiceMethodCaller methodCaller, InputStream is) {
        final XMLStreamReader reader = XmlInputStreamFactory.createReader(is);

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final ServiceParamsReader paramsReader = new ServiceParamsReader(methodCaller.getMethod(),
                methodCaller.getArgumentNames(), reader, entityManager);

        // In DB mode, parameters are read inside a DbEntityManager transaction, because the reader
        // is given the EntityManager and may load entities while parsing.
        if (RestoServiceLocator.DB_MODE) {
            RestoServiceLocator.get(DbEntityManager.class).runTransacted(paramsReader::read);
        } else {
            paramsReader.read();
        }
        return paramsReader;
    }

    private static RequestInfo createRequestInfo(
            @NotNull Method method,
            @NotNull ServiceParamsReader paramsReader,
            @NotNull HttpServletRequest request
    ) {
        // The user comes from the session remembered on this thread in processRequestInSession. It
        // is null for anonymous calls.
        User user = TerminalSessionImpl.getUserSafe();
        String clientCallIdHeader = MdcUtils.getRequestToken();
        Guid clientCallIdXml = (Guid) paramsReader.getSpecialArg(SpecialArg.CLIENT_CALL_ID);
        boolean isLongPolling = method.getAnnotation(LongPolling.class) != null;
        // RequestCallIdHelper receives the header id (via MDC) and the XML CLIENT_CALL_ID and
        // creates a new id when needed. That id is the key ActivityManager uses to detect
        // duplicate calls.
        return RequestInfoFactory.createServiceCallRequest(
            RequestCallIdHelper.newRequestIdIfNull(clientCallIdHeader, clientCallIdXml),
            method.getDeclaringClass().getSimpleName(),
            method.getName(),
            paramsReader.getArgumentMap(),
            paramsReader.getSpecialArgs(),
            user == null ? null : user.getId(),
            user == null ? null : user.getLoginNameOrCode(),
            new Date(),
            request,
            isLongPolling
        );
    }

    private static void processError(String error, String serviceName, String methodName, HttpServletResponse response) {
        // Used for lookup and validation failures. It is logged with the text message and no
        // throwable.
        ServiceResult result = ServiceResult.errorMessage(error);
        logServiceResult(result, serviceName, methodName, null, error);
        writeResult(response, result);
    }

    private static Throwable prepareError(Throwable e) {
        // The database error code is decoded from the original exception, before any out-of-memory
        // wrapping.
        DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);
        // If any cause in the chain is an OutOfMemoryError, e is replaced by a displayable
        // FATAL_MEMORY exception. The branch below then works on that wrapped exception.
        if (RestoException.hasCauseOfType(e, OutOfMemoryError.class)) {
            // пробрасываем как Err.FATAL_MEMORY
            e = DisplayableException.build(e, Err.FATAL_MEMORY, null,
                    RestoServerErrors.Service_call_failed_with_out_of_memory);
        }
        final Throwable resultException;
        // INTERNAL_ERROR means the failure is not a recognized database error, so only a
        // DisplayableException already in the cause chain is surfaced.
        if (errorCode == DatabaseErrorCode.INTERNAL_ERROR) {
            // если это не признанная ошибка БД просто выполняем попытку найти DisplayableException в иерархии исключений.
            resultException = DisplayableException.wrapDisplayableCauseIfPresent(e);
        } else {
            // Формируем отображаемое исключение с кодом ошибки БД,
            // в message пишем сообщения всех причин исходного исключения.
            String body = "Caused by: " + RestoException.getAllCausesMessage("\n", e);
            // Example: a recognized database error whose causes carry "msg1" and "msg2" gives a
            // displayable exception with the body "Caused by: msg1\nmsg2" and the decoded error
            // code.
            resultException = DisplayableException.build(e, errorCode,
                    /* message */body, /* code */ errorCode);
        }
        return resultException;
    }

    private static ConnectionResult logException(@NotNull Level level, boolean showStacktrace,
                                                 @NotNull HttpServletRequest request, @NotNull Exception e,
                                                 int httpStatus, @NotNull ConnectionResult connectionResult) {
        // The message is built only when the level is enabled. connectionResult is returned either
        // way, so each catch in process can assign it in one expression.
        if (LOG.isEnabledFor(level)) {
            String message = String.format("Error processing service request [%s]. Returning [%s] with extra header " +
                            "[%s: %s] due to %s",
                    request.getRequestURI(),
                    httpStatus,
                    RPCHeaders.AUTH_RESULT.getName(),
                    connectionResult,
                    e);
            if (showStacktrace) {
                LOG.log(level, message, e);
            } else {
                // Without showStacktrace, only the message goes out at the chosen level, and the
                // stack trace is written solely at TRACE.
                LOG.log(level, message + " (see TRACE log for stacktrace)");
                if (LOG.isTraceEnabled()) {
                    LOG.trace(message, e);
                }
            }
        }
        return connectionResult;
    }

    private static void logServiceResult(ServiceResult result, String serviceName, String methodName,
                                         @Nullable Throwable error, @Nullable String message) {
        // The first line of the error's message, trimmed. A blank result becomes null, so the
        // error suffix is left out.
        String errorMessage = StringUtils.trimToNull(StringUtils.substringBefore(WithMessageOnly.getFrom(error), "\n"));
        // Example: a missing service logs "Service call 'X.save' failed: Undefined service name:
        // X, entitiesUpdates: null", because %d prints a null size as "null".
        String serviceCallResult = String.format("Service call '%s.%s' %s%s%s, entitiesUpdates: %d",
                serviceName, methodName,
                result.isSuccess() ? "succeeded" : "failed",
                message == null ? "" : String.format(": %s", message),
                errorMessage == null ? "" : String.format(": %s: %s",
                        error == null ? null : error.getClass().getSimpleName(), errorMessage),
                result.getEntitiesUpdate() == null ? null : result.getEntitiesUpdate().size());

        switch (result.getResultStatus()) {
            case SYSTEM_ERROR:
                LOG.error(serviceCallResult, error);
                break;
            case DISPLAYABLE_ERROR:
                LOG.warn(serviceCallResult, error);
                break;
            // A recoverable warning goes to WARN as a one-line message and to INFO with the
            // throwable attached.
            case RECOVERABLE_WARNING:
                //в WARN только сообщение, стек пишется в INFO
                LOG.warn(serviceCallResult + " (see full.log)");
                LOG.info(serviceCallResult, error);
                break;
            case SUCCESS:
                LOG.info(serviceCallResult, error);
                break;
            // Any other status is logged at FATAL.
            default:
                LOG.fatal(serviceCallResult, error);
                break;
        }
    }

    private static void writeResult(HttpServletResponse response, ServiceResult serviceResult) {
        // The measured time covers serialization and writing, and it is recorded in finally even
        // when writing fails.
        long timeStart = System.nanoTime();
        // The response XML is collected in memory only when response tracing is enabled.
        Writer logWriter = RESPONSE_LOG.isTraceEnabled() ? new StringWriter() : null;
        try {
            // Encoding and content type are set before getWriter, because the Servlet API ignores
            // setCharacterEncoding once the writer has been obtained.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/xml");

            final PrintWriter responseWriter = response.getWriter();
            // Writer считает записанные символы и при трассировке копирует их в лог
            final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(new Writer(responseWriter) {
                // Adds up the characters passed through the two write methods for the size
                // messages in logCount.
                int count;

                @Override
                public void write(int c) {
                    responseWriter.write(c);
                    incCount(1);
                    // Failures while copying to the log writer are swallowed, so tracing cannot
                    // break the response.
                    if (logWriter != null) {
                        try {
                            logWriter.write(c);
                        } catch (Throwable ignore) {
                            // ignore
                        }
                    }
                }

                @Override
                public void write(@NotNull char[] cbuf, int off, int len) {
                    responseWriter.write(cbuf, off, len);
                    incCount(len);
                    if (logWriter != null) {
                        try {
                            logWriter.write(cbuf, off, len);
                        } catch (Throwable ignore) {
                            // ignore
                        }
                    }
                }

                private void incCount(int len) {
                    count += len;
                }

                @Override
                public void flush() {
                    logCount("so far");
                    responseWriter.flush();
                }

                @Override
                public void close() {
                    logCount("total");
                    responseWriter.close();
                }

                private void logCount(String reason) {
                    if (LOG.isDebugEnabled()) {
                        // Example: a count of 3,145,728 prints "3145728 bytes (3.00 MiB)", since 1
                        // << 20 is 1,048,576.
                        LOG.debug(String.format("Service call result: %d bytes (%.2f MiB) written %s (uncompressed)",
                                count, (double) count / (1 << 20),
                                reason));
                    }
                }
            });
            // The document is an XML declaration and a root <result> element holding whatever
            // serviceResult.writeTo emits.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("result");
            serviceResult.writeTo(writer);
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing the XML writer reaches the wrapper's close, which logs the total count and
            // closes the response writer.
            writer.close();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            long timeFinish = System.nanoTime();
            ServiceMethodCallStatistic.logWriteTime(timeFinish - timeStart);
            // The collected XML is logged after writing even if writing failed partway. Failures
            // while tracing are only logged as warnings.
            if (logWriter != null) {
                try {
                    if (RESPONSE_LOG.isTraceEnabled()) {
                        RESPONSE_LOG.trace(String.format("Result XML:%n%s", logWriter));
                    }
                } catch (Throwable e) {
                    LOG.warn.format(e, "Trace failed");
                }
            }
        }
    }

    @Nullable
    public static HttpServletRequest getHttpRequest() {
        // Null when no service call is in progress on the current thread.
        return TL_HTTP_REQUEST.get();
    }

    /**
     * Force the request to read into memory.
     */
    private static InputStream forceReadStream(InputStream stream, boolean isCompressed) throws IOException {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Performing force read of request...");
            }
            // Reads until end of stream. The logged size is the size as received, so it is the
            // compressed size for gzip bodies.
            byte[] bytes = ByteStreams.toByteArray(stream);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Request size is %d bytes (%s)",
                        bytes.length, isCompressed ? "compressed" : "uncompressed"));
            }
            return new ByteArrayInputStream(bytes);
        } finally {
            // The request stream is closed whether or not reading succeeded.
            stream.close();
        }
    }

}
