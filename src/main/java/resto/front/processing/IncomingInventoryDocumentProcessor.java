/*
 * Builds and maintains incoming-inventory documents for the front end: it makes the header and an
 * empty second-step document, adds or updates product lines, and rebuilds a document received from
 * the front. Each product line takes one of two paths, chosen by the assembly chart valid at the
 * document date. Products whose chart gives the ASSEMBLE write-off strategy for the document's
 * store are kept as first-step items and expanded into disassembled component lines. All other
 * products become ordinary second-step lines. The document's disassembled-products map is the
 * running total of component amounts: every first-step update adds to it, and the component lines
 * are synced from it.
 */
package resto.front.processing;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryFirstStepItem;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.InventoryItemStatus;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.db.DataClass;
import resto.event.StoreBase;
import resto.front.CafeSetup;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

@DataClass
public class IncomingInventoryDocumentProcessor extends AbstractStoreDocumentProcessor {

    // region specific create document

    public IncomingInventoryHeader getHeader(ItemSaleEvent storeEvent) {
        // The incoming date is computed by SessionWriteoffHelper for this processor's document
        // type rather than read straight from the event; conception, store and session id are
        // copied from the event.
        return new IncomingInventoryHeader(
                SessionWriteoffHelper.calculateDateIncoming(storeEvent, getDocumentType()),
                storeEvent.getConception(),
                storeEvent.getOrRetrieveStore(),
                storeEvent.getSessionId()
        );
    }

    @NotNull
    public IncomingInventory createNewDocumentSpecific(IncomingInventoryHeader header) {
        // New documents start at the second step, with surplus and shortage accounts read from the
        // current cafe's account settings.
        return new IncomingInventory("",
                header.getDateIncoming().toDate(),
                IncomingInventoryStep.SECOND,
                header.getStore(),
                CafeSetup.getCafe().getAccounts().getInventorySurplus(),
                CafeSetup.getCafe().getAccounts().getInventoryShortage());
    }


    // @pre document != null
    public IncomingInventoryItem createNewItem(IncomingInventory document, ItemStub itemStub) {
        // Passing null as the existing item lets createOrUpdateItem reuse a matching line for the
        // product or add a new one.
        return createOrUpdateItem(document, null, itemStub.getProduct(), itemStub.getAmount());
    }

    public void updateItem(IncomingInventoryItem item, ItemStub itemStub) {
        // The item's own inventory is used as the document, so the amount is added to this item or
        // merged into the product's matching line.
        createOrUpdateItem(item.getInventory(), item, itemStub.getProduct(), itemStub.getAmount());
    }

    private IncomingInventoryItem createOrUpdateItem(IncomingInventory document,
                                                     @Nullable IncomingInventoryItem item,
                                                     Product product,
                                                     BigDecimal addAmount)
    {
        PreparedAssemblyChartTable chartTable = PreparedAssemblyChartTable.getInstance();
        // The chart lookup uses the document's incoming date, so the same product may be routed
        // differently in documents with different dates.
        PreparedAssemblyChart chart = chartTable.getByDate(product, document.getDateIncoming());

        // No chart, or a strategy other than ASSEMBLE for this store, means the product is counted
        // as an ordinary line.
        if ((chart == null) || (chart.getWriteoffStrategyFor(document.getStore()) != ProductWriteoffStrategy.ASSEMBLE))
            return createOrUpdateSecondStepItem(document, item, product, addAmount);

        // An existing item is converted to its first-step form, updated, and the result converted
        // back, so callers always receive a second-step item.
        IncomingInventoryFirstStepItem firstStepItem = (item == null)? null : item.toFirstStep();
        return createOrUpdateFirstStepItem(document, firstStepItem, product, addAmount, chart).toSecondStep();
    }

