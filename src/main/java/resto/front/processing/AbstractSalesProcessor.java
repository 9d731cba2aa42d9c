/*
 * Base for sales processors; it holds the revenue account and target account given to sales
 * documents and folds each ItemSaleEvent into an ItemStub. Either account may be left null, and
 * the getters then return defaults from AbstractOutgoingDocument. Equality adds both effective
 * accounts to the parent's class and conception check.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public abstract class AbstractSalesProcessor<
            TKey extends BaseSalesDocumentHeader,
            TItem extends ProductDocumentItem,
            TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>>
    extends AbstractDocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc> {

    /**
     * Null means the default revenue account applies, so read it through getRevenueAccount rather
     * than the field.
     */
    @DefaultNull
    private Account revenueAccount;

    @DefaultNull
    private Account accountTo;

    public Account getRevenueAccount() {
        return revenueAccount != null ? revenueAccount : getDefaultRevenueAccount();
    }

    public void setRevenueAccount(Account aRevenueAccount) {
        revenueAccount = aRevenueAccount;
    }

    protected static Account getDefaultRevenueAccount() {
        return AbstractOutgoingDocument.getDefaultRevenueAccount();
    }

    protected static Account getDefaultAccountTo() {
        return AbstractOutgoingDocument.getDefaultAccountTo();
    }

    public Account getAccountTo() {
        return accountTo != null ? accountTo : getDefaultAccountTo();
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the effective accounts, so a processor with a null account equals one
        // explicitly set to the default.
        return super.equals(obj)
                && obj instanceof AbstractSalesProcessor<?,?,?>
                && Objects.equal(getRevenueAccount(), ((AbstractSalesProcessor<?,?,?>) obj).getRevenueAccount())
                && Objects.equal(getAccountTo(), ((AbstractSalesProcessor<?,?,?>) obj).getAccountTo());
    }

    @Override
    public int hashCode() {
        // Leaves out the conception; equal processors still get equal hashes because the values
        // used here are all compared by equals.
        return Objects.hashCode(
                getClass(),
                getRevenueAccount(),
                getAccountTo()
        );
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub,  @NotNull ItemSaleEvent event) {
        // Store, product, size, factor and VAT percent are overwritten by each event, so they keep
        // the last event's values, while the numeric fields below accumulate.
        stub.setStore(event.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        stub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
        stub.setSum(stub.getSum().add(event.getDishSum()));
        // The stub's discountSum grows by the dish sum minus the dish discount; a dish sum of 100
        // with a 10 discount adds 90. createNewItem later passes this value to the item as its
        // discount sum.
        BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setAmount(stub.getAmount().add(event.getDishAmount()));
        // Every stub sum must start non-null, since each addition calls add on the current value.
        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
    }
}
