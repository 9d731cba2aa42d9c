/*
 * Base for sales documents, which carry no supplier: the supplier getter returns null and supplier
 * validation does nothing. addItem derives a unit price and lets the subclass build the item
 * through createItem. It then recomputes the document's defaultStore from all items. createRecord
 * adds flags and the sum totals over the items to the parent's list record.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.DocumentStatus;
import resto.back.documents.SalesDocumentListRecord;
import resto.front.User;
import resto.front.processing.BaseSalesDocumentHeader;

@SuppressWarnings("UnusedDeclaration")
@MappedSuperclass
@AccessType("field")
public abstract class AbstractSalesDocument<T extends AbstractAssemblyWriteoffOutgoingItem<?>, THeader extends BaseSalesDocumentHeader>
		extends AbstractAssemblyWriteoffOutgoingDocument<T, THeader> {

	protected AbstractSalesDocument() {
		super();
	}

	protected AbstractSalesDocument(@NotNull Date dateIncoming, @NotNull String documentNumber,
									Account revenueAccount, Account accountTo, Account revenueDebitAccount) {
		// The second argument of the parent constructor is null for every sales document built
		// here.
		super(dateIncoming, null, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
	}

    @Override
    @Nullable
    public User getSupplier() {
        return null;
    }

    public T addItem(Product product, @Nullable ProductSize productSize, @NotNull BigDecimal amountFactor,
						 Store store, BigDecimal amount, BigDecimal sum, BigDecimal discountSum) {
		// The price is derived from the amount, sum and product by AbstractInvoiceItem.calcPrice;
		// the fourth argument is always null in this call.
		BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
		final T item = createItem(product, productSize, amountFactor, store, amount, sum, discountSum, price);
		// The price without NDS is recomputed on the new item before the item joins the list.
		item.recomputeAndUpdatePriceWithoutNds();
        items.add(item);
        // This must run after the add so that the new item's store is counted.
        calculateDefaultStore();
		return item;
	}

    protected abstract T createItem(Product product, @Nullable ProductSize productSize,
                                    @NotNull BigDecimal amountFactor,
                                    Store store, BigDecimal amount, BigDecimal sum, BigDecimal discountSum, BigDecimal price);

    /**
     * Sets defaultStore to the store the items share, or to null when they differ. For example,
     * items at stores A and A give A, while items at A and B give null. A null or empty item list
     * returns early and leaves defaultStore unchanged.
     */
    private void calculateDefaultStore() {

        if (items == null || items.isEmpty()) {
            return;
        }

        Store store = null;
        for (T item : items) {
            if (store == null) {
                store = item.getStore();
            } else if (!store.equals(item.getStore())) {
                store = null;
                break;
            }
        }

        updating();
        defaultStore = store;
        update();
    }

	@Override
	protected void validateSupplier(DocumentStatus newStatus) {
		// nothing to do
	}

	@Override
	public Account getRevenueDebitAccount() {
		// The account is resolved lazily from the document type and cached in the field, so later
		// calls skip the lookup.
		if (revenueDebitAccount == null)
			revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(getType(),
				null);
		return revenueDebitAccount;
	}

	@Override
	public SalesDocumentListRecord createRecord(){
		final SalesDocumentListRecord aRecord = new SalesDocumentListRecord();
		aRecord.copyFrom(super.createRecord());

        aRecord.setAutomatic(isAutomatic());
		aRecord.setEditable(isEditable());
		aRecord.setDisableUserSaving(getDisableUserSaving());

		// Example: items with sumAfterDiscount 100 and 50 and discountSum 10 and 0 give a sum of
		// 150 and a discountSum of 10.
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal discountSum = BigDecimal.ZERO;
        BigDecimal selfPriceSum = BigDecimal.ZERO;
		for (T item : getItems()){
			sum = sum.add(item.getSumAfterDiscount());
			discountSum = discountSum.add(item.getDiscountSum());
		}

		aRecord.setSum(sum);
		aRecord.setDiscountSum(discountSum);
        aRecord.setSelfPriceSum(selfPriceSum);

		return aRecord;
	}

    @Override
    public abstract THeader getHeader();

}
