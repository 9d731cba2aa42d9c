/*
 * Holds one pairing of a payment type with an account for tips, plus flags for showing it on the
 * front and for soft deletion. It is stored as a field value inside an entity rather than as its
 * own entity. paymentType and account are required: the public constructor and the setters reject
 * null with IllegalArgumentException, and the getters throw IllegalStateException if either is
 * still null.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.front.payment.PaymentType;

@DataClassEntityField
public class TipsPaymentInfo {
    @NotNull
    private PaymentType paymentType;
    @NotNull
    private Account account;
    private boolean visibleOnFront;
    private boolean deleted;

    /**
     * The protected no-argument constructor leaves both required fields null, so getPaymentType
     * and getAccount throw IllegalStateException until the fields are filled.
     */
    protected TipsPaymentInfo() {
        this.paymentType = null;
        this.account = null;
    }

    /**
     * paymentType is checked before account, so when both are null the message names paymentType.
     */
    public TipsPaymentInfo(@NotNull PaymentType paymentType, @NotNull Account account, boolean visibleOnFront, boolean deleted) {
        if (paymentType == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "paymentType", "resto/back/accounting/TipsPaymentInfo", "<init>"));
        } else if (account == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "account", "resto/back/accounting/TipsPaymentInfo", "<init>"));
        } else {
            this.paymentType = paymentType;
            this.account = account;
            this.visibleOnFront = visibleOnFront;
            this.deleted = deleted;
        }
    }

    /**
     * The field is read into a local once, so the null check and the returned value see the same
     * reference.
     */
    @NotNull
    public PaymentType getPaymentType() {
        PaymentType paymentType = this.paymentType;
        if (paymentType == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/accounting/TipsPaymentInfo", "getPaymentType"));
        } else {
            return paymentType;
        }
    }

    public void setPaymentType(@NotNull PaymentType paymentType) {
        if (paymentType == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "paymentType", "resto/back/accounting/TipsPaymentInfo", "setPaymentType"));
        } else {
            this.paymentType = paymentType;
        }
    }

    @NotNull
    public Account getAccount() {
        Account account = this.account;
        if (account == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/accounting/TipsPaymentInfo", "getAccount"));
        } else {
            return account;
        }
    }

    public void setAccount(@NotNull Account account) {
        if (account == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "account", "resto/back/accounting/TipsPaymentInfo", "setAccount"));
        } else {
            this.account = account;
        }
    }

    public boolean isVisibleOnFront() {
        return this.visibleOnFront;
    }

    public void setVisibleOnFront(boolean visibleOnFront) {
        this.visibleOnFront = visibleOnFront;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Prints the four fields in declaration order. Unlike the getters, it does not throw when
     * paymentType or account is null.
     */
    @Override
    public String toString() {
        return String.format("TipsPaymentInfo{%s, %s, %s, %s}", this.paymentType, this.account, this.visibleOnFront, this.deleted);
    }
}
