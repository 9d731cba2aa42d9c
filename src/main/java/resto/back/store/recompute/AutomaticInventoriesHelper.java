/*
 * Corrects negative stock balances by posting automatic incoming inventory documents. Callers pass
 * negative-balance records to addNegativeBalance, may ask isCorrectionPossible, then call
 * correctNegativeBalances, which runs that check again and throws IllegalStateException if it is
 * false. The check and the posting share one correction date: the earliest of the records' dates,
 * each set to the default time for inventory documents. For each store, the helper reuses a
 * processed automatic inventory at that date or creates a new one. It raises each product's
 * counted amount by the largest shortfall among that product's records and saves the document as
 * processed.
 */
package resto.back.store.recompute;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.NegativeStoreBalanceItem;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;

/**
 * Типовые методы для коррекции отрицательных остатков.
 */
public class AutomaticInventoriesHelper {

    /**
     * Records added by callers; every computation here reads this list, and getInventoriesDate
     * needs at least one entry.
     */
    private final List<NegativeStoreBalanceItem> negativeBalances = Lists.newArrayList();

    /**
     * Dates of existing inventory events for each store-product pair, at or after the correction
     * date, filled by fillInventories.
     */
    private final Multimap<StoreProductPair, Date> inventories = ArrayListMultimap.create();

    public void addNegativeBalance(NegativeStoreBalanceItem item) {
        negativeBalances.add(item);
    }

    /**
     * Queries stored inventory events once per distinct store-product pair among the records, so
     * isCorrectionPossible can look for inventories that clash with the new one.
     */
    private void fillInventories() {
        Date inventoriesDate = getInventoriesDate();
        Set<StoreProductPair> storeProducts = Sets.newHashSet(Iterables.transform(negativeBalances,
                NegativeStoreBalanceItem.FUNCTION_STORE_PRODUCT));
        for (StoreProductPair storeProduct : storeProducts) {
            // Найдем все существующие пересчеты, начиная с даты коррекции
            Collection<ProductInventoryEvent> inventoryDates =
                    RestoServiceLocator.get(StoreEventsDao.class).
                            getInventoryEvents(storeProduct.getProduct(), storeProduct.getStore(),
                                    IntervalCriteria.greaterOrEqualsThan(inventoriesDate));
            for (ProductInventoryEvent event : inventoryDates) {
                inventories.put(storeProduct, event.getDate());
            }
        }
    }

