/*
 * Carries one HTTP request to be forwarded through a proxy: an id, method, URL, multi-valued
 * headers, a text body, and per-request connect and read timeouts. The public constructor fills
 * every field once and stamps the creation time. The getters return the stored values unchanged,
 * so an instance never changes after it is built.
 */
package resto.net.proxy.dto;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class ProxiedRequestDto {
    @NotNull
    private final Guid           requestId;
    @NotNull
    private final String         method;
    @NotNull
    private final String         url;
    @NotNull
    private final Map<String, List<String>>     headers;
    @NotNull
    private final String         body;
    @NotNull
    private final Date           dateCreated;
    private final long           connectTimeoutMillis;
    private final long           readTimeoutMillis;

    @ConstructorWithoutArgs
    protected ProxiedRequestDto() {
        requestId = null;
        method = null;
        url = null;
        headers = null;
        body = null;
        dateCreated = null;
        connectTimeoutMillis = 0;
        readTimeoutMillis = 0;
    }

    public ProxiedRequestDto(@NotNull Guid requestId,
                             @NotNull String method,
                             @NotNull String url,
                             @NotNull Map<String, List<String>> headers,
                             @NotNull String body,
                             long connectTimeoutMillis,
                             long readTimeoutMillis)
    {
        this.requestId  = requestId;
        this.method     = method;
        this.url        = url;
        // The caller's map is stored as is, not copied, so later changes the caller makes to it
        // show through getHeaders.
        this.headers    = headers;
        this.body       = body;
        // The creation time is taken here rather than passed in, so it records when this object
        // was built.
        this.dateCreated = new Date();
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @NotNull
    public Guid getRequestId() {
        return requestId;
    }

    @NotNull
    public String getMethod() {
        return method;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @NotNull
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @NotNull
    public Date getDateCreated() {
        return dateCreated;
    }

    public long getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public long getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    @Override
    public String toString() {
        // Shows the body only by its length and leaves out both timeouts; the date is formatted
        // through DateUtils.DATETIME_ISO_FORMAT.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("dateCreated", DateUtils.DATETIME_ISO_FORMAT.format(dateCreated))
                .add("method", method)
                .add("url", url)
                .add("headers", headers)
                .add("body.length()", body.length())
                .toString();
    }
}
