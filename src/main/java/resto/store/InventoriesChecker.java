/*
 * Checks that every processed incoming inventory document is matched by the store transactions.
 * All inventory documents over the full date range are loaded, and only those with status
 * PROCESSED are kept. For each one, item amounts are summed per store and product pair. The total
 * for that pair at the inventory date is then adjusted by the inventory correction transactions
 * dated at that same point, and the result is compared with the counted amount. Mismatches are
 * printed under a header for the inventory, and two specific patterns are also reported through
 * appendError.
 */
package resto.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.AbstractIncomingInventoryItem;
import resto.back.store.IncomingInventory;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.Store;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

public class InventoriesChecker extends AbstractChecker {
    @Override
    protected void performCheck() throws Exception {
        // The checker must be invoked inside the RestoExecutor context; this call asserts that
        // before any DAO access.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        final Collection<IncomingInventory> allInventories = documentsDao.getDocumentsReadOnly(IncomingInventory.class, IntervalCriteria.betweenInclusive(DateUtils.MIN_DATE, DateUtils.MAX_DATE));
        ArrayList<IncomingInventory> inventories = new ArrayList<>();
        for (IncomingInventory inventory : allInventories)
            if (inventory.getStatus() == DocumentStatus.PROCESSED)
                inventories.add(inventory);
        output.println("Found "+inventories.size()+" processed inventories");
        output.println("==========================================");
        output.flush();
        for (IncomingInventory inventory : inventories) {

            if (inventory.getStatus() != DocumentStatus.PROCESSED)
                continue;

            final Date dateIncoming = inventory.getDateIncoming();
            final Store store = inventory.getStore();
            // Items for the same product are combined through AmountMap.add, so each pair is
            // compared once against its combined counted amount. The store is the same for every
            // key of one inventory.
            AmountMap<StoreProductPair, BigDecimal> amountsByPair = AmountMap.newInstance();
            for (AbstractIncomingInventoryItem item : inventory.getItemsToBeProcessed()) {
                amountsByPair.add(new StoreProductPair(store, item.getProduct()), item.getAmount());
            }

            // Set on the first failing pair, so the date, store and number header is printed at
            // most once per inventory, and the closing separator only when something failed.
            boolean inventoryPrinted = false;

            for (StoreProductPair key : amountsByPair.getKeys()) {
                final BigDecimal amountRequired = amountsByPair.getAmount(key);
                // Only transactions at exactly the inventory date are read for this pair, in
                // ascending order.
                final Iterator<? extends TransactionWrapper> transactions = RestoServiceLocator
                        .get(TransactionsDao.class)
                        .selectRange(IntervalCriteria.point(dateIncoming), key, TransactionsDao.SortOrder.ASCENDING);
                ProductInventoryCorrection correction = null;
                BigDecimal amountBefore = RestoServiceLocator.get(TransactionsDao.class).getTotalAmount(dateIncoming, key);
                BigDecimal amountAfter = amountBefore;
                // Every ProductInventoryCorrection found is applied; a second one at the same date
                // is reported but still subtracted. Example: amountBefore 10 and one correction
                // whose from-part amount is 3 give amountAfter 7, which passes only if the
                // inventory counted 7.
                while (transactions.hasNext()) {
                    TransactionWrapper trw = transactions.next();
                    AccountingTransaction tr = trw.get();
                    if (tr instanceof ProductInventoryCorrection) {
                        if (correction != null)
                            output.println("Two inventories for the same date " + dateIncoming + ": \n" + tr + " and \n" + correction);
                        correction = (ProductInventoryCorrection) tr;
                        amountAfter = amountAfter.subtract(correction.getFromPart().getAmount());
                    }
                }
                // This comparison passes 8 to DecimalUtils.areEqual, while the two diagnostic
                // checks below use its two-argument form.
                if (!DecimalUtils.areEqual(amountRequired, amountAfter, 8)) {
                    if (!inventoryPrinted) {
                        inventoryPrinted = true;
                        output.println("    Date: "+DateUtils.TIMESTAMP_FORMAT.format(dateIncoming));
                        output.println("    Store: "+store.getName());
                        output.println("    Number: "+inventory.getDocumentNumber());
                    }
                    output.println("    FAILED: " + key + ", amountBefore = " + amountBefore + ", amountInventory = " + amountRequired + ", amountAfter " + amountAfter);
                    // The total already matched the count before the corrections, yet it no longer
                    // matches after them, so the corrections changed a balance that was already
                    // right.
                    if (DecimalUtils.areEqual(amountBefore, amountRequired)) {
                        appendError("---! Inventory bad differece");
                    }
                    // After equals before: either no correction was found, or their from-part
                    // amounts summed to zero.
                    if (DecimalUtils.areEqual(amountBefore, amountAfter)) {
                        appendError("---! Inventory no effect");
                    }
                }
            }
            if (inventoryPrinted)
                output.println("==========================================");
            // Flushed after each inventory so results appear while the check is still running.
            output.flush();
        }
    }
}
