/*
 * Sends one service method call to another server over HTTP as an XML document and turns the XML
 * reply back into that method's return value. The public call method builds a RemoteCall from the
 * service class, method name and arguments, then runs RemoteCall.perform once per attempt. Each
 * attempt opens a PUT connection, sets the auth and tracing headers, and streams the arguments
 * through optional gzip and a filter. It then checks the HTTP status and deserializes the reply in
 * readResult. A failure is logged and classified by isRetryAllowed; a retryable one gets a fresh
 * call id and another attempt after retryInterval, up to retryAttempts in all. Instances come from
 * a static, replaceable factory, and the instance settings are read on every attempt, so they take
 * effect for the next call.
 */
package resto.replication;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CompoundConverter;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RPCHeaders;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServiceResult;
import resto.rpc.SpecialArg;
import resto.security.passwords.RestoPasswordEncoderUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.io.CompositeFilteredInputStream;
import resto.utils.io.CompositeFilteredOutputStream;
import resto.utils.io.StreamFilter;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Performs remote call on other server instance.
 */
public class RemoteServiceCaller {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final Function<RemoteServerSettings, RemoteServiceCaller> DEFAULT_SERVICE_CALLER_FACTORY =
    // Naturally, new caller's locale must be the same as server locale.
    // Unfortunately, if caller is created outside RestoExecutor, RestoExecutorContext is not defined.
    // So we fetch defaultLocale (inside of RestoMessageSourceAccessor) instead of useServerLocale(). 
            serverSettings -> {
                // Fills in what the constructor leaves at defaults: the request locale and the
                // compression flag from RestoProperties. Retry settings stay at one attempt.
                final RemoteServiceCaller caller = new RemoteServiceCaller(serverSettings);
                caller.setRequestLocale(RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocale());
                caller.setEnableCompression(RestoServiceLocator.get(RestoProperties.class).isRemoteCallCompressionEnabled());
                return caller;
            };

    /**
     * Never null after construction, and it must carry a password or a secret because the
     * constructor rejects settings with neither.
     */
    private RemoteServerSettings serverSettings;
    /**
     * When null, no Accept-Language header is sent.
     */
    private Locale requestLocale;

    /**
     * Only affects the request: it gzips the body and adds both Accept-Encoding and
     * Content-Encoding. The reply is decoded from its own Content-Encoding whatever this flag
     * holds.
     */
    private boolean enableCompression;
    /**
     * Total number of attempts including the first. The setter keeps it at least 1, and the
     * default of 1 means a failure is not retried.
     */
    private int retryAttempts;
    /**
     * Milliseconds slept between attempts; the default is 1000.
     */
    private long retryInterval;
    /**
     * Milliseconds handed to HttpURLConnection; 0 there means no timeout.
     */
    private int connectTimeout;
    private int readTimeout;
    /**
     * Polled before each attempt, so an interruption stops the next attempt but not one already
     * sending.
     */
    private OperationProcessController processController;
    /**
     * Wraps the outgoing stream outside gzip, so it sees the plain XML before compression.
     */
    private StreamFilter outputStreamFilter;
    /**
     * Wraps the incoming stream last, after gunzip and debug logging.
     */
    private StreamFilter inputStreamFilter;

    /**
     * Static and shared by every newInstance call in the process; the setter replaces it for all
     * later instances.
     */
    private static Function<? super RemoteServerSettings, ? extends RemoteServiceCaller> serviceCallerFactory = DEFAULT_SERVICE_CALLER_FACTORY;

    /**
     * Checked before RETRY_DENIED, so a class matching both lists is retried.
     */
    private static final Set<Class<? extends Throwable>> RETRY_ALLOWED = new HashSet<>();
    /**
     * Array form of RETRY_ALLOWED, built once in the static block for RepeatExceptionHolder.
     */
    private static final Class[] RETRY_ALLOWED_ARRAY;

    private static final Set<Class<? extends Throwable>> RETRY_DENIED = new HashSet<>();

    /**
     * Answer for throwables matching neither list.
     */
    private static final boolean DEFAULT_RETRY = false;

    static Function<? super RemoteServerSettings, ? extends RemoteServiceCaller> getServiceCallerFactory() {
        return serviceCallerFactory;
    }

