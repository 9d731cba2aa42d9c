/*
 * Line of an incoming invoice that adds optional additional expenses and their NDS, a flag for a
 * line that is itself an additional expense, an order number and a producer to
 * AbstractInvoiceItem. Both public constructors end in the full constructor. That constructor
 * hands every value to the superclass and then recomputes the price without NDS, so a new item
 * already has that value derived. Most accessors read or write one field directly.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;

@Entity
@AccessType("field")
public class IncomingInvoiceItem extends AbstractInvoiceItem<IncomingInvoice> implements WithProducer {

	@Updatable
	@DefaultNull
	@Nullable
	private BigDecimal additionalExpenses;

	@Updatable
	@DefaultNull
	@Nullable
	private BigDecimal additionalExpensesNds;

	/**
	 * Defaults to false in storage.
	 */
	@Updatable
	@DefaultBool( false )
	private boolean isAdditionalExpense;

	/**
	 * Null by default. Nothing in this class sets it apart from its setter.
	 */
	@DefaultNull
	@Nullable
	private Integer orderNum;

	/**
	 * Persisted through the custom Hibernate type ReferenceEntityType. It may be null, and
	 * getProducer and setProducer implement the WithProducer interface.
	 */
	@DefaultNull
	@Type( type = "resto.db.hibernate.type.ReferenceEntityType" )
	@Nullable
	private User producer;

	@Deprecated
	private String supCode = "";
	@Deprecated
	private String supProductName = "";

	/**
	 * Protected no-argument constructor for the persistence layer. Its annotation sets
	 * publicInSharp = true.
	 */
	@ConstructorWithoutArgs( publicInSharp = true )
	protected IncomingInvoiceItem() {}

	public IncomingInvoiceItem( @NotNull IncomingInvoice invoice, int num,
	                            @NotNull Product product, Store store,
	                            @NotNull BigDecimal price,
	                            @NotNull BigDecimal amount,
	                            @Nullable BigDecimal sum,
								@Nullable MeasureUnit priceUnit,
								@Nullable MeasureUnit amountUnit ) {
		// Same as the full constructor, with a null containerId.
		this( invoice, num, product, store, price, amount, sum, priceUnit, amountUnit, null );
	}

	/**
	 * @param containerId id of the container, may be null
	 */
	public IncomingInvoiceItem( @NotNull IncomingInvoice invoice, int num,
	                            @NotNull Product product, Store store,
	                            @NotNull BigDecimal price,
	                            @NotNull BigDecimal amount,
	                            @Nullable BigDecimal sum,
								@Nullable MeasureUnit priceUnit,
								@Nullable MeasureUnit amountUnit,
	                            @Nullable Guid containerId ) {
		// The superclass receives the invoice as its last argument.
		// recomputeAndUpdatePriceWithoutNds runs only after that, once price, amount, units and
		// invoice are set.
		super( num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice );
		recomputeAndUpdatePriceWithoutNds();
		// Checked only when assertions are enabled, and only after the superclass has already
		// received the invoice.
		assert invoice != null;
	}

	public @Nullable
	Integer getOrderNum() {
		return orderNum;
	}

	public void setOrderNum( @Nullable Integer orderNum ) {
		this.orderNum = orderNum;
	}

	@Override
	public @Nullable
	User getProducer() {
		return producer;
	}

	@Override
	public void setProducer( @Nullable User producer ) {
		this.producer = producer;
	}

	public @Nullable BigDecimal getAdditionalExpenses() {
		return additionalExpenses;
	}

	public void setAdditionalExpenses( @Nullable BigDecimal additionalExpenses ) {
		this.additionalExpenses = additionalExpenses;
	}

	public @Nullable BigDecimal getAdditionalExpensesNds() {
		return additionalExpensesNds;
	}

	public void setAdditionalExpensesNds( @Nullable BigDecimal additionalExpensesNds ) {
		this.additionalExpensesNds = additionalExpensesNds;
	}

	public boolean isAdditionalExpense() {
		return isAdditionalExpense;
	}

	public void setIsAdditionalExpense( boolean isAdditionalExpense ) {
		this.isAdditionalExpense = isAdditionalExpense;
	}
}
