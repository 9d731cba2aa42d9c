/*
 * Base for processing documents built around one product and its amount, placed between the
 * storeFrom/storeTo pair of the parent, whose items each carry their own product and amount.
 * Processing refuses a non-positive amount before handing over to the parent. A full undo deletes
 * every accounting transaction of the document, while a partial undo removes only those of the
 * given items. The list record adds both stores and the incoming and outgoing weights, which
 * subclasses supply. The record also gets the difference between those weights, and two helpers
 * compute weights from product unit weights.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.SingleProductProcessingDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

@SuppressWarnings("UnusedDeclaration")
@MappedSuperclass
@AccessType("field")
public abstract class AbstractSingleProductProcessingDocument<TItem extends Entity & ProductWithUnitDocumentItem>
		extends AbstractStorePairDocument<TItem> {

	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	private Product product;

	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid containerId;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private BigDecimal amount;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private MeasureUnit amountUnit;

	@ConstructorWithoutArgs
	protected AbstractSingleProductProcessingDocument() {
		// Leaves product and amount null despite their not-null annotations, so getProduct and
		// getAmount return null until the setters run.
		product = null;
		amount = null;
	}

	protected AbstractSingleProductProcessingDocument(@org.jetbrains.annotations.NotNull String documentNumber,
													  @org.jetbrains.annotations.NotNull Date dateIncoming,
													  Store storeFrom, Store storeTo,
													  @org.jetbrains.annotations.NotNull Product product,
													  @org.jetbrains.annotations.NotNull BigDecimal amount) {
		super(documentNumber, dateIncoming, storeFrom, storeTo);
		this.product = product;
		this.amount = amount;
	}

	@org.jetbrains.annotations.NotNull
	public Product getProduct() {
		return product;
	}

	public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
		this.product = product;
	}

	public Guid getContainerId() {
		return containerId;
	}

	public void setContainerId(Guid containerId) {
		this.containerId = containerId;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
		this.amount = amount;
	}

	public MeasureUnit getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(MeasureUnit amountUnit) {
		this.amountUnit = amountUnit;
	}

	@SuppressWarnings({"SimplifiableIfStatement"})
	@Override
	protected void doProcess() {
		// Zero is rejected as well as negative amounts, and nothing from the parent's processing
		// runs in that case.
		if (getAmount().signum() <= 0)
			throw Exceptions.illegalArgument("Amount must be positive: %s", getAmount());
		super.doProcess();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doUndoProcess() {
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		final TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
		// Deletes every transaction the DAO links to this document, not only those tied to
		// particular items.
		em.deleteAll(dao.getByDocument(this));
	}

	@Override
	protected void doUndoProcessPartially(Collection<TItem> itemsToUnprocess) {
		removeItemsAccountingTransactions(itemsToUnprocess);
	}

	@Override
	protected boolean areItemsEquivalent(TItem item, TItem oldItem) {
		// Two items count as equivalent when their products match (compared null-safely by
		// Objects.equal) and their amounts are equal under DecimalUtils.areEqual; other item
		// fields are ignored.
		return Objects.equal(item.getProduct(), oldItem.getProduct())
				&& DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount());
	}

	@Override
	public AccountingDocumentListRecord createRecord() {
		SingleProductProcessingDocumentListRecord record = new SingleProductProcessingDocumentListRecord();
		record.copyFrom(super.createRecord());

		record.setStoreFrom(getStoreFrom());
		record.setStoreTo(getStoreTo());

		BigDecimal weightIn = calculateWeightIn();
		record.setWeightIn(weightIn);
		BigDecimal weightOut = calculateWeightOut();
		record.setWeightOut(weightOut);
		// The difference is outgoing minus incoming: weightIn 10 and weightOut 8 give -2.
		record.setWeightDifference(weightOut.subtract(weightIn));

		record.setDocumentSummaryFromItemsAndProduct(product, getItems(), getRecordSummaryDelimiter());
		return record;
	}

	/**
	 * Разделитель номенклатуры в сводке документа.
	 */
	protected abstract String getRecordSummaryDelimiter();

	/**
	 * Рассчитать входящий вес документа.
	 */
	@org.jetbrains.annotations.NotNull
	protected abstract BigDecimal calculateWeightIn();

	/**
	 * Рассчитать выходящий вес документа.
	 */
	@org.jetbrains.annotations.NotNull
	protected abstract BigDecimal calculateWeightOut();

	/**
	 * Расчитать вес продукта данной накладной
	 */
	@org.jetbrains.annotations.NotNull
	protected BigDecimal calculateProductWeight() {
		// The unit weight of the document's product is multiplied by its amount under the amount
		// strategy; a unit weight of 0.5 and an amount of 4 give 2.
		return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(product.getUnitWeight(), amount);
	}

	/**
	 * Расчитать суммарный вес всех ингредиентов накладной.
	 */
	@org.jetbrains.annotations.NotNull
	protected BigDecimal calculateIngredientsWeight() {
		// This local shadows the amount field and accumulates weight, not the document amount.
		BigDecimal amount = BigDecimal.ZERO;
		for (TItem item : getItems()) {
			// Each item adds its unit weight times its amount in plain BigDecimal arithmetic, and
			// only the total is rounded; with no items the result is zero. For example, unit
			// weights 0.5 and 0.25 with amounts 2 and 3 give 1.75.
			amount = amount.add(item.getProduct().getUnitWeight()
					.multiply(item.getAmount()));
		}
		return DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount);
	}

}
