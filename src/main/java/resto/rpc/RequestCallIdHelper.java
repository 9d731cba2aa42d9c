/*
 * Chooses a call id in this order: the header value, then the id from the request XML, then a
 * fresh Guid only when both are absent.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Идентификаторы вызовов.
 */
public final class RequestCallIdHelper {

    private RequestCallIdHelper() {
    }

    @NotNull
    public static Guid newRequestId() {
        return Guid.next();
    }

    /**
     * Идентификатор вызова из заголовка, иначе из XML запроса, иначе новый.
     */
    @NotNull
    public static Guid newRequestIdIfNull(@Nullable String headerCallId, @Nullable Guid xmlCallId) {
        if (headerCallId != null) {
            // A non-null header wins even when the XML also carries an id, and its text goes to
            // Guid.parseUUID with no fallback.
            return Guid.parseUUID(headerCallId);
        }
        return xmlCallId != null ? xmlCallId : newRequestId();
    }
}
