/*
 * Removes negative stock balances that a sales document leaves behind. cleanNegativeAmounts
 * computes per store/product shortages from the balances after the document and covers what it can
 * with internal transfers from other stores. It rebuilds the document's corrected charts from its
 * session write-off transactions and then cuts those charts by whatever shortage remains. The
 * steps share two maps: createInternalTransfers reduces the shortages and the donor balances in
 * place. Only the uncovered remainder is later taken off the charts, so the charts must be rebuilt
 * before that cut. The transfers are reprocessed first, then the document itself.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.reports.StoreProductPair;
import resto.back.store.InternalTransfer;
import resto.back.store.Product;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Класс для устранения отрицательных остатков после проведения документа: создает внутренние перемещения
 * с других складов и уменьшает списание по рецептуре на величину недостачи.
 */
public class SalesDocumentNegativeAmountsFix extends AbstractSalesDocumentFix {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Transfers created by the last cleanNegativeAmounts call; null until the first call.
     */
    private Collection<InternalTransfer> internalTransfers;

    public SalesDocumentNegativeAmountsFix(SalesDocument salesDocument, DepartmentEntity department) {
        super(salesDocument, department);
    }

    public void cleanNegativeAmounts() {
        validateDocument();
        AmountMap<StoreProductPair, BigDecimal> amountAfterDocument = getAmountsAfterDocument();
        AmountMap<StoreProductPair, BigDecimal> shortages = getShortagesAfterDocumentProcessed(amountAfterDocument);
        // Mutates both maps: donor balances drop and shortages shrink by the transferred amounts.
        internalTransfers = createInternalTransfers(amountAfterDocument, shortages);
        fillCorrectedAssemblyChartItems();
        // Receives only the shortages the transfers did not cover.
        cleanNegativeAmountsFomDocument(shortages);
        for (InternalTransfer internalTransfer : internalTransfers) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Создан документ: " + SalesDocumentsFixer.internalTransferToString(internalTransfer));
            }
            reprocessDocument(internalTransfer);
        }
        // The document is reprocessed after all transfers, whose dates lie before it.
        reprocessDocument(getSalesDocument());
    }

    public Collection<InternalTransfer> getInternalTransfers() {
        return internalTransfers;
    }

    private void fillCorrectedAssemblyChartItems() {
        Map<Guid, AmountMap<Product, BigDecimal>> chartByItemId = Maps.newHashMap();
        for (AccountingTransaction transaction : getTransactionsDao().getByDocument(getSalesDocument())) {
            // Only SESSION_WRITEOFF transactions with a source product count. Their amounts are
            // summed per document item id and per product.
            if (transaction.getType() != TransactionType.SESSION_WRITEOFF || transaction.getProductFrom() == null) {
                continue;
            }
            if (!chartByItemId.containsKey(transaction.getDocumentItemId())) {
                chartByItemId.put(transaction.getDocumentItemId(), AmountMap.<Product, BigDecimal>newInstance());
            }
            AmountMap<Product, BigDecimal> chart = chartByItemId.get(transaction.getDocumentItemId());
            chart.add(transaction.getProductFrom(), transaction.getAmountFrom());
        }
        // Existing corrected charts are replaced wholesale, and an item without matching
        // transactions gets an empty chart.
        getSalesDocument().setCorrected(true);
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            AmountMap<Product, BigDecimal> chart = chartByItemId.get(item.getId());
            item.setCorrectedAssemblyChartItems(chart != null ? chart.getAmounts() : new HashMap<Product, BigDecimal>());
        }
    }

    /**
     * Убираем недостачу из списания по рецептуре позиций документа.
     */
    private void cleanNegativeAmountsFomDocument(AmountMap<StoreProductPair, BigDecimal> shortages) {
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            Map<Product, BigDecimal> chartItems = item.getCorrectedAssemblyChartItems();
            if (chartItems == null) {
                continue;
            }
            Map<Product, BigDecimal> newChart = Maps.newHashMap();
            for (Map.Entry<Product, BigDecimal> entry : chartItems.entrySet()) {
                StoreProductPair key = new StoreProductPair(item.getStore(), entry.getKey());
                // если недостачи еще остались
                if (shortages.contains(key) && shortages.getAmount(key).signum() > 0) {
                    BigDecimal shortage = SalesDocumentsFixer.roundUpAmount(shortages.getAmount(key));
                    BigDecimal chartValue = entry.getValue();
                    // When the remaining shortage covers the whole chart entry, the entry is
                    // dropped and the shortage falls by its value; otherwise the entry keeps the
                    // difference. Example: shortage 3 against entries 2 and 5 drops the first
                    // (shortage 1) and leaves 4 in the second.
                    if (shortage.compareTo(chartValue) >= 0) {
                        shortages.subtract(key, chartValue);
                        // вычитаем соответствующие количество из шорттейджев
                    } else {
                        newChart.put(entry.getKey(), chartValue.subtract(shortage));
                        shortages.subtract(key, shortage);
                    }
                } else {
                    newChart.put(entry.getKey(), entry.getValue());
                }
            }
            item.setCorrectedAssemblyChartItems(newChart);
        }
    }

    /**
     * Возвращает карту со значениями недостач после того, как документ обработан.
     */
    @NotNull
    private AmountMap<StoreProductPair, BigDecimal> getShortagesAfterDocumentProcessed(
            AmountMap<StoreProductPair, BigDecimal> storesAmounts) {
        AmountMap<StoreProductPair, BigDecimal> documentAmounts = getDocumentWriteoffAmounts();
        Map<StoreProductPair, BigDecimal> result = Maps.newHashMap();
        for (StoreProductPair pair : Sets.newHashSet(documentAmounts.getKeys())) {
            BigDecimal documentAmount = documentAmounts.getAmount(pair);
            // Example: the document writes off 4 and the balance after it is -6, so the shortage
            // is 4. The remaining 2 was already missing before the document. A balance of -1.5
            // gives 1.5.
            BigDecimal amountLeft = storesAmounts.getAmount(pair);
            if (amountLeft.signum() < 0) {
                BigDecimal shortage = documentAmount.min(amountLeft.negate());
                result.put(pair, SalesDocumentsFixer.roundUpAmount(shortage));
            }
        }
        return AmountMap.newInstance(result);
    }

    private Set<InternalTransfer> createInternalTransfers(
            AmountMap<StoreProductPair, BigDecimal> amountAfterDocument,
            AmountMap<StoreProductPair, BigDecimal> shortages) {
        Set<InternalTransfer> result = Sets.newHashSet();
        List<InternalTransferItemInfo> items = getInternalTransferItems(amountAfterDocument, shortages);
        Multimap<Pair<Store, Store>, InternalTransferItemInfo> itemsByStores = HashMultimap.create();
        for (InternalTransferItemInfo item : items) {
            itemsByStores.put(Pair.create(item.getStoreFrom(), item.getStoreTo()), item);
        }
        // The transfer date is ten minutes before the document's incoming date, so the moved stock
        // is in place before the write-off.
        Date transferDate = new DateTime(getSalesDocument().getDateIncoming().getTime()).minusMinutes(10).toDate();
        // One transfer is made per (source store, target store) pair, holding every product moved
        // between those two stores.
        for (Pair<Store, Store> key : itemsByStores.keySet()) {
            InternalTransfer doc = new InternalTransfer(transferDate, "temp", key.getFirst(), key.getSecond());
            doc.setEditable(true);
            doc.setDocumentNumber(RestoServiceLocator.get(DocumentNumberManager.class).generateNew(doc));
            for (InternalTransferItemInfo item : itemsByStores.get(key)) {
                doc.addItem(item.getProduct(), item.getAmount());
            }
            result.add(doc);
        }
        return result;
    }

    /**
     * Подбирает позиции внутренних перемещений с других складов для покрытия недостач.
     */
    private List<InternalTransferItemInfo> getInternalTransferItems(AmountMap<StoreProductPair, BigDecimal> amountAfterDocument,
                                                                    AmountMap<StoreProductPair, BigDecimal> shortages) {
        List<InternalTransferItemInfo> result = Lists.newArrayList();
        Set<Store> stores = getValidStores();
        // The loop runs over a copy, so subtracting from shortages inside it never alters the map
        // being iterated.
        AmountMap<StoreProductPair, BigDecimal> shortagesCopy = AmountMap.newInstance(shortages.getAmounts());
        for (Map.Entry<StoreProductPair, BigDecimal> entry : shortagesCopy.getAmounts().entrySet()) {
            BigDecimal shortage = entry.getValue();
            // A shortage is covered in full by the first store that can supply all of it, or not
            // at all. Amounts are never split across stores.
            for (Store storeToCheck : stores) {
                InternalTransferItemInfo item = getInternalTransferItemIfPossible(entry.getKey(), shortage, amountAfterDocument, storeToCheck);
                if (item == null) {
                    continue;
                }
                // The donor's balance is lowered so that a later shortage of the same product
                // cannot count on the same stock twice.
                amountAfterDocument.subtract(new StoreProductPair(item.getStoreFrom(), item.getProduct()), item.getAmount());
                shortages.subtract(entry.getKey(), item.getAmount());
                result.add(item);
                break;
            }
        }
        return result;
    }

    /**
     * Если данного продукта хватит на другом складе, то создает соответствующий InternalTransferItemInfo.
     *
     * @param key                  продукт на складе с недостачей
     * @param shortage             количество недостачи продукта
     * @param amountAfterDocument  список количеств продуктов после проведения документа
     * @param storeToCheck         склад, откуда будут перемещены продукты.
     * @return InternalTransferItemInfo или null если перемещение невозможно
     */
    @Nullable
    private static InternalTransferItemInfo getInternalTransferItemIfPossible(
            StoreProductPair key,
            BigDecimal shortage,
            AmountMap<StoreProductPair, BigDecimal> amountAfterDocument, Store storeToCheck) {
        StoreProductPair newKey = new StoreProductPair(storeToCheck, key.getProduct());
        // The short store itself is never a source. The check compares the unrounded shortage with
        // the donor balance, while the transfer carries the rounded-down amount.
        if (!storeToCheck.equals(key.getStore())
                && amountAfterDocument.contains(newKey)
                && amountAfterDocument.getAmount(newKey).compareTo(shortage) >= 0) {
            return new InternalTransferItemInfo(key.getProduct(), storeToCheck, key.getStore(), SalesDocumentsFixer.roundDownAmount(shortage));
        }
        return null;
    }

    /**
     * Позиция внутреннего перемещения продукта с одного склада на другой.
     */
    private static class InternalTransferItemInfo {
        private final Product product;
        private final Store storeFrom;
        private final Store storeTo;
        private final BigDecimal amount;

        private InternalTransferItemInfo(Product product, Store storeFrom, Store storeTo, BigDecimal amount) {
            this.product = product;
            this.storeFrom = storeFrom;
            this.storeTo = storeTo;
            this.amount = amount;
        }

        public Product getProduct() {
            return product;
        }

        public Store getStoreFrom() {
            return storeFrom;
        }

        public Store getStoreTo() {
            return storeTo;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
