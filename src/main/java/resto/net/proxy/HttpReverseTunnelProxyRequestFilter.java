/*
 * Turns an outgoing JAX-RS client request into a request run by a remote terminal, when the
 * request carries a terminal id property. The request's method, URL, filtered headers and text
 * body are copied into a DTO. The service call blocks until that terminal reports a result, and
 * the original call is then aborted with a Response built from the returned status, headers and
 * body. Subclasses supply the message body workers and three timeouts, and the configured mode
 * decides whether the request is tunnelled, rejected or sent directly.
 */
package resto.net.proxy;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.net.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.internal.Version;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.MessageBodyWorkers;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("rawtypes")
@Provider
public abstract class HttpReverseTunnelProxyRequestFilter implements ClientRequestFilter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * An optional property to be set on {@link ClientRequestContext} denoting proxy id to execute request through
     * (see also {@link HttpReverseTunnelProxyService#executeReverseProxiedRequest(Guid, ProxiedRequestDto, long)}).
     * If not set or null, the request is executed without proxy.
     */
    public static final String PROXY_ID_PROPERTY = "proxyId";

    /*
    Header names which are not forwarded through the proxy
     */
    public static final Set<String> SYSTEM_HEADERS = Sets.newTreeSet(Arrays.asList(
            HttpHeaders.CONNECTION,
            HttpHeaders.CONTENT_LENGTH,
            HttpHeaders.EXPECT,
            HttpHeaders.DATE,
            HttpHeaders.IF_MODIFIED_SINCE,
            HttpHeaders.RANGE,
            HttpHeaders.TRANSFER_ENCODING,
            "" // always ignore empty header
    ));

    /**
     * SYSTEM_HEADERS is a TreeSet in natural, case-sensitive order, so this lowercased copy is
     * what the filter uses to match header names in any letter case.
     */
    public static final Set<String> SYSTEM_HEADERS_LOWERCASED = SYSTEM_HEADERS.stream()
            .map(s -> s.toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());

    /**
     * Get message body workers to build entity body writer
     */
    protected abstract MessageBodyWorkers getWorkers();

    @SuppressWarnings("unchecked")
    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {

        // The property must hold a Guid; a value of another type makes this cast throw
        // ClassCastException.
        Guid terminalId = (Guid) requestContext.getProperty(PROXY_ID_PROPERTY);

        if (terminalId == null) {
            // request not marked as proxied, just continue flow
            return;
        }

        // The mode is read on every request, so a changed property applies from the next filtered
        // request on.
        HttpReverseTunnelProxyMode mode = RestoServiceLocator.get(RestoProperties.class).getHttpReverseTunnelProxyMode();

        switch (mode) {
            case ENABLED:
                break;
            case DISABLED:
                throw RestoException.format("Reverse tunneling disabled on server (%s). Ignoring request from proxy %s", mode, terminalId);
            case FORCE_DIRECT:
                // reverse tunneling disabled on server, just continue flow
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Reverse tunnel disabled on server (%s). Executing direct request", HttpReverseTunnelProxyMode.FORCE_DIRECT));
                }
                return;
            default:
                // None of the three current constants reaches this branch; it covers any constant
                // added to the enum later.
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
        }

        // get request body as string data
        String requestBody;
        Object requestEntity = requestContext.getEntity();
        // A multipart entity is serialized by its registered writer and decoded as UTF-8. Any
        // other entity becomes text through String.valueOf, and a null entity becomes an empty
        // body.
        if (requestEntity instanceof FormDataMultiPart) {
            MessageBodyWriter messageBodyWriter = getWorkers().getMessageBodyWriter(
                    requestContext.getEntityClass(),
                    requestContext.getEntityType(),
                    requestContext.getEntityAnnotations(),
                    requestContext.getMediaType());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //noinspection unchecked
            messageBodyWriter
                    .writeTo(
                            requestContext.getEntity(),
                            requestContext.getEntityClass(),
                            requestContext.getEntityType(),
                            requestContext.getEntityAnnotations(),
                            requestContext.getMediaType(),
                            requestContext.getHeaders(),
                            baos);
            requestBody = baos.toString("UTF-8");
        } else {
            requestBody = requestEntity != null ? String.valueOf(requestEntity) : "";
        }

        // collect headers suppressed by system policy
        MultivaluedMap<String, String> requestHeaders = new MultivaluedStringMap();
        MultivaluedMap<String, String> suppressedHeaders = new MultivaluedStringMap();

        // Each header name goes with all its values into exactly one of the two maps; for example
        // "content-length" matches Content-Length and is only logged, never forwarded.
        requestContext.getStringHeaders().entrySet().stream().forEach(e -> {
            if (SYSTEM_HEADERS_LOWERCASED.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                suppressedHeaders.put(e.getKey(), e.getValue());
            } else {
                requestHeaders.put(e.getKey(), e.getValue());
            }
        });

        // These defaults are added only when no header with exactly this name was copied from the
        // request.
        requestHeaders.putIfAbsent(HttpHeaders.CACHE_CONTROL, Lists.newArrayList("no-cache"));
        requestHeaders.putIfAbsent(HttpHeaders.PRAGMA, Lists.newArrayList("no-cache"));
        requestHeaders.putIfAbsent(HttpHeaders.ACCEPT, Lists.newArrayList("text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2"));
        requestHeaders.putIfAbsent(HttpHeaders.USER_AGENT, Lists.newArrayList(String.format("Jersey/%s (%s)", Version.getVersion(), this.getClass().getSimpleName())));


        // Guid.next() gives each call a new request id, which the service uses as the key to match
        // the terminal's reported response back to this waiting thread.
        ProxiedRequestDto requestDto = new ProxiedRequestDto(
                Guid.next(),
                requestContext.getMethod(),
                requestContext.getUri().toASCIIString(),
                requestHeaders,
                requestBody,
                getConnectTimeoutMillis(),
                getDataTimeoutMillis());

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Proxying request through %s: %s (some headers suppressed: %s)", terminalId, requestDto, suppressedHeaders));
        }

        HttpReverseTunnelProxyService httpReverseTunnelProxyService = RestoServiceLocator.get(HttpReverseTunnelProxyService.class);
        // Blocks this thread for up to getProxyResponseTimeoutMillis(). The service throws on
        // timeout or on an error reported by the terminal, so the code below only sees a completed
        // response.
        ProxiedResponseDto responseDto = httpReverseTunnelProxyService.executeReverseProxiedRequest(terminalId, requestDto, getProxyResponseTimeoutMillis());

        if (LOG.isDebugEnabled()) {
            // Elapsed time is measured from the DTO's creation date, so it also counts the logging
            // done since the DTO was built.
            LOG.debug(String.format("Proxying request through %s completed in %d ms. Result: %s", terminalId, System.currentTimeMillis() - requestDto.getDateCreated().getTime(), responseDto));
        }

        // transform proxied response into response
        Response.ResponseBuilder responseBuilder = Response.status(responseDto.getHttpStatus());
        // Each value is added as its own header call, so a header with several values keeps all of
        // them in the built response.
        for (Map.Entry<String, List<String>> header : responseDto.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                responseBuilder = responseBuilder.header(header.getKey(), value);
            }
        }
        responseBuilder = responseBuilder.entity(responseDto.getBody());
        Response response = responseBuilder.build();

        // abort request, rest of filters ignored
        requestContext.abortWith(response);
    }

    /**
     * Longest time the caller waits for the terminal's result before the service throws.
     */
    public abstract long getProxyResponseTimeoutMillis();

    /**
     * Copied into the DTO for the terminal to use when it connects to the target URL.
     */
    public abstract long getConnectTimeoutMillis();

    /**
     * Copied into the DTO for the terminal to use while it reads data from the target.
     */
    public abstract long getDataTimeoutMillis();
}
