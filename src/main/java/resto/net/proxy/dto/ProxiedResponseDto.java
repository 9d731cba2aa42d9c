/*
 * Carries the answer to a proxied request: the id that ties it to its request, the HTTP status,
 * the headers and text body, and optional internal error text. newGatewayTimeout builds a
 * ready-made 504 reply for a request that got no answer in time.
 */
package resto.net.proxy.dto;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ProxiedResponseDto {

    @NotNull
    private final Guid requestId;
    private final int httpStatus;
    @NotNull
    private final Map<String, List<String>> headers;
    @NotNull
    private final String body;
    @Nullable
    private final String internalErrorMessage;
    @Nullable
    private final String internalErrorStackTrace;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProxiedResponseDto() {
        this.requestId      = null;
        this.httpStatus     = 0;
        this.headers        = null;
        this.body           = null;
        this.internalErrorMessage = null;
        this.internalErrorStackTrace = null;
    }

    public ProxiedResponseDto(@NotNull Guid requestId, int httpStatus, @NotNull Map<String, List<String>> headers, @NotNull String body)
    {
        this.requestId      = requestId;
        this.httpStatus     = httpStatus;
        this.headers        = headers;
        this.body           = body;
        this.internalErrorMessage = null;
        this.internalErrorStackTrace = null;
    }

    /**
     * Builds a 504 reply whose body is the given message and whose only header is a text/plain
     * Content-Type; for example, newGatewayTimeout(id, "timed out") yields status 504 and headers
     * {Content-Type=[text/plain]}.
     */
    public static ProxiedResponseDto newGatewayTimeout(@NotNull Guid id, @NotNull String message) {
        // LinkedHashMap keeps headers in insertion order; the singletonList value cannot be
        // changed, but more headers can still be put into the map.
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("Content-Type", Collections.singletonList("text/plain"));
        return new ProxiedResponseDto(id, 504, headers, message);
    }

    @NotNull
    public Guid getRequestId() {
        return requestId;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    @NotNull
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @Nullable
    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }

    @Nullable
    public String getInternalErrorStackTrace() {
        return internalErrorStackTrace;
    }

    @Override
    public String toString() {
        // Shows only the body length, not its text, and leaves out both error fields.
        return MoreObjects.toStringHelper(this)
                .add("id", requestId)
                .add("statusCode", httpStatus)
                .add("headers", headers)
                .add("bodyLength", body.length())
                .toString();
    }
}
