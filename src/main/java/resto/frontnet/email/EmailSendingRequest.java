/*
 * Describes one email to send: subject, body and receiver are marked required, while delivery and
 * order numbers are optional, and in EmailSendingService they only become attributes of the saved
 * event.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EmailSendingRequest {

    @NotNull
    private final String subject;
    @NotNull
    private final String body;
    @NotNull
    private final String receiver;
    @Nullable
    private final String deliveryNumber;
    @Nullable
    private final String orderNumber;

    @ConstructorWithoutArgs
    protected EmailSendingRequest() {
        // Leaves every field null, including those marked NotNull.
        this.subject = null;
        this.body = null;
        this.receiver = null;
        this.deliveryNumber = null;
        this.orderNumber = null;
    }

    /**
     * Stores the values unchecked; note the order subject, body, receiver, unlike
     * EmailSendingClient.sendEmail, which takes the receiver first.
     */
    public EmailSendingRequest(@NotNull String subject, @NotNull String body, @NotNull String receiver, @Nullable String deliveryNumber, @Nullable String orderNumber) {
        this.subject = subject;
        this.body = body;
        this.receiver = receiver;
        this.deliveryNumber = deliveryNumber;
        this.orderNumber = orderNumber;
    }

    @NotNull
    public String getSubject() {
        return subject;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @NotNull
    public String getReceiver() {
        return receiver;
    }

    @Nullable
    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    @Nullable
    public String getOrderNumber() {
        return orderNumber;
    }
}