    private IncomingInventoryFirstStepItem createOrUpdateFirstStepItem(IncomingInventory document,
                                                                       @Nullable IncomingInventoryFirstStepItem item,
                                                                       Product product,
                                                                       BigDecimal addAmount,
                                                                       PreparedAssemblyChart chart)
    {
        // With no item given, an existing non-disassembled first-step line for the product is
        // reused; only if none exists is a zero-count line added and marked NEW, so the amount
        // below is added onto zero.
        if (item == null) {
            item = tryFindFirstStepItemByProduct(product, document.getItemsFirstStep());
            if (item == null) {
                item = document.addFirstStepItem(product, BigDecimal.ZERO);
                item.setStatus(InventoryItemStatus.NEW);
            }
        }

        // Count, amount and actual amount all get the same total; e.g. a count of 2 plus addAmount
        // 3 gives 5 in all three fields.
        BigDecimal newAmount = item.getCount().add(addAmount);
        item.setCount(newAmount);
        item.setAmount(newAmount);
        item.setCurrentActualAmount(newAmount);

        // Only addAmount, not the new total, is scaled by the chart's component map for this
        // store, and the result is combined with the document's running component totals, so
        // repeated additions accumulate.
        AmountMap<Product, BigDecimal> disassembleAmountMap = chart.getProductsMapFor(document.getStore()).multiply(addAmount)
                .addAll(document.getDisassembledProducts());
        // The combined totals are written to the document before recomputing, because
        // recomputeDisassembledAmounts removes entries from the map as it consumes them.
        document.getDisassembledProducts().putAll(disassembleAmountMap.getAmounts());
        recomputeDisassembledAmounts(document, disassembleAmountMap);

        return item;
    }

    /**
     * Syncs disassembled component lines with the given totals: existing disassembled lines whose
     * product has a positive total are overwritten with it, and totals still left in the map
     * afterwards get new disassembled lines.
     */
    private void recomputeDisassembledAmounts(IncomingInventory document,
                                              AmountMap<Product, BigDecimal> disassembleAmountMap)
    {
        for (IncomingInventoryItem item: document.getItems()) {
            if (item.isDisassembled()) {
                Product key = item.getProduct();
                BigDecimal amount = disassembleAmountMap.getAmount(key);
                // A zero or negative total leaves the line as it is and keeps the key, so the loop
                // below adds another disassembled line for that product; a product with no total
                // leaves its line untouched.
                if (DecimalUtils.isNotNullAndPositive(amount)) {
                    item.setAmount(amount);
                    item.setCount(amount);
                    item.setCurrentActualAmount(amount);

                    // Removing the key means only the first disassembled line per product is
                    // updated, and the leftover keys are the products not yet matched to a line.
                    disassembleAmountMap.remove(key);
                }
            }
        }

        for (Product key: disassembleAmountMap.getKeys()) {
            BigDecimal amount = disassembleAmountMap.getAmount(key);
            addItem(document, key, amount, true);
        }
    }

    private IncomingInventoryItem createOrUpdateSecondStepItem(IncomingInventory document,
                                                               @Nullable IncomingInventoryItem item,
                                                               Product product,
                                                               BigDecimal addAmount)
    {
        // A disassembled line is never added to directly; the lookup sends the amount to the
        // product's ordinary line, or to a new one if there is none.
        if ((item == null) || item.isDisassembled())
            item = tryFindSecondStepItemByProduct(product, document.getItems());

        if (item == null) {
            item = addItem(document, product, addAmount, false);
        }
        else {
            // Count and amount grow separately, and actual amount follows amount; e.g. count 2,
            // amount 2.5 and addAmount 1 give count 3, amount 3.5 and actual amount 3.5.
            item.setCount(item.getCount().add(addAmount));
            item.setAmount(item.getAmount().add(addAmount));
            item.setCurrentActualAmount(item.getAmount());
        }
        return item;
    }

    private IncomingInventoryItem addItem(IncomingInventory document,
                                          Product product,
                                          BigDecimal amount,
                                          boolean disassembled)
    {
        // addOrderedItem receives the amount, and count and actual amount are then set to the same
        // value.
        IncomingInventoryItem item = document.addOrderedItem(product, amount);
        item.setCount(amount);
        item.setCurrentActualAmount(amount);
        item.setStatus(InventoryItemStatus.NEW);
        item.setDisassembled(disassembled);
        return item;
    }

    @Nullable
    private static IncomingInventoryItem tryFindSecondStepItemByProduct(Product product, List<IncomingInventoryItem> items) {
        // Disassembled lines are skipped so component lines are never taken as the product's own
        // entry; the first match in list order wins.
        return items.stream()
                .filter(i -> !i.isDisassembled())
                .filter(i -> product.equals(i.getProduct()))
                .findFirst().orElse(null);
    }

