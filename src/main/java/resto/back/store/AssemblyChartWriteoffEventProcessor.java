/*
 * Carries out a product write-off event and passes it to accounting. process negates the event
 * when asked, saves it and looks up the prepared chart for the event's product and date. For
 * production with a chart, or for any strategy other than direct, it scales each component's
 * per-unit amount by the event amount and writes the components off. Otherwise it makes one direct
 * transaction for the product itself. Each transaction built here is linked back to the event.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.documents.AbstractDocument;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

public class AssemblyChartWriteoffEventProcessor extends AbstractWriteoffEventProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public <TItem extends AssemblyWriteoffItem> AssemblyChartWriteoffEventProcessor(@NotNull AssemblyWriteoffDocument<TItem> document, @NotNull TItem item, boolean negate) {
        super(document, item, negate);
        // Corrected documents are rejected when the processor is built.
        if (document.isCorrected()) {
            throw Exceptions.illegalArgument("Document should not be corrected");
        }
    }

    public AssemblyChartWriteoffEventProcessor(@NotNull ProductWriteoffEvent event) {
        super(event);
    }

    @NotNull
    public BigDecimal calculateWriteoffAmount(@NotNull BigDecimal assemblyAmount) {
        // Example: 0.2 of a component per unit and an event amount of 3 give 0.6 to write off.
        return assemblyAmount.multiply(getEvent().getAmount());
    }

    /**
     * Проводит списание и передает его в бухгалтерию.
     */
    @Override
    public void process() {
        ProductWriteoffEvent event = getEvent();
        // Negation comes before the save and before any amounts are read from the event.
        if (isNegate()) {
            event.negate();
        }
        event.save();
        
        final PreparedAssemblyChartTable preparedTable = PreparedAssemblyChartTable.getInstance();
        final PreparedAssemblyChart assemblyChart = preparedTable.getByDate(event.getProduct(), event.getDate());
        
        // Without a prepared chart, the strategy falls back to the default for the product's type.
        final ProductWriteoffStrategy writeoffStrategy = assemblyChart != null
            ? assemblyChart.getWriteoffStrategyFor(event.getStoreFrom())
            : ProductWriteoffStrategy.getDefaultFor(event.getProduct().getType());
        // A non-direct strategy with no chart gives an empty map, so no component transactions are
        // created.
        if ((event.isProduction() && assemblyChart != null) || writeoffStrategy != ProductWriteoffStrategy.DIRECT) {
            final AmountMap<Product, BigDecimal> amountMap;
            if (assemblyChart != null) {
                // Component amounts depend on the event's source store, product size and amount
                // factor.
                amountMap = assemblyChart.getProductsMap(event.getStoreFrom()).getFor(
                    event.getProductSize(),
                    event.getAmountFactor()
                );
            }
            else {
                amountMap = AmountMap.empty();
            }
            
            // Списание по технологическим картам.

            final AmountMap<Product, BigDecimal> writeoffAmounts = AmountMap.newInstance();
            for (Map.Entry<Product, BigDecimal> entry : amountMap.getAmounts().entrySet()) {
                writeoffAmounts.add(entry.getKey(), calculateWriteoffAmount(entry.getValue()));
            }
            createWriteoffTransactionsByRealAmounts(writeoffAmounts);
        } else {
            // The check only logs, then one transaction is made for the product itself at one
            // assembly unit.
            checkDirectWriteoffAllowed(assemblyChart);
            createDirectWriteoffTransaction().save();
        }
    }

    /**
     * Events without a product size pass silently. Otherwise the document is loaded only for its
     * type, and a warning lists it with the number, date, ids, product, any override product, the
     * size and the chart.
     */
    public void checkDirectWriteoffAllowed(@Nullable PreparedAssemblyChart assemblyChart) {
        ProductWriteoffEvent event = getEvent();

        if (event.getProductSize() != null) {
            AbstractDocument<?> document = RestoServiceLocator.get(EntityManager.class).get(AbstractDocument.class, event.getWriteoffDocumentId());
            String message = String.format("Direct write-off with non-null product size is not supported. Document %s #%s on %s (id: %s/%s) needs to write off product '%s'%s with %s %s",
                    document == null ? null : document.getType(),
                    event.getWriteoffDocumentNumber(),
                    DateUtils.DATETIME_ISO_FORMAT.format(event.getDate()),
                    event.getWriteoffDocumentId(), event.getDocumentItemId(),
                    event.getProduct().getName(),
                    event.getIncomingOverrideProduct() == null ? "" : String.format("(overridden to '%s')", event.getIncomingOverrideProduct().getName()),
                    event.getProductSize().getName(),
                    assemblyChart == null
                            ? "without assembly chart"
                            : String.format("using %s", assemblyChart));
            LOG.warn(message);
        }
    }

    /**
     * Создает транзакцию списания продукта по количеству на единицу сборки
     */
    public ProductWriteoffTransaction createWriteoffTransaction(
        Product innerProduct,
        BigDecimal assemblyAmount)
    {
        // The per-unit amount is scaled by the event amount before the transaction is created.
        final ProductWriteoffTransaction transaction = createWriteoffTransactionByRealAmount(
            innerProduct,
            calculateWriteoffAmount(assemblyAmount)
        );
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }

    @Override
    public ProductWriteoffTransaction createProductionTransaction() {
        ProductWriteoffTransaction newTransaction = super.createProductionTransaction();
        newTransaction.setWriteoffEvent(getEvent());
        setNdsIfUsed(newTransaction);
        return newTransaction;
    }

    private ProductWriteoffTransaction createDirectWriteoffTransaction() {
        ProductWriteoffTransaction newTransaction = createWriteoffTransaction(getEvent().getProduct(), BigDecimal.ONE);
        // The receiving side takes the event's target account, counteragent, incoming product and
        // production amount.
        newTransaction.setToPart(new AccountingTransactionPart(getEvent().getAccountTo(), getEvent().getCounteragentTo(),
                getEvent().getIncomingProduct(), getEvent().getProductionAmount()));
        newTransaction.setWriteoffEvent(getEvent());
        setNdsIfUsed(newTransaction);
        return newTransaction;
    }

    /**
     * The NDS percent is always set; the NDS sum only when the source store does not use costs
     * without NDS.
     */
    private void setNdsIfUsed(ProductWriteoffTransaction newTransaction) {
        newTransaction.setNdsPercent(getNdsPercent());
        Store store = getEvent().getStoreFrom();
        if (!StoreUtil.isUsingCostsWithoutNds(store)) {
            newTransaction.setSumNds(getSumNds());
        }
    }

    @Override
    protected ProductWriteoffTransaction createWriteoffTransactionByRealAmount(Product innerProduct, BigDecimal writeoffAmount) {
        // Overridden so that every transaction built through this method is linked to the event.
        ProductWriteoffTransaction transaction = super.createWriteoffTransactionByRealAmount(innerProduct, writeoffAmount);
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }
}
