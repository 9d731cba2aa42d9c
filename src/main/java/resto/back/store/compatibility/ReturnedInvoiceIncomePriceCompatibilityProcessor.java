/*
 * Recomputes the income price of each returned-invoice item from its linked incoming invoice as
 * ReturnedInvoice entities pass through replication. The entry point loads the incoming invoice in
 * a way that depends on the direction. For documents that affect store cost, it then passes the
 * invoice to the price update with a price getter: getPrice for chain export and
 * getPriceWithoutNds for chain import. Items are matched to incoming lines by product, and the
 * comparator picks one line when a product appears several times. Every branch returns REPLICATE.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.CurrentlyUpdatedInvoiceAccessor;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

@MultipleChangeIdUsage(usageCount = 2)
public class ReturnedInvoiceIncomePriceCompatibilityProcessor extends AbstractDataProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final String CHANGE_ID = "ReturnedInvoiceIncomePriceProcessor";

    protected ReturnedInvoiceIncomePriceCompatibilityProcessor() {
        super(ReturnedInvoice.class);
    }

    protected EntityReplicationAction processReplicatable(
            @NotNull ReturnedInvoice returnedInvoice,
            ReplicationContext ctx) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Guid incomingInvoiceId = returnedInvoice.getIncomingInvoiceId();
        IncomingInvoice incomingInvoice = null;
        // Without a link there is nothing to copy prices from, so the invoice stays null and no
        // warning is logged.
        if (incomingInvoiceId != null) {
            CurrentlyUpdatedInvoiceAccessor invoiceAccessor = RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
            // Exports read from Hibernate directly; imports prefer the invoice the accessor holds
            // as currently updated and fall back to the entity manager only when it has none. A
            // context that is neither leaves the invoice null and triggers the warning below.
            if (isExporting(ctx))
                incomingInvoice = HibernateUtil.getById(IncomingInvoice.class, incomingInvoiceId);
            else if (isImporting(ctx))
                incomingInvoice = invoiceAccessor.tryGetIncomingInvoice(incomingInvoiceId) == null ?
                        em.get(IncomingInvoice.class, incomingInvoiceId) :
                        invoiceAccessor.tryGetIncomingInvoice(incomingInvoiceId);
        }

        // Prices are rewritten only on chain export or chain import; a plain export or import
        // leaves item prices as they are.
        if (returnedInvoice.isStoreCostAffected() && incomingInvoice != null) {
            if (isExportingOnChain(ctx)) {
                updateIncomePrices(returnedInvoice, incomingInvoice, IncomingInvoiceItem::getPrice);
                return EntityReplicationAction.REPLICATE;
            } else if (isImportingOnChain(ctx)) {
                updateIncomePrices(returnedInvoice, incomingInvoice, IncomingInvoiceItem::getPriceWithoutNds);
                return EntityReplicationAction.REPLICATE;
            }
        } else if (incomingInvoiceId != null && incomingInvoice == null) {
            // Reached whenever a link exists but nothing was loaded, whether or not the document
            // affects store cost.
            LOG.warn.format("Cannot update ReturnedInvoiceItem.incomePrice because IncomingInvoice[%s] is in closed period or missing: %s",
                    incomingInvoiceId, returnedInvoice);
        }

        return EntityReplicationAction.REPLICATE;
    }

    /**
     * A returned item whose product has no incoming line throws RestoException, and items handled
     * before it keep their new prices.
     */
    private static void updateIncomePrices(
            @NotNull ReturnedInvoice returnedInvoice,
            @NotNull IncomingInvoice incomingInvoice,
            @NotNull Function<IncomingInvoiceItem, BigDecimal> withOrWithoutVatFunc) {

        // Each product id maps to all of its incoming lines, so a product listed twice yields two
        // candidates.
        Multimap<Guid, IncomingInvoiceItem> itemsByProductId =
                Multimaps.index(incomingInvoice.getItems(), invoiceItem -> invoiceItem.getProduct().getId());
        for (ReturnedInvoiceItem item : returnedInvoice.getItems()) {
            Collection<IncomingInvoiceItem> invoiceItems = itemsByProductId.get(item.getProduct().getId());
            if (invoiceItems.isEmpty()) {
                throw RestoException.format(
                        "ReturnedInvoice[%s] item num:%d contains product not from linked IncomingInvoice[%s], product:%s",
                        returnedInvoice, item.getNum(), incomingInvoice, item.getProduct());
            } else if (invoiceItems.size() == 1) {
                item.setIncomePrice(withOrWithoutVatFunc.apply(invoiceItems.iterator().next()));
            } else {
                // The collection is non-empty in this branch, so sorting always leaves a first
                // element to read the price from.
                BigDecimal incomePrice = invoiceItems.stream().sorted(getComparator(item)).findFirst()
                        .map(withOrWithoutVatFunc).get();
                item.setIncomePrice(incomePrice);
            }
        }
    }

    // Позиции приходной накладной, цена которых отличается от цены позиции возвратного документа,
    // идут раньше позиций с совпадающей ценой; в остальных случаях порядок определяется номером позиции
    public static Comparator<IncomingInvoiceItem> getComparator(@NotNull ReturnedInvoiceItem item) {
        return (o1, o2) -> {
            // Ordering always compares getPrice on both sides, even when the income price is then
            // read through getPriceWithoutNds.
            BigDecimal itemPrice = item.getPrice();
            BigDecimal priceV1 = o1.getPrice();
            BigDecimal priceV2 = o2.getPrice();
            if (priceV1.compareTo(itemPrice) == 0 && priceV2.compareTo(itemPrice) != 0) {
                return 1;
            } else if (priceV1.compareTo(itemPrice) != 0 && priceV2.compareTo(itemPrice) == 0) {
                return -1;
            } else {
                return Comparator.comparingInt(AbstractProductDocumentItem::getNum).compare(o1, o2);
            }
        };
    }

	@Override
	public String getChangeId() {
		return CHANGE_ID;
	}

    /**
     * Casts to ReturnedInvoice and delegates, so any other object type fails here with
     * ClassCastException.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Object o, ReplicationContext replicationContext) {
        return processReplicatable((ReturnedInvoice) o, replicationContext);
    }
}