    @Nullable
    private static IncomingInventoryFirstStepItem tryFindFirstStepItemByProduct(Product product, List<IncomingInventoryFirstStepItem> items) {
        // Same rule as the second-step lookup, applied to first-step lines.
        return items.stream()
                .filter(i -> !i.isDisassembled())
                .filter(i -> product.equals(i.getProduct()))
                .findFirst().orElse(null);
    }

    // endregion

    @Override
    @NotNull
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_INVENTORY;
    }

    @Override
    public boolean isZeroItemsAllowed() {
        // Returning true lets a document with no lines be accepted.
        return true;
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }

    public void processDocumentFromFront(IncomingInventory document) {
        // After the base processing, the accounts are reset from cafe settings and the step is
        // forced to 2, then every line is rebuilt from a copy of the current items.
        super.processDocumentFromFront(document);
        document.setAccountSurplus(CafeSetup.getCafe().getAccounts().getInventorySurplus());
        document.setAccountShortage(CafeSetup.getCafe().getAccounts().getInventoryShortage());

        document.setCurrentStep(2);
        // The items are copied before clearing so each can be re-added or converted below;
        // first-step lines and component totals are cleared too, so the rebuild starts from zero
        // instead of adding onto old totals.
        List<IncomingInventoryItem> sourceItems = Lists.newArrayList(document.getItems());
        document.clearItems();
        PreparedAssemblyChartTable chartTable = PreparedAssemblyChartTable.getInstance();
        Date date = document.getDateIncoming();

        document.getItemsFirstStep().clear();
        document.getDisassembledProducts().clear();

        for (IncomingInventoryItem sourceItem: sourceItems) {
            Product product = sourceItem.getProduct();
            PreparedAssemblyChart chart = chartTable.getByDate(product, date);
            // Same routing rule as createOrUpdateItem: lines without an ASSEMBLE chart for this
            // store are re-added, changed only by the NEW status.
            if ((chart == null) || (chart.getWriteoffStrategyFor(document.getStore()) != ProductWriteoffStrategy.ASSEMBLE)) {
                sourceItem.setStatus(InventoryItemStatus.NEW);
                document.addOrderedItem(sourceItem);
            }
            else {
                IncomingInventoryFirstStepItem firstStepItem = sourceItem.toFirstStep();
                // The largest of count, amount and actual amount is taken, with null ordered below
                // any value; e.g. count 2, amount 5 and actual null give 5.
                BigDecimal count = Ordering.natural().nullsFirst().max(
                        firstStepItem.getCount(),
                        firstStepItem.getAmount(),
                        firstStepItem.getCurrentActualAmount()
                );

                // на первом шаге все приводим к нулям
                firstStepItem.setCount(BigDecimal.ZERO);
                firstStepItem.setAmount(BigDecimal.ZERO);
                firstStepItem.setCurrentActualAmount(BigDecimal.ZERO);

                // The zeroed line is added to the document first so that
                // createOrUpdateFirstStepItem, given a non-null item, updates it in place and adds
                // its components to the totals.
                document.getItemsFirstStep().add(firstStepItem);

                IncomingInventoryFirstStepItem item = createOrUpdateFirstStepItem(
                        document, firstStepItem, product, count, chart
                );

                // Lines rebuilt here are marked SAVE, unlike the NEW status given to lines created
                // by createOrUpdateFirstStepItem's own lookup.
                item.setStatus(InventoryItemStatus.SAVE);
            }
        }

    }

    // region resto.front.processing.AbstractDocumentProcessor implementation

    @Override
    public void updateItem(ProductDocumentItem item, ItemStub itemStub) {
        // Each generic entry point casts to the inventory types and delegates; an argument of
        // another type raises ClassCastException.
        updateItem((IncomingInventoryItem) item, itemStub);
    }

    @Override
    public void processDocumentFromFront(AbstractDocument document) {
        processDocumentFromFront((IncomingInventory) document);
    }

    @NotNull
    @Override
    public AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
        return createNewDocumentSpecific((IncomingInventoryHeader) header);
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub itemStub) {
        return createNewItem((IncomingInventory) document, itemStub);
    }

    @Override
    public DocumentHeader getHeader(StoreBase storeEvent) {
        return getHeader((ItemSaleEvent) storeEvent);
    }

    // endregion

}
