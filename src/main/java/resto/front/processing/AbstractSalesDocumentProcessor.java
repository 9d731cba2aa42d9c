/*
 * Builds and updates sales document items from aggregated ItemStub totals. A new document gets its
 * store and accounts from the header, and the processor's accounts are used when the header has
 * none. A new item takes the stub's product, amount and sums. Later stubs for the same item are
 * added onto its totals, and its derived price and VAT values are recomputed.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AbstractAssemblyWriteoffOutgoingItem;
import resto.back.store.AbstractSalesDocument;
import resto.db.DataClass;

/**
 * Базовый процессор для документов продаж.
 * @param <TDoc> Тип документа
 * @param <THeader> Заголовок документа
 */
@DataClass
public abstract class AbstractSalesDocumentProcessor<
            TDoc extends AbstractSalesDocument<TItem, THeader>,
            TItem extends AbstractAssemblyWriteoffOutgoingItem<TDoc>,
            THeader extends BaseSalesDocumentHeader>
    extends AbstractSalesProcessor<THeader, TItem, TDoc> {

    @Override
    public TItem createNewItem(TDoc document, ItemStub stub) {
        TItem item = document.addItem(
                            stub.getProduct(),
                            stub.getProductSize(),
                            stub.getAmountFactor(),
                            stub.getStore(),
                            stub.getAmount(),
                            stub.getSum(),
                            stub.getDiscountSum()
                            );
        // The net sum is the after-discount sum minus the stub's VAT sum; for example, 90 after
        // discount with 15 VAT gives 75. The VAT sum is then recomputed from the percent set next.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(stub.getNdsSum()));
        item.setNdsPercent(stub.getNdsPercent());
        item.recomputeAndUpdateNdsSum();
        return item;
    }

    @Override
    @NotNull
    public TDoc createNewDocumentSpecific(THeader key) {
        final TDoc doc = createNewSalesDocument(key);
        doc.setDefaultStore(key.getStore());
        // The header's account wins when present; otherwise the processor's getter is used, and it
        // falls back to the default revenue account.
        doc.setRevenueAccount(key.getAccount() == null ? getRevenueAccount() : key.getAccount());
        doc.setAccountTo(key.getAccountTo() == null ? getAccountTo() : key.getAccountTo());
        return doc;
    }

    @NotNull
    protected abstract TDoc createNewSalesDocument(THeader key);

    @Override
    public void updateItem(TItem item, ItemStub stub) {
        // Sums and amount are accumulated before the VAT percent check, so if the check throws,
        // the item already holds the added totals.
        item.setSum(item.getSum().add(stub.getSum()));
        item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum()));
        item.setAmount(item.getAmount().add(stub.getAmount()));
        assertNdsPercentIsSame(item, stub);
        // Price, VAT sum and price without VAT are derived from the new totals, so they run after
        // all three additions.
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdateNdsSum();
        item.recomputeAndUpdatePriceWithoutNds();
    }
}
