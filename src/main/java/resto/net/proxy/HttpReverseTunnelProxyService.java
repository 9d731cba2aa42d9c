/*
 * Pairs server threads that need an HTTP request executed with remote terminals that fetch work by
 * long polling. executeReverseProxiedRequest places a request on the target terminal's queue,
 * registers a one-slot response queue under the request id, and blocks on it. The terminal calls
 * waitHttpRequest to take the next request, runs it, and calls reportHttpResponse, which puts the
 * result into that response queue. The three concurrent maps are the shared state between these
 * calls. A terminal's request queue exists only after that terminal has polled, and it is removed
 * when a request times out without being taken.
 */
package resto.net.proxy;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRemoteException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.localization.generated.RestoServerErrors;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

/**
 * Reverse HTTP tunneling support
 */
@RemoteService(name = "httpReverseTunnelProxyService")
public class HttpReverseTunnelProxyService implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Capacity of each terminal's request queue; once 50 requests are waiting,
     * ArrayBlockingQueue.add throws IllegalStateException for the next one.
     */
    private static final int DEFAULT_PROXY_QUEUE_SIZE = 50;

    /**
     * KEY: proxy terminal id
     * VALUE: waiting proxied requests
     */
    private final ConcurrentMap<Guid, BlockingQueue<ProxiedRequestDto>> pendingRequests = new ConcurrentHashMap<>();

    /**
     * KEY: request id
     * VALUE: waiting proxied response
     */
    private final ConcurrentMap<Guid, BlockingQueue<ProxiedResponseDto>> expectedResponses = new ConcurrentHashMap<>();

    /**
     * KEY: request id
     * VALUE: proxy terminal id the request was sent to
     */
    private final ConcurrentMap<Guid, Guid> expectedResponseTerminals = new ConcurrentHashMap<>();

    public HttpReverseTunnelProxyService() {
        LOG.info("Service instance created");
    }

    @Override
    public void initialize() {
        // nothing
    }

    /**
     * Executes request with proxy
     */
    @NotNull
    public ProxiedResponseDto executeReverseProxiedRequest(@NotNull Guid terminalId, @NotNull ProxiedRequestDto requestDto, long waitTimeoutMillis) {

        // The entity is loaded only to build a readable name; if it is not found, the name falls
        // back to the id.
        Terminal terminal = RestoServiceLocator.get(EntityManager.class).get(Terminal.class, terminalId);
        String terminalName = buildTerminalName(terminal, terminalId);
        BlockingQueue<ProxiedRequestDto> requestQueue = pendingRequests.get(terminalId);

        // A missing queue means this terminal has not polled since startup, or its queue was
        // dropped after an earlier unclaimed timeout.
        if (requestQueue == null) {
            throw DisplayableException
                    .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                    .code(Err.CONNECT_EGAIS_PROXY)
                    .format("Reverse proxy %s '%s' is not connected", terminalId, terminalName);
        }

        try {
            // Capacity 1 because exactly one response is expected per request id.
            BlockingQueue<ProxiedResponseDto> responseQueue = new ArrayBlockingQueue<>(1);
            BlockingQueue<ProxiedResponseDto> oldResponseQueue = expectedResponses.put(requestDto.getRequestId(), responseQueue);
            if (oldResponseQueue != null) {
                throw RestoException.format("Pending request with same id %s already exists when trying to add %s", requestDto.getRequestId(), requestDto);
            }
            // Records the target terminal so that reportHttpResponse accepts a result only from
            // the terminal the request was sent to.
            expectedResponseTerminals.put(requestDto.getRequestId(), terminalId);
            // Can throw IllegalStateException when the terminal's queue is full; the finally block
            // still clears this request's entries.
            requestQueue.add(requestDto);
            ProxiedResponseDto responseDto = responseQueue.poll(waitTimeoutMillis, TimeUnit.MILLISECONDS);
            if (responseDto == null) {
                // removeIf returns true only if the request was still queued, meaning the terminal
                // never took it. Dropping the queue makes later calls fail fast until the terminal
                // polls again and waitHttpRequest recreates the queue.
                if (requestQueue.removeIf(r -> r.getRequestId().equals(requestDto.getRequestId()))) {
                    // proxy did not receive request, not online or just busy, delete this queue
                    pendingRequests.remove(terminalId);
                    throw DisplayableException
                            .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                            .code(Err.CONNECT_EGAIS_PROXY)
                            .format("Request have been not acquired by proxy %s '%s' for processing", terminalId, terminalName);
                } else {
                    // request removed from source queue, so given queue acquired by proxy, so probably busy executing same request, wait next time
                    throw DisplayableException
                            .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                            .code(Err.CONNECT_EGAIS_PROXY)
                            .format("Request have been acquired by proxy %s '%s' but it didn't report result", terminalId, terminalName);
                }
            } else if (responseDto.getInternalErrorMessage() != null) {
                // The terminal's own failure is raised as a displayable error, with the remote
                // status, message, stack trace and a context string built from the terminal id and
                // URL as the cause.
                throw DisplayableException
                        .message(RestoServerErrors.ErrorReverseProxyInternalError, terminalName, responseDto.getInternalErrorMessage())
                        .code(Err.CONNECT_EGAIS_PROXY)
                        .cause(new RestoRemoteException(
                                String.valueOf(responseDto.getHttpStatus()),
                                responseDto.getInternalErrorMessage(),
                                responseDto.getInternalErrorStackTrace(),
                                String.format("reverse:%s:%s", terminalId, requestDto.getUrl())));
            } else {
                return responseDto;
            }
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as a runtime exception; the finally block still
            // runs.
            throw RestoException.rethrow(e);
        } finally {
            // Runs on every exit path, so no map keeps entries for a finished request, and a late
            // report from the terminal falls into the no-waiter branch of reportHttpResponse.
            requestQueue.removeIf(r -> r.getRequestId().equals(requestDto.getRequestId()));
            expectedResponses.remove(requestDto.getRequestId());
            expectedResponseTerminals.remove(requestDto.getRequestId());
        }
    }

    /**
     * Waits for http request if any pending
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @LongPolling
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public ProxiedRequestDto waitHttpRequest(@Arg("timeoutMillis") int timeoutMillis) {
        // The polling terminal is the one bound to the calling session; without a session this
        // throws NullPointerException.
        Terminal terminal = getCurrentTerminal();
        Guid terminalId = terminal.getId();
        String terminalName = buildTerminalName(terminal, terminalId);

        HttpReverseTunnelProxyMode mode = RestoServiceLocator.get(RestoProperties.class).getHttpReverseTunnelProxyMode();

        // Both non-enabled modes reject polling, so a terminal cannot register a queue while
        // tunnelling is off.
        switch (mode) {
            case ENABLED:
                break;
            case DISABLED:
            case FORCE_DIRECT:
                throw RestoException.format("Reverse tunneling disabled on server (%s). Ignoring request from proxy %s '%s'", mode, terminalId, terminalName);
            default:
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
        }

        try {
            // The first poll creates the queue, which is what lets executeReverseProxiedRequest
            // treat the terminal as connected.
            BlockingQueue<ProxiedRequestDto> requestQueue = pendingRequests.computeIfAbsent(terminalId,
                    c -> new ArrayBlockingQueue<>(DEFAULT_PROXY_QUEUE_SIZE));

            int maxTimeoutMills = RestoServiceLocator.get(RestoProperties.class).getHttpReverseTunnelProxyWaitHttpRequestTimeoutMaxMillis();
            // The client's timeout is capped by the server property; for example, a request for
            // 60000 ms with a 30000 ms maximum waits 30000 ms.
            int pollingTimeout = Math.min(timeoutMillis, maxTimeoutMills);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Polling queue %s '%s' for %d ms", terminalId, terminalName, pollingTimeout));
            }

            ProxiedRequestDto requestDto = requestQueue.poll(pollingTimeout, TimeUnit.MILLISECONDS);
            if (requestDto == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No requests for %s '%s' have been made, returning null", terminalId, terminalName));
                }
                // A null result means there was no work this time, and the client is expected to
                // poll again.
                return null;
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Returning request for execution on %s '%s': %s:%n%s",
                            terminalId, terminalName, requestDto, requestDto.getBody()));
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Returning request for execution on %s '%s': %s",
                            terminalId, terminalName, requestDto));
                }
                // poll has already removed the request from the queue, so the sender's removeIf on
                // timeout returns false and reports the request as acquired but not answered.
                return requestDto;
            }

        } catch (InterruptedException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Reports proxy's response for request acquired previously by {@link #waitHttpRequest(int)}
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public void reportHttpResponse(@Arg("httpResponse") @NotNull ProxiedResponseDto proxiedResponseDto) {
        Terminal terminal = getCurrentTerminal();
        Guid terminalId = terminal.getId();
        // Unlike the other methods, messages here use only the terminal name and not
        // buildTerminalName.
        String terminalName = terminal.getName();

        HttpReverseTunnelProxyMode mode = RestoServiceLocator.get(RestoProperties.class).getHttpReverseTunnelProxyMode();

        switch (mode) {
            case ENABLED:
                break;
            case DISABLED:
            case FORCE_DIRECT:
                throw RestoException.format("Reverse tunneling disabled on server (%s). Ignoring report from proxy %s '%s'", mode, terminalId, terminalName);
            default:
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
        }

        Guid requestId = proxiedResponseDto.getRequestId();
        BlockingQueue<ProxiedResponseDto> responseQueue = expectedResponses.get(requestId);
        // A response is accepted only when a sender is still waiting and the reporting terminal is
        // the one the request was sent to.
        if (responseQueue != null && terminalId.equals(expectedResponseTerminals.get(requestId))) {
            // A second report for the same id, before the first is taken, finds the one-slot queue
            // full and add throws IllegalStateException.
            responseQueue.add(proxiedResponseDto);
        } else if (responseQueue != null) {
            throw RestoException.format("Response to request %s was not expected from proxy %s '%s'", requestId, terminalId, terminalName);
        } else {
            // No waiter means the request id is unknown or was already cleared by the sender's
            // finally block after a timeout.
            throw RestoException.format("Response to request %s was not expected from proxy %s '%s', probably due to server timeout: %s", requestId, terminalId, terminalName, proxiedResponseDto);
        }
    }

    /**
     * Get current terminal from current {@link TerminalSession}
     */
    @NotNull
    private static Terminal getCurrentTerminal() {
        // tryGet may return null; requireNonNull turns both missing values into a
        // NullPointerException with a clear message.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        Objects.requireNonNull(terminalSession, "TerminalSession is not set for current thread");
        //noinspection ConstantConditions
        Terminal terminal = terminalSession.getTerminal();
        Objects.requireNonNull(terminal, "Terminal is not set in current TerminalSession");
        return terminal;
    }

    /**
     * If both arguments are null, the result is an empty string. If a terminal is given, it is
     * "computerName (name)". Otherwise the id's own formatted text is used.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    private static String buildTerminalName(@Nullable Terminal terminal, @Nullable Guid terminalId) {
        if (terminal == null && terminalId == null) {
            return "";
        } else if (terminal != null) {
            return String.format("%s (%s)", terminal.getComputerName(), terminal.getName());
        } else {
            return terminalId.format();
        }
    }
}
