/*
 * Remote service that sends an email through the EmailSendingClient obtained from the service
 * locator and saves a user event for each attempt. On success it saves a sending event and returns
 * the client's result as a DTO. When a RestoException is thrown by the lookup, the client or the
 * success event save, it logs it, saves a failure event with a timeout flag, and returns an error
 * DTO; other exceptions propagate.
 */
package resto.frontnet.email;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEventBuilder;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "emailSending")
public class EmailSendingService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String SENDING_EMAIL_EVENT = "sendingEmailEvent";
    private static final String SENDING_EMAIL_FAILED_EVENT = "sendingEmailFailedEvent";

    /**
     * Send email.
     *
     * @param request {@link EmailSendingRequest} request
     * @return {@link EmailSendingResultDto} result of sending email
     */
    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB(write = true, requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EmailSendingResultDto sendEmail(@Arg("request") @NotNull EmailSendingRequest request) {
        try {
            EmailSendingClient client = RestoServiceLocator.get(EmailSendingClient.class);
            EmailSendingResult emailSendingResult = client.sendEmail(request.getReceiver(), request.getSubject(), request.getBody());
            // Saved only after the client returns, and even if that result reports an error, since
            // the result is not inspected here.
            saveEmailEvent(SENDING_EMAIL_EVENT, request, null);
            return emailSendingResult.convertToDto();
        } catch (RestoException ex) {
            LOG.error.format(ex, "Sending email failed with an exception");
            saveEmailEvent(SENDING_EMAIL_FAILED_EVENT, request, ex);
            // isError is true and the text is the exception message.
            return new EmailSendingResultDto(true, ex.getMessage());
        }
    }

    /**
     * Save email send event.
     *
     * @param eventType event that will be saved
     * @param request   {@link EmailSendingRequest} request
     * @param ex        Exception
     */
    private static void saveEmailEvent(@NotNull String eventType, @NotNull EmailSendingRequest request, @Nullable RestoException ex) {
        UserEventBuilder event = new UserEventBuilder(eventType);
        event.setAttribute("emailReceiver", request.getReceiver());
        event.setAttribute("emailSubject", request.getSubject());

        // Optional numbers become attributes only when present, so an absent number leaves no
        // attribute rather than a null one.
        if (request.getDeliveryNumber() != null) {
            event.setAttribute("deliveryNumber", request.getDeliveryNumber());
        }
        if (request.getOrderNumber() != null) {
            event.setAttribute("orderNum", request.getOrderNumber());
        }
        // Only failure events that carry an exception get the flag; a message such as "Read
        // Timeout" sets it true because the match ignores case, and Locale.ROOT keeps lowercasing
        // independent of the default locale.
        if (eventType.equals(SENDING_EMAIL_FAILED_EVENT) && ex != null) {
            boolean isTimeout = false;
            if (ex.getMessage().toLowerCase(Locale.ROOT).contains("timeout")) {
                isTimeout = true;
            }
            event.setAttribute("sendingEmailFailedTimeout", isTimeout);
        }

        // Saved in the current Hibernate session, so on the success path it shares whatever
        // session sendEmail runs in.
        HibernateSession.get().save(event.getEvent());
    }
}