    /**
     * Passing null restores the default factory instead of storing null, so newInstance always has
     * a factory to apply.
     */
    static void setServiceCallerFactory(Function<? super RemoteServerSettings, ? extends RemoteServiceCaller> serviceCallerFactory) {
        if (serviceCallerFactory != null) {
            RemoteServiceCaller.serviceCallerFactory = serviceCallerFactory;
        } else {
            RemoteServiceCaller.serviceCallerFactory = DEFAULT_SERVICE_CALLER_FACTORY;
        }
    }

    static {
        // IOException covers its subclasses too, such as refused connections and read timeouts.
        RETRY_ALLOWED.add(IOException.class);
        RETRY_DENIED.add(XMLStreamException.class);
        RETRY_DENIED.add(RestoException.class);
        // Runs after both sets are filled; static fields declared above are initialized before
        // this block in textual order.
        RETRY_ALLOWED_ARRAY = Arrays.copyOf(RETRY_ALLOWED.toArray(), RETRY_ALLOWED.toArray().length, Class[].class);
    }

    /**
     * Timeouts are read from RestoProperties via the service locator here, so the locator must be
     * ready before any caller is created. Compression starts false unless a factory turns it on.
     */
    protected RemoteServiceCaller(@NotNull RemoteServerSettings serverSettings) {
        requestLocale = null;
        retryAttempts = 1;
        retryInterval = 1000;
        connectTimeout = RestoServiceLocator.get(RestoProperties.class).getRemoteCallConnectTimeout();
        readTimeout = RestoServiceLocator.get(RestoProperties.class).getRemoteCallTimeout();
        processController = null;
        outputStreamFilter = null;
        inputStreamFilter = null;
        if (serverSettings.getPassword() == null && serverSettings.getSecret() == null)
            throw new IllegalArgumentException("Password or secret must be not null.");
        this.serverSettings = serverSettings;
    }

    /*
     * Call the method on server. All parameters are serialized using XMLConverter
     */
    public <T, R> R call(final Class<T> serviceClass, final String methodName, final Object... args) {
        // Convenience form with no extra request headers.
        return call(serviceClass, methodName, Maps.<RPCHeaders, String> newHashMap(), args);
    }

    @VisibleForTesting
    @SuppressWarnings("unchecked")
    public <T, R> R call(final Class<T> serviceClass, final String methodName,
            @NotNull final Map<RPCHeaders, String> requestHeaders, final Object... args) {
        // Requires that the current thread is not inside a RestoExecutor context.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();
        // One id per attempt: it is replaced before each retry, so the server sees every attempt
        // as a separate call.
        Guid callId = RequestCallIdHelper.newRequestId();

        Map<SpecialArg, String> specialArgs = new EnumMap<>(SpecialArg.class);
        // Travels in the body as a special argument and tells the receiving side the caller is a
        // server.
        specialArgs.put(SpecialArg.CLIENT_TYPE, "SERVER");
        // The RemoteCall constructor checks the method exists and the argument count matches. It
        // runs outside the retry loop, so those RestoExceptions escape directly and are never
        // retried or wrapped.
        RemoteCall call = new RemoteCall(callId, serviceClass, methodName, args, specialArgs, requestHeaders);
        Exception exception = null;

        // Example with retryAttempts 3 and two IOExceptions followed by success: attempts 1 and 2
        // fail and sleep, and attempt 3 returns. A non-retryable failure leaves the loop at once
        // through break.
        int attempt = 1;
        while (attempt <= getRetryAttempts()) {
            // Checked before every attempt, including the first.
            if (processController != null && processController.isInterrupted()) {
                throw DisplayableException.build(null, Err.CONNECT_SERVER_RPC, null, RestoServerErrors.Remote_call_is_interrupted);
            }
            // Same key for every attempt to the same method and server, so RepeatExceptionHolder
            // can tell a repeat failure from a first one, and completed clears it on success.
            final String logKey = String.format("%s.%s to %s", serviceClass.getSimpleName(), methodName, serverSettings);
            try {
                final Object result = call.perform();
                RepeatExceptionHolder.INSTANCE.completed(logKey);
                return (R) result;
            } catch (final Exception e) {
                // A repeated failure is logged without the stack trace to keep logs short; a first
                // failure gets the full trace.
                final boolean repeated = RepeatExceptionHolder.INSTANCE.isOccurredAgain(logKey, e, RETRY_ALLOWED_ARRAY);
                final String message = String.format("Remote call %s.%s() (callId: %s, callHash: %s, attempt: %s): %s: %s",
                        serviceClass.getSimpleName(), methodName, callId, MdcUtils.generateShortToken(callId), repeated ? "repeated"
                                : "first", LocalizationUtil.getMessage(RestoServerErrors.Remote_call_try_failed, attempt, getRetryAttempts()),
                        RestoException.getAllCausesMessage(", ", e));
                if (repeated) {
                    LOG.warn(message);
                } else {
                    LOG.warn(message, e);
                }
                // Only the latest failure is kept and reported after the loop.
                exception = e;

                // A retry needs a new id on both the header and the CLIENT_CALL_ID special
                // argument, and setCallId updates both.
                if (isRetryAllowed(e)) {
                    callId = RequestCallIdHelper.newRequestId();
                    call.setCallId(callId);
                    try {
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException ie) {
                        // An interrupt during the wait ends the whole call, keeping the
                        // InterruptedException as the cause.
                        throw DisplayableException.build(ie, Err.CONNECT_SERVER_RPC, null, RestoServerErrors.Remote_call_is_interrupted);
                    }
                    attempt = attempt + 1;
                } else
                    break;
            }
        }
        // Reached with no stored exception only if no attempt ran.
        if (exception == null)
            throw DisplayableException.build(null, Err.CONNECT_SERVER_RPC, null, RestoServerErrors.Remote_call_no_tries_has_done);

        // DisplayableExceptions from perform already carry a specific message, such as
        // unauthorized or forbidden, so they are rethrown unchanged. Anything else is wrapped with
        // the generic failure message and its own text.
        if (exception instanceof DisplayableException)
            throw (DisplayableException) exception;
        throw DisplayableException.build(exception, Err.CONNECT_SERVER_RPC, exception.getMessage(), RestoServerErrors.Remote_call_failed);
    }

