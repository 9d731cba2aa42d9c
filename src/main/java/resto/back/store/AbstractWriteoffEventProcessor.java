/*
 * Builds and saves the ledger transactions for one product write-off. A constructor captures a
 * ProductWriteoffEvent plus a VAT percent and sum, and subclasses implement process().
 * createWriteoffTransactionsByRealAmounts saves one transaction per component product, then one
 * production transaction. VAT values come from the item only when it is an AbstractInvoiceItem;
 * otherwise, and with the event-only constructor, they are null. The negate flag flips the sign of
 * the VAT sum that each created transaction carries.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.collect.AmountMap;

public abstract class AbstractWriteoffEventProcessor
{
    @NotNull
    private final ProductWriteoffEvent event;
    @Nullable
    private final BigDecimal ndsPercent;
    @Nullable
    private final BigDecimal sumNds;
    /**
     * нужно ли негировать сумму ндс
     */
    private final boolean negate;

    protected <TItem extends AssemblyWriteoffItem> AbstractWriteoffEventProcessor(@NotNull AssemblyWriteoffDocument<TItem> document,
                                               @NotNull TItem item, boolean negate)
    {
        // The event takes the document's writeoff type, the store the document assigns to this
        // item, and its target account and counteragent. The cast widens the document's item type
        // so the event constructor accepts it.
        event = new ProductWriteoffEvent(document.getWriteoffTransactionType(), document.getStoreFromForItem(item),
                document.getAccountTo(), document.getCounteragentTo(), (AssemblyWriteoffDocument<AssemblyWriteoffItem>) document, item);
        event.setSessionId(document.getSessionId());
        this.negate = negate;
        // Only invoice-style items carry VAT data; for any other item both VAT fields stay null.
        if (item instanceof AbstractInvoiceItem) {
            InvoiceItem invoiceItem = ((AbstractInvoiceItem) item);
            ndsPercent = invoiceItem.getNdsPercent();
            sumNds = invoiceItem.getSumNds();
        } else {
            ndsPercent = null;
            sumNds = null;
        }
    }

    /**
     * Wraps an existing event with no VAT data and no negation.
     */
    protected AbstractWriteoffEventProcessor(@NotNull ProductWriteoffEvent event)
    {
        this.event = event;
        ndsPercent = null;
        sumNds = null;
        this.negate = false;
    }

    public abstract void process();

    protected void createWriteoffTransactionsByRealAmounts(AmountMap<Product, BigDecimal> amounts)
    {
        // Each map entry yields one saved transaction for that product and amount. After the loop
        // a single production transaction is saved, even when the map is empty.
        for (Map.Entry<Product, BigDecimal> entry : amounts.getAmounts().entrySet())
        {
            createWriteoffTransactionByRealAmount(entry.getKey(), entry.getValue()).save();
        }
        createProductionTransaction().save();
    }

    protected ProductWriteoffTransaction createProductionTransaction()
    {
        // Production side: no product and no written-off amount, only the event's production
        // amount.
        ProductWriteoffTransaction transaction = new ProductWriteoffTransaction(
                null, null, event.getProductionAmount(), event, getNdsPercent(), getSumNdsConsideringNegation());
        transaction.setCounteragentTo(event.getCounteragentTo());
        return transaction;
    }

    protected ProductWriteoffTransaction createWriteoffTransactionByRealAmount(Product innerProduct, BigDecimal writeoffAmount)
    {
        // ZERO is passed as the production amount, so these rows carry only the consumed amount.
        ProductWriteoffTransaction transaction = new ProductWriteoffTransaction(innerProduct, writeoffAmount,
                BigDecimal.ZERO, event, getNdsPercent(), getSumNdsConsideringNegation());
        transaction.setCounteragentTo(event.getCounteragentTo());
        return transaction;
    }

    @NotNull
    public ProductWriteoffEvent getEvent()
    {
        return event;
    }

    @Nullable
    public BigDecimal getNdsPercent()
    {
        return ndsPercent;
    }

    @Nullable
    public BigDecimal getSumNds()
    {
        return sumNds;
    }

    @Nullable
    public BigDecimal getSumNdsConsideringNegation()
    {
        // Example: sumNds 18 with negate true gives -18. A null sum stays null whatever the flag.
        if (sumNds != null && negate) {
            return sumNds.negate();
        }

        return sumNds;
    }

    public boolean isNegate()
    {
        return negate;
    }
}
