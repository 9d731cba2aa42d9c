/*
 * Immutable data for one outgoing SMS: receiver and text, optional order and delivery details, a
 * source, and a flag marking verification messages. SmsSendingService takes it as the RPC argument
 * and hands it to the sending client. It then copies the receiver, text, delivery number and order
 * number into the user event it records.
 */
package resto.frontnet.sms;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.delivery.DeliveryStatus;

/**
 * Sms sending request
 */
@DataClass
public class SmsSendingRequest {
    @NotNull
    private final String text;
    @NotNull
    private final String receiver;
    @Nullable
    private final String deliveryNumber;
    @Nullable
    private final String orderNumber;
    @Nullable
    private final Guid orderId;
    @Nullable
    private final DeliveryStatus deliveryStatus;
    @Nullable
    private final BigDecimal sum;
    @Nullable
    private final String comment;
    @Nullable
    private final String orderType;
    @Nullable
    private final String source;
    private final boolean verificationSms;
    
    /**
     * Java requires every final field to be assigned in each constructor, so this no-argument form
     * sets them all to null or false.
     */
    @ConstructorWithoutArgs
    protected SmsSendingRequest() {
        text = null;
        receiver = null;    
        deliveryNumber = null;
        orderNumber = null;
        orderId = null;
        deliveryStatus = null;
        sum = null;
        comment = null;
        orderType = null;
        source = null;
        verificationSms = false;
    }

    /**
     * Stores each argument as given, without any checks, and nothing can change afterwards since
     * every field is final.
     */
    public SmsSendingRequest(
        @NotNull String text,
        @NotNull String receiver,
        @Nullable String deliveryNumber,
        @Nullable String orderNumber,
        @Nullable Guid orderId,
        @Nullable DeliveryStatus deliveryStatus,
        @Nullable BigDecimal sum,
        @Nullable String comment,
        @Nullable String orderType,
        @Nullable String source,
        boolean verificationSms)
    {
        super();
        this.text = text;
        this.receiver = receiver;
        this.deliveryNumber = deliveryNumber;
        this.orderNumber = orderNumber;
        this.orderId = orderId;
        this.deliveryStatus = deliveryStatus;
        this.sum = sum;
        this.comment = comment;
        this.orderType = orderType;
        this.source = source;
        this.verificationSms = verificationSms;
    }

    @NotNull
    public String getText() {
        return text;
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
    
    @Nullable
    public Guid getOrderId() {
        return orderId;
    }
    
    @Nullable
    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }
    
    @Nullable
    public BigDecimal getSum() {
        return sum;
    }
    
    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public String getOrderType() {
        return orderType;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public boolean isVerificationSms() {
        return verificationSms;
    }

    /**
     * Lists only receiver, text, order number, order id, delivery status and the verification
     * flag; delivery number, sum, comment, order type and source are left out of the string.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("receiver", receiver)            
            .add("text", text)
            .add("orderNumber", orderNumber)
            .add("orderId", orderId)
            .add("deliveryStatus", deliveryStatus)
            .add("verificationSms", verificationSms)
            .toString();
    }
}
