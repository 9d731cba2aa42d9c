package resto.frontnet.sms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sms sending client to external service
 */
public interface SmsSendingClient {
    /**
     * The request is passed along with receiver and text and may be null.
     */
    SmsSendingResult sendMessage(@NotNull String receiver, @NotNull String text, @Nullable SmsSendingRequest request);
}
