/*
 * Front-facing RPC operation that sends one SMS through the registered SmsSendingClient and
 * records the outcome as a user event. An error result or a RestoException leads to a failure
 * event, and a successful result to a push or SMS event depending on how it went out. The returned
 * DTO comes from the client's result, or is built from the exception's message.
 */
package resto.frontnet.sms;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEventBuilder;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "smsSending")
public class SmsSendingService {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    private static final String SENDING_SMS_EVENT = "sendingSmsEvent";
    private static final String SENDING_PUSH_EVENT = "sendingPushEvent";
    private static final String SENDING_SMS_FAILED_EVENT = "sendingSmsFailedEvent";

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static SmsSendingResultDto sendSms(@Arg("request") @NotNull SmsSendingRequest request) {
        try {
            final SmsSendingClient smsSendingClient = RestoServiceLocator.get(SmsSendingClient.class);
            // The receiver and text are passed on their own as well as inside the whole request.
            final SmsSendingResult result = smsSendingClient.sendMessage(request.getReceiver(), request.getText(),
                    request);
            if (result.isError()) {
                saveSmsEvent(SENDING_SMS_FAILED_EVENT, request, null);
            } else {
                saveSmsEvent(result.getSentByPush() ? SENDING_PUSH_EVENT : SENDING_SMS_EVENT, request, null);
            }
            return result.convertToDto();
        } catch (RestoException ex) {
            LOG.error.format(ex, "Sending sms failed with an exception");
            saveSmsEvent(SENDING_SMS_FAILED_EVENT, request, ex);
            return new SmsSendingResultDto(true, ex.getMessage(), false, false);
        }
    }

    private static void saveSmsEvent(@NotNull String eventType, @NotNull SmsSendingRequest request,
            @Nullable RestoException ex) {
        UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("smsReceiver", request.getReceiver());
        builder.setAttribute("smsText", request.getText());
        if (request.getDeliveryNumber() != null) {
            builder.setAttribute("deliveryNumber", request.getDeliveryNumber());
        }
        if (request.getOrderNumber() != null) {
            builder.setAttribute("orderNum", request.getOrderNumber());
        }
        if (eventType.equals(SENDING_SMS_FAILED_EVENT)) {
            // Lowercasing with Locale.ROOT keeps the match independent of the server locale: a
            // message "Connection Timeout" becomes "connection timeout" and sets the flag true,
            // while an error result with no exception sets it false.
            builder.setAttribute("sendingSmsFailedTimeout", ex != null
                    && ex.getMessage().toLowerCase(Locale.ROOT).contains("timeout"));
        }
        // The event is saved through HibernateSession.execAndUpdateRevision as a lambda, so a
        // failure while saving propagates out of sendSms.
        HibernateSession.execAndUpdateRevision(
                () -> HibernateSession.get().save(builder.getEvent()));

    }
}