    /**
     * Unwraps RestoException causes first. A RestoException wrapping an IOException gives true. A
     * RestoException wrapping an XMLStreamException, or one with no cause, gives false. An
     * unrelated runtime exception falls through to DEFAULT_RETRY, which is false.
     */
    public static boolean isRetryAllowed(Throwable e) {
        if (e instanceof RestoException && e.getCause() != null) {
            return isRetryAllowed(e.getCause());
        } else {
            for (Class<? extends Throwable> cls : RETRY_ALLOWED) {
                if (cls.isAssignableFrom(e.getClass())) {
                    return true;
                }
            }

            for (Class<? extends Throwable> cls : RETRY_DENIED) {
                if (cls.isAssignableFrom(e.getClass())) {
                    return false;
                }
            }

            // By default it is not allowed to retry.
            return DEFAULT_RETRY;
        }
    }

    @NotNull
    public static RemoteServiceCaller newInstance(@NotNull final RemoteServerSettings serverSettings) {
        // A factory that returns null causes a NullPointerException naming the settings, so
        // callers never receive null.
        return Objects.requireNonNull(serviceCallerFactory.apply(serverSettings), "serviceCallerFactory returned null for " + serverSettings);
    }

    public static RemoteServiceCaller newInstanceWithCompression(final RemoteServerSettings serverSettings, boolean enableCompression) {
        final RemoteServiceCaller caller = newInstance(serverSettings);
        // Applied after the factory, so it overrides the compression value the factory chose.
        caller.setEnableCompression(enableCompression);
        return caller;
    }

    public static RemoteServiceCaller newInstanceWithRetry(@NotNull final RemoteServerSettings serverSettings, int retryAttempts, long retryInterval) {
        final RemoteServiceCaller caller = newInstance(serverSettings);
        // The setter rejects counts below 1. The interval is stored without checks.
        caller.setRetryAttempts(retryAttempts);
        caller.setRetryInterval(retryInterval);
        return caller;
    }

    public RemoteServerSettings getServerSettings() {
        return serverSettings;
    }

    public Locale getRequestLocale() {
        return requestLocale;
    }

    public void setRequestLocale(Locale requestLocale) {
        this.requestLocale = requestLocale;
    }

