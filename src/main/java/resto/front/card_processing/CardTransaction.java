/*
 * Persisted base record of one card-processing operation, stored as an event. It holds the payment
 * system, operation type, sum, optional order id, external id and the id of the transaction it
 * reverses. The executed, accepted and verified flags track progress. Each setter brackets its
 * assignment with updating() and update(). Subclass rows are told apart by the dtype
 * discriminator, and the table is indexed by order id and clustered by date.
 */
package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.customer.WithAnonymized;
import resto.front.payment.PaymentSystem;

@RootCachedEntity(loader = RestoEventLoader.class, inheritance = true)
@Entity
@AccessType("field")
@DiscriminatorColumn(name = "dtype", length = 8, discriminatorType = DiscriminatorType.STRING)
@TableIndexes({
		@TableIndex(columnNames = "orderId"),
		@TableIndex(columnNames = "date",    clustered = true)
})
public abstract class CardTransaction extends RestoEvent implements WithAnonymized {
    // Property handle on the orderId column, for queries that select transactions by order.
    public static final Property<Guid> ORDER_ID = new Property<Guid>("orderId");

	@DefaultBool(false)
	private boolean anonymized;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private PaymentSystem paymentSystem;

    private CardTransactionType type;

	private BigDecimal sum;

	// These Boolean wrapper fields can be null in loaded rows; the getters report null as false.
	private Boolean executed = false;
	private Boolean accepted = false;
	private Boolean verified = false;

	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid originalTransactionId;

	@Type(type = "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid orderId;

	@DefaultNull
	private String externalId;

	protected CardTransaction() {
	}

	// orderId may be null. paymentSystem, type and sum have no setters, so they keep the values
	// given here.
	protected CardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date date, BigDecimal sum) {
		super(id, date);
		this.orderId = orderId;
		this.paymentSystem = paymentSystem;
		this.type = type;
		this.sum = sum;
	}

	public int getItemsCount() {
		// Base count is zero; subclasses can override it.
		return 0;
	}

	@Override
	public boolean isAnonymized() {
		return anonymized;
	}

	public void setAnonymized(boolean anonymized) {
		// Every persisted change in this class uses the same updating(), assign, update()
		// sequence; new setters should follow it.
		updating();
		this.anonymized = anonymized;
		update();
	}

	public boolean isExecuted() {
		return executed != null ? executed : false;
	}

	public void setExecuted(boolean executed) {
		updating();
		this.executed = executed;
		update();
	}

	public boolean isAccepted() {
		return accepted != null ? accepted : false;
	}

	public void setAccepted(boolean accepted) {
		updating();
		this.accepted = accepted;
		update();
	}

	public boolean isVerified() {
		return verified != null ? verified : false;
	}

	public void setVerified(boolean verified) {
		updating();
		this.verified = verified;
		update();
	}

	public Guid getOriginalTransactionId() {
		return originalTransactionId;
	}

	// Set on a cancel transaction to the id of the transaction it reverses, as
	// CardOperationOrderItem does before it saves the cancel.
	public void setOriginalTransactionId(Guid originalTransactionId) {
		updating();
		this.originalTransactionId = originalTransactionId;
		update();
	}

	public PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public CardTransactionType getType() {
		return type;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		updating();
		this.externalId = externalId;
		update();
	}
	public Guid getOrderId() {
		return orderId;
	}

	public void setOrderId(Guid orderId) {
		updating();
		this.orderId = orderId;
		update();
	}

}