    /**
     * Runs the closing-period permission check for the departments of all affected stores, then
     * returns false if an existing inventory clashes with posting at the correction date.
     */
    public boolean isCorrectionPossible() {
        fillInventories();

        final Date invDate = getInventoriesDate();
        DocumentService.assertClosingPeriodPermission(invDate, Sets.newHashSet(Iterables.transform(negativeBalances,
                // Преобразуем записи отрицательных остатков в подразделения, к которым относятся их склады.
                Functions.compose(
                        // Преобразуем склад в подразделение, к которому он относится.
                        Store.DEPARTMENT_FUNCTION,
                        // Преобразуем запись отрицательного товарного остатка в склад.
                        NegativeStoreBalanceItem.FUNCTION_STORE))));

        // Latest negative-record date for each store-product pair, the upper bound of the window
        // checked below.
        Multimap<StoreProductPair, NegativeStoreBalanceItem> itemsByStoreAndProduct =
                Multimaps.index(negativeBalances, NegativeStoreBalanceItem.FUNCTION_STORE_PRODUCT);
        Map<StoreProductPair, Date> maxNegDates = Maps.newHashMapWithExpectedSize(itemsByStoreAndProduct.size());
        for (Map.Entry<StoreProductPair, Collection<NegativeStoreBalanceItem>> entry :
                itemsByStoreAndProduct.asMap().entrySet()) {
            final Collection<NegativeStoreBalanceItem> items = entry.getValue();
            Date maxDate =
                    Ordering.natural().max(Iterables.transform(items, NegativeStoreBalanceItem.FUNCTION_DATE));
            maxNegDates.put(entry.getKey(), maxDate);
        }
        for (Map.Entry<StoreProductPair, Collection<Date>> entry : inventories.asMap().entrySet()) {
            final StoreProductPair storeProduct = entry.getKey();
            final Date maxNegDate = maxNegDates.get(storeProduct);
            for (Date existingInventoryDate : entry.getValue()) {
                // An inventory strictly after the correction date and strictly before the pair's
                // last negative record blocks correction; one at or after that last record does
                // not.
                if ((existingInventoryDate.compareTo(invDate) > 0) && (existingInventoryDate.compareTo(maxNegDate) < 0))
                    return false;
                // An inventory exactly at the correction date is accepted only when the store
                // already has a processed automatic inventory at that instant, which
                // correctNegativeBalances then extends instead of adding a second one.
                if (existingInventoryDate.equals(invDate) &&
                        getExistingAutomaticInventory(invDate, storeProduct.getStore()) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps each record to its correction date and returns the earliest one; with no records the
     * min of the empty set throws NoSuchElementException. Midnight is used when no default time is
     * configured for incoming inventories.
     */
    public Date getInventoriesDate() {
        Set<Date> result = Sets.newHashSet();
        final DefaultDocumentTime defaultDocumentTime = DocumentService.getDefaultDocumentTime(DocumentType.INCOMING_INVENTORY);
        final LocalTime docTime = defaultDocumentTime != null ? defaultDocumentTime.getDefaultDocumentTime() : new LocalTime(0, 0);
        for (NegativeStoreBalanceItem item : negativeBalances) {
            result.add(getItemCorrectionDate(docTime, item));
        }
        return Ordering.natural().min(result);
    }

    /**
     * Puts the correction at docTime on the record's day, or on the previous day if the record is
     * earlier than docTime, so the result never falls after the record. Example with docTime
     * 09:00: a record at 07:30 on day D gives D-1 at 09:00, and one at 10:15 gives D at 09:00.
     */
    private static Date getItemCorrectionDate(@NotNull LocalTime docTime, NegativeStoreBalanceItem item) {
        final LocalTime itemTime = LocalTime.fromDateFields(item.getDate());
        final LocalDate itemDate = new LocalDate(item.getDate());
        return itemTime.isBefore(docTime)
                ? itemDate.minusDays(1).toLocalDateTime(docTime).toDate()
                : itemDate.toLocalDateTime(docTime).toDate();
    }

    /**
     * Groups the records by store and builds one inventory per store, so each store gets a single
     * document that covers all of its products.
     */
    public void correctNegativeBalances() {
        Preconditions.checkState(isCorrectionPossible());
        final Date inventoriesDate = getInventoriesDate();
        Account inventorySurplus = CafeSetup.getCafe().getAccounts().getInventorySurplus();
        Account inventoryShortage = CafeSetup.getCafe().getAccounts().getInventoryShortage();
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        Multimap<Store, NegativeStoreBalanceItem> itemsByStores = ArrayListMultimap.create();
        for (NegativeStoreBalanceItem item : negativeBalances) {
            itemsByStores.put(item.getStore(), item);
        }

        for (Map.Entry<Store, Collection<NegativeStoreBalanceItem>> entry : itemsByStores.asMap().entrySet()) {
            final IncomingInventory inventory = getOrCreateInventory(inventoriesDate, inventorySurplus, inventoryShortage, entry.getKey());
            for (Map.Entry<Product, BigDecimal> entry2: getCorrectionAmounts(entry.getValue()).entrySet()) {
                Product product = entry2.getKey();
                final BigDecimal correctionAmount = entry2.getValue();
                // Stock total at the correction date, used as the base amount when this product
                // gets a new inventory line.
                final BigDecimal prevAmount = transactionsDao.getTotalAmount(inventoriesDate,
                        new StoreProductPair(entry.getKey(), product));

                // Linear search for this product's line in a reused inventory.
                IncomingInventoryItem itemToCorrect = null;
                for (IncomingInventoryItem existingItem : inventory.getItems()) {
                    if (existingItem.getProduct().equals(product)) {
                        itemToCorrect = existingItem;
                        break;
                    }
                }
                // A reused line already holds a counted amount, so only the shortfall is added. A
                // new line gets the balance at the correction date plus the shortfall: balance 10
                // and shortfall 3 give 13.
                if (itemToCorrect != null) {
                    itemToCorrect.setAmount(itemToCorrect.getAmount().add(correctionAmount));
                } else {
                    inventory.addItem(product, correctionAmount.add(prevAmount));
                }
            }
            inventory.saveWithStatus(DocumentStatus.PROCESSED);
        }
    }

    /**
     * A new document is marked automatic, starts at the second step, gets the surplus and shortage
     * accounts and a fresh number. A found document is deep-cloned, so edits go to a copy of the
     * read-only query result.
     */
    private static IncomingInventory getOrCreateInventory(@NotNull Date inventoriesDate, Account inventorySurplus,
                                                          Account inventoryShortage, Store store) {
        final IncomingInventory existingIncomingInventory = getExistingAutomaticInventory(inventoriesDate, store);
        final IncomingInventory incomingInventoryToUpdate;
        if (existingIncomingInventory == null) {
            incomingInventoryToUpdate = new IncomingInventory("", inventoriesDate, IncomingInventoryStep.SECOND,
                    store, inventorySurplus, inventoryShortage);
            incomingInventoryToUpdate.setAutomatic(true);
            incomingInventoryToUpdate.setComment(LocalizationUtil.getMessage(RestoServerResources.IncomingInventory_automatic_prevention_of_negative_balance));
            incomingInventoryToUpdate.setDocumentNumber(DocumentService.getNewDocumentNumber(incomingInventoryToUpdate));
        } else {
            incomingInventoryToUpdate = XMLConverter.INSTANCE.deepClone(existingIncomingInventory, false);
        }
        // Creation time is set only if it is missing, while modification time is set on every
        // call.
        Date currentDate = new Date();
        if (incomingInventoryToUpdate.getDateCreated() == null) {
            incomingInventoryToUpdate.setDateCreated(currentDate);
        }
        incomingInventoryToUpdate.setDateModified(currentDate);
        return incomingInventoryToUpdate;
    }

    /**
     * Searches documents in an interval inclusive at both ends but starting and ending at
     * inventoriesDate, so only that exact instant matches. Returns the first processed automatic
     * inventory of the store, or null.
     */
    @Nullable
    private static IncomingInventory getExistingAutomaticInventory(Date inventoriesDate, Store store) {
        final Collection<IncomingInventory> documents =
                RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(
                        IncomingInventory.class, IntervalCriteria.betweenInclusive(inventoriesDate, inventoriesDate));
        for (IncomingInventory existingInventory : documents) {
            if (existingInventory.getStore().equals(store) && existingInventory.isAutomatic()
                    && (existingInventory.getStatus() == DocumentStatus.PROCESSED)) {
                return existingInventory;
            }
        }
        return null;
    }

    /**
     * Shortfall per product: for a negative movement it is minus the balance after it
     * (amountBefore plus amount), otherwise minus amountBefore. Example: amountBefore 2 and amount
     * -5 give 3. When one product has several records, the largest value is kept.
     */
    private static Map<Product, BigDecimal> getCorrectionAmounts(final Iterable<NegativeStoreBalanceItem> items) {
        Map<Product, BigDecimal> result = Maps.newHashMap();
        for (NegativeStoreBalanceItem item : items) {
            final BigDecimal requiredCorrection;
            if (item.getAmount().signum() < 0) {
                requiredCorrection = item.getAmount().add(item.getAmountBefore()).negate();
            } else {
                requiredCorrection = item.getAmountBefore().negate();
            }
            if (requiredCorrection.compareTo(DecimalUtils.guardNulls(result.get(item.getProduct()))) > 0) {
                result.put(item.getProduct(), requiredCorrection);
            }
        }
        return result;
    }
}