    public void useServerLocale() {
        // Reads the locale from the default locale accessor, which per the comment on the default
        // factory depends on a RestoExecutor context being present.
        setRequestLocale(RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocaleAccessor().getLocale());
    }

    public boolean isEnableCompression() {
        return enableCompression;
    }

    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        // Zero or negative counts are rejected because the loop would then make no attempt.
        if (retryAttempts <= 0)
            throw Exceptions.illegalArgument("Retry attempts count must be greater than zero.");
        this.retryAttempts = retryAttempts;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public OperationProcessController getProcessController() {
        return processController;
    }

    public void setProcessController(OperationProcessController processController) {
        this.processController = processController;
    }

    public StreamFilter getOutputStreamFilter() {
        return outputStreamFilter;
    }

    public void setOutputStreamFilter(StreamFilter outputStreamFilter) {
        this.outputStreamFilter = outputStreamFilter;
    }

    public StreamFilter getInputStreamFilter() {
        return inputStreamFilter;
    }

    public void setInputStreamFilter(StreamFilter inputStreamFilter) {
        this.inputStreamFilter = inputStreamFilter;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Full class that describe calling of remote service.
     */
    private class RemoteCall {
        /**
         * Resolved once in the constructor. It supplies argument names and types for the request
         * and the generic return type for reading the reply.
         */
        private ServiceMethodCaller methodCaller;
        /**
         * Replaced on retries through setCallId; perform sends it as the correlation header.
         */
        private Guid callId;
        private String serviceName;
        private String methodName;
        /**
         * Copied into a new map, so later changes to the caller's map do not affect retries.
         */
        private final Map<RPCHeaders, String> requestHeaders;
        /**
         * Held as given and serialized again on each attempt.
         */
        private Object[] arguments;
        private final Map<SpecialArg, String> specialArguments;

        private <T> RemoteCall(final Guid callId, final Class<T> serviceClass, final String methodName, final Object[] arguments,
                final Map<SpecialArg, String> specialArguments, final Map<RPCHeaders, String> requestHeaders) {
            // Both maps must exist before setCallId runs, because it writes into specialArguments.
            this.specialArguments = Maps.newLinkedHashMap();
            this.requestHeaders = Maps.newLinkedHashMap();
            setCallId(callId);
            final ServiceCaller<T> serviceCaller = ServiceCaller.of(serviceClass);
            this.serviceName = serviceCaller.getServiceName();
            this.methodName = methodName;
            this.arguments = arguments;
            this.specialArguments.putAll(specialArguments);
            this.requestHeaders.putAll(requestHeaders);

            methodCaller = serviceCaller.getMethodCaller(methodName);
            if (methodCaller == null)
                throw RestoException.format("Service '%s' method '%s' not found", serviceName, methodName);

            // Check that provided argument count corresponds to method's expected count.
            final String[] argNames = methodCaller.getArgumentNames();
            // Guarantees arguments, argument names and parameter types line up by index in
            // writeArguments.
            if (argNames.length != arguments.length) {
                throw RestoException.format("Wrong number of arguments while calling %s.%s. Expected %d, actual %d", serviceName, methodName, argNames.length,
                        arguments.length);
            }
        }

        /**
         * Keeps the callId field and the CLIENT_CALL_ID special argument in step, so header and
         * body report the same id.
         */
        public final void setCallId(Guid callId) {
            this.callId = callId;
            this.specialArguments.put(SpecialArg.CLIENT_CALL_ID, this.callId.format());
        }

        /**
         * Writes an args root element with one child per argument, tagged with its parameter name
         * and serialized by its generic parameter type. The special arguments follow as strings.
         * Each value gets a fresh InternalEntitiesCache, so entity bookkeeping is not shared
         * between arguments. The given stream is left for perform to close.
         */
        public void writeArguments(final OutputStream outputStream) {
            try {
                final String[] argNames = methodCaller.getArgumentNames();
                final Type[] argTypes = methodCaller.getMethod().getGenericParameterTypes();
                final XMLStreamWriter xmlWriter = XmlOutputStreamFactory.createWriter(outputStream);
                xmlWriter.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
                xmlWriter.writeStartElement("args"); //$NON-NLS-1$
                for (int i = 0; i < arguments.length; ++i) {
                    final Object value = arguments[i];
                    final Type type = argTypes[i];
                    XMLConverter.INSTANCE.writeWithTag(type, xmlWriter, value, argNames[i], new InternalEntitiesCache(),
                            ServiceMethodCaller.ENTITY_SERIALIZATION_STRATEGY);
                    // Flushes after each argument so the serialized bytes reach the underlying
                    // stream as they are produced.
                    xmlWriter.flush();
                }

                // Iterates the enum rather than the map, so special arguments always appear in
                // enum declaration order.
                for (SpecialArg arg : SpecialArg.values()) {
                    if (specialArguments.containsKey(arg)) {
                        XMLConverter.INSTANCE.writeWithTag(String.class, xmlWriter, specialArguments.get(arg), arg.getName(),
                                new InternalEntitiesCache(), ServiceMethodCaller.ENTITY_SERIALIZATION_STRATEGY);
                    }
                }

                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
                xmlWriter.flush();
                xmlWriter.close();
            } catch (XMLStreamException e) {
                // The wrap keeps the XMLStreamException as the cause, which isRetryAllowed treats
                // as not retryable.
                LOG.warn.format(e, "Can't serialize method arguments"); //$NON-NLS-1$
                throw RestoException.wrap(e).format("Can't serialize method arguments"); //$NON-NLS-1$
            }
        }

        /**
         * Makes exactly one HTTP exchange. For a server URL with a trailing space, service Foo and
         * method bar, the target is the trimmed URL plus /services/Foo?methodName=bar.
         */
        protected Object perform() {
            final String requestMethod = "PUT"; //$NON-NLS-1$
            final String requestUrl = String.format("%s/services/%s?methodName=%s", //$NON-NLS-1$
                    serverSettings.getUrl().trim(), this.serviceName.trim(), this.methodName.trim());

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                connection.setRequestMethod(requestMethod);
                connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8"); //$NON-NLS-1$//$NON-NLS-2$
                if (enableCompression) {
                    connection.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
                    connection.setRequestProperty("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (requestLocale != null) {
                    connection.setRequestProperty("Accept-Language", requestLocale.toLanguageTag()); //$NON-NLS-1$ 
                }
                // Carries the current attempt's id, so it changes on each retry.
                connection.setRequestProperty(RPCHeaders.CORRELATION_ID.getName(), callId.format());
                if (serverSettings.getTerminalId() != null) {
                    connection.setRequestProperty(RPCHeaders.TERMINAL_ID.getName(), serverSettings.getTerminalId().toString());
                }
                connection.setRequestProperty(RPCHeaders.LOGIN.getName(), serverSettings.getLoginName());
                // A password is sent only as a SHA-1 hash, and it takes precedence when both
                // password and secret are set. The secret is sent as is.
                if (serverSettings.getPassword() != null) {
                    connection.setRequestProperty(RPCHeaders.PASSWORD_HASH.getName(),
                            RestoPasswordEncoderUtils.encodeRawToSha1(serverSettings.getPassword()));
                } else if (serverSettings.getSecret() != null) {
                    connection.setRequestProperty(RPCHeaders.TERMINAL_TOKEN.getName(), serverSettings.getSecret());
                } else
                    throw new IllegalArgumentException("Password or secret must be not null.");
                connection.setRequestProperty(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription());
                connection.setRequestProperty(RPCHeaders.AUTH_TYPE.getName(), "SERVER");
                // Applied last, so an extra header with the same name replaces any value set
                // above.
                for (final Map.Entry<RPCHeaders, String> header : requestHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey().getName(), header.getValue());
                }

                // Needed before connecting so the connection accepts a request body.
                connection.setDoOutput(true);
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Executing remote service method: %s %s (callId: %s, callHash: %s)", requestMethod, requestUrl,
                            callId, MdcUtils.generateShortToken(callId)));
                }

