/*
 * Writes off a document item from its stored corrected composition. process saves the event,
 * collects the corrected amounts per product into an AmountMap and passes them to the base class
 * to create write-off transactions. Both transaction factory overrides attach each created
 * transaction to this processor's event.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.utils.collect.AmountMap;

/**
 * Списание позиции откорректированного документа: ингредиенты и количества берутся не из технологической
 * карты, а из сохранённого в позиции состава ({@link AssemblyWriteoffItem#getCorrectedAssemblyChartItems()}).
 */
public class CorrectedWriteoffEventProcessor extends AbstractWriteoffEventProcessor {

    @NotNull
    private final AssemblyWriteoffItem item;

    public <TItem extends AssemblyWriteoffItem> CorrectedWriteoffEventProcessor(@NotNull AssemblyWriteoffDocument<TItem> document,
                                                                              @NotNull TItem item) {
        super(document, item, false);
        this.item = item;
    }

    @Override
    public void process() {
        // The event is saved first, before the transactions that reference it through
        // setWriteoffEvent are created.
        getEvent().save();
        final AmountMap<Product, BigDecimal> writeoffAmounts = AmountMap.newInstance();
        final Map<Product, BigDecimal> correctedItems = item.getCorrectedAssemblyChartItems();
        // A null corrected map leaves the amounts empty, and the base method is still called with
        // no products.
        if (correctedItems != null) {
            for (Map.Entry<Product, BigDecimal> entry : correctedItems.entrySet()) {
                writeoffAmounts.add(entry.getKey(), entry.getValue());
            }
        }
        createWriteoffTransactionsByRealAmounts(writeoffAmounts);
    }

    @Override
    protected ProductWriteoffTransaction createProductionTransaction() {
        // Attaches the production transaction the base class builds to this processor's event.
        final ProductWriteoffTransaction transaction = super.createProductionTransaction();
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }

    @Override
    protected ProductWriteoffTransaction createWriteoffTransactionByRealAmount(Product innerProduct, BigDecimal writeoffAmount) {
        // Attaches each per-product write-off transaction to the same event, so every transaction
        // from process refers to it.
        final ProductWriteoffTransaction transaction = super.createWriteoffTransactionByRealAmount(innerProduct, writeoffAmount);
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }
}
