/*
 * Contract for sending one email and reporting how it went.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.NotNull;

public interface EmailSendingClient {
    EmailSendingResult sendEmail(@NotNull String receiver, @NotNull String subject, @NotNull String body);
}