                connection.connect();

                // Writes pass through the filter first, then gzip, then the socket.
                OutputStream outputStream = connection.getOutputStream();
                if (enableCompression) {
                    outputStream = new GZIPOutputStream(outputStream);
                }
                if (outputStreamFilter != null) {
                    outputStream = new CompositeFilteredOutputStream(outputStream, outputStreamFilter);
                }

                writeArguments(outputStream);
                // Closing finishes the gzip trailer and the body; it must happen before the
                // response code is read.
                outputStream.close();

                final int resultCode = connection.getResponseCode();
                // A 401 reply uses the error body as detail when one is present, and a 403 reply
                // uses the status text. Any other non-200 code, for example 500, becomes a
                // server-error message carrying the code and reason.
                if (resultCode != HttpURLConnection.HTTP_OK) {
                    if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        final String errorMessage = connection.getErrorStream() == null ? connection.getResponseMessage() : IOUtils.toString(
                                connection.getErrorStream(), "UTF-8");
                        throw DisplayableException.message(RestoServerErrors.Remote_call_unauthorized)
                                .code(Err.CONNECT_SERVER_RPC)
                                .cause(
                                        RestoException.format("HTTP status %d '%s' while executing remote method: %s",
                                                HttpURLConnection.HTTP_UNAUTHORIZED, errorMessage, requestUrl));
                    } else if (resultCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw DisplayableException
                                .message(RestoServerErrors.Remote_call_forbidden)
                                .code(Err.CONNECT_SERVER_RPC)
                                .cause(
                                        RestoException.format("HTTP status %d '%s' while executing remote method: %s",
                                                HttpURLConnection.HTTP_FORBIDDEN, connection.getResponseMessage(), requestUrl));
                    }

