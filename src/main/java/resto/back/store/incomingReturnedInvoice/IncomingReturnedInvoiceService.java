/*
 * Recomputes the cost side of supplier-return documents from the costs recorded on the outgoing
 * invoice each one is linked to, then saves them in one group update. updateCostPrices loads each
 * return and works on a deep clone of it. It asks getCostPricesByDocument for a product-to-value
 * map built from the linked invoice's items, in which all lines of the same product are merged
 * into one entry. Returns without a linked invoice are left out of the update.
 */
package resto.back.store.incomingReturnedInvoice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentGroupOperationService;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentValidationResult;
import resto.back.documents.DocumentsDao;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

/**
 * Сервис для работы с возвратами поставщикам
 */
@RemoteService(name = "incomingReturnedInvoice")
public class IncomingReturnedInvoiceService {
    /**
     * Обновить себестоимость у уже созданных документов
     * @param incomingReturnedInvoicesIds коллекция Id документов, которые надо обновить
    *  @return Map с результатом
    **/
    @Op @UsesDB(requiresSync = false)
    public static Map<Guid, DocumentValidationResult> updateCostPrices(@Arg("incomingReturnedInvoicesIds") Collection<Guid> incomingReturnedInvoicesIds) {
        List<AbstractDocument> invoicesToUpdate = Lists.newArrayList();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (Guid id : incomingReturnedInvoicesIds) {
            IncomingReturnedInvoice original = entityManager.getStrict(IncomingReturnedInvoice.class,id);
            // Edits go to a deep clone, so the entity returned by the entity manager is not
            // modified here; only the clone reaches the group update.
            IncomingReturnedInvoice copy = EntityUtil.deepClone(original);
            // A return with no linked outgoing invoice is never added to invoicesToUpdate, so it
            // is not passed to the group update at all.
            if (copy.getOutgoingInvoiceId() != null) {
                Map<Product, ProductValue> priceMap = getCostPricesByDocument(copy.getOutgoingInvoiceId());
                List<IncomingReturnedInvoiceItem> items = copy.getItems();
                for (IncomingReturnedInvoiceItem item : items) {
                    // Items whose product did not appear on the linked invoice keep their current
                    // income price and sum.
                    if (priceMap.containsKey(item.getProduct())) {
                        // Price and sum both come from the product's single aggregated value. The
                        // sum is computed for this item's own amount rather than copied from any
                        // one invoice line.
                        item.setIncomePrice(DecimalUtils.guardNulls(priceMap.get(item.getProduct()).getCost()));
                        item.setIncomeSum(priceMap.get(item.getProduct()).getAverageProductSum(item.getAmount()));
                    }
                }
                invoicesToUpdate.add(copy);
            }
        }
        // All edited clones are saved together, and the returned map is whatever updateDocuments
        // reports for them.
        return DocumentGroupOperationService.updateDocuments(invoicesToUpdate);
    }

    /**
     * Метод получения пар продукт - сумма с количеством по позициям расходной накладной
     * @param outgoingInvoiceId Id расходной накладной
     * @return Map с парами продукт - сумма с количеством
     */
    @Op @UsesDB(requiresSync = false)
    public static Map<Product, ProductValue> getCostPricesByDocument(@Arg("outgoingInvoiceId") @NotNull Guid outgoingInvoiceId) {
        // requireNonNull turns a missing outgoing invoice into a NullPointerException instead of
        // continuing with null.
        AbstractDocument<?> outgoingInvoice =
            Objects.requireNonNull(RestoServiceLocator.get(DocumentsDao.class)
                .getDocument(OutgoingInvoice.class, outgoingInvoiceId));
        // Costs are keyed by item id, so each invoice line's cost is looked up individually below.
        Map<Guid, BigDecimal> itemIdsCosts = DocumentService.getDocumentItemsCosts(outgoingInvoiceId);
        final AmountMap<Product, ProductValue> amountSumMap = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
        for (DocumentItem documentItem : outgoingInvoice.getItems()) {
            // The cast requires every item of the outgoing invoice to be an OutgoingInvoiceItem;
            // any other item type throws ClassCastException.
            final OutgoingInvoiceItem item = (OutgoingInvoiceItem) documentItem;
            final Product product = item.getProduct();
            // A line with no entry in itemIdsCosts yields null here, which goes through guardNulls
            // before being added.
            final BigDecimal sum = itemIdsCosts.get(item.getId());
            final BigDecimal amount = item.getAmount();
            // add accumulates per product in ProductValue.VECTOR_SPACE, so two lines of the same
            // product merge into one entry instead of the later one overwriting the earlier.
            amountSumMap.add(product, new ProductValue(DecimalUtils.guardNulls(sum), amount));
        }
        return amountSumMap.getAmounts();
    }
}