                    throw DisplayableException.message(RestoServerErrors.Remote_call_server_error, resultCode, connection.getResponseMessage())
                            .code(Err.CONNECT_SERVER_RPC)
                            .format("HTTP status %d '%s' while executing remote method: %s", resultCode, connection.getResponseMessage(),
                                    requestUrl);
                }

                InputStream inputStream = connection.getInputStream();
                final String contentEncoding = connection.getContentEncoding();
                // Only gzip is understood. Any other declared encoding is rejected, and no header
                // means the body is read as is.
                if (contentEncoding != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Response content encoding: " + contentEncoding);
                    }
                    if ("gzip".equals(contentEncoding)) {
                        inputStream = new GZIPInputStream(inputStream);
                    } else {
                        throw RestoException.format("Unsupported content encoding: %s", contentEncoding);
                    }
                }
                if (LOG.isDebugEnabled()) {
                    // Logs a limited portion of the decompressed reply at debug level while it is
                    // read.
                    inputStream = LoggingUtils.limitedLog(LOG, Level.DEBUG, "Service result: {0}", inputStream);
                }
                if (inputStreamFilter != null) {
                    inputStream = new CompositeFilteredInputStream(inputStream, inputStreamFilter);
                }

                return readResult(requestUrl, inputStream);
            } catch (final IOException e) {
                throw DisplayableException.message(RestoServerErrors.Remote_call_server_is_not_available).code(Err.CONNECT_SERVER_RPC)
                        .cause(RestoException.wrap(e, Err.CONNECT_SERVER_RPC)
                                .format("I/O error while executing remote method: %s", requestUrl));
            } finally {
                // Runs on success and failure alike. A failing disconnect is only logged, so it
                // cannot replace the result or the original exception.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        LOG.warn.format(e, "Failed to disconnect connection to %s", requestUrl);
                    }
                }
            }
        }

        /**
         * Builds the converter from the method's generic return type and reads the whole XML reply
         * into a ServiceResult. Entities are resolved through a conversion context backed by the
         * local EntityManager. The time spent deserializing is recorded in the call statistics
         * before the value is taken out.
         */
        private Object readResult(final String serviceUrl, final InputStream inputStream) {
            final Type resultType = methodCaller.getMethod().getGenericReturnType();
            final CompoundConverter<ServiceResult> converter = ServiceResult.getConverter(resultType);
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
            long timeStart = System.nanoTime();
            ServiceResult result = converter.read(XmlInputStreamFactory.createReader(inputStream), new HashMap<>(), context,
                    EntitiesCutoffStrategies.getPersistedEntityStrategy());
            long timeFinish = System.nanoTime();
            ServiceMethodCallStatistic.logDeserializationTime(timeFinish - timeStart);
            // Entities the reply refers to but that could not be resolved locally make the call
            // fail instead of returning an object graph with gaps.
            if (!context.getUninitializedEntities().isEmpty()) {
                throw RestoException.format("Undefined entities in response: %s", context.formatUninitializedEntities());
            }
            // The value comes out through ServiceResult.getResult, which also receives the URL.
            return result.getResult(serviceUrl);
        }
    }
}
