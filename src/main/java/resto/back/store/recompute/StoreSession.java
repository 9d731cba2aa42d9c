/*
 * Tracks, per store and product pair, the earliest date from which a balance changed during one
 * session. On flush it reprocesses inventory events from those dates, then scans later store
 * transactions for income onto a negative balance or writeoffs that leave one. It then either
 * throws NegativeStoreBalanceException with localized messages or corrects the balances through
 * automatic inventories. Every reported change is also passed to the CostCalculationExecutor,
 * which is told before the transaction completes. The flags, usually set by
 * StoreSessionTemplateImpl, decide which cases are collected and whether they end in an exception
 * or a correction.
 */
package resto.back.store.recompute;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import resto.RestoProperties;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.NegativeStoreBalanceItem;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.back.store.recompute.service.AccountingMethodProcessor;
import resto.back.store.recompute.service.AccountingMethodProcessorsRegistry;
import resto.back.store.recompute.service.CostCalculationExecutor;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Обеспечивает контроль корректности остатков (запрет приходов/списаний на
 * отрицательные остатки, предупреждения). А также пересчет инвентаризаций и
 * себестоимости позиций при их изменении.
 * 
 * По умолчанию приходы и списания на отрицательные остатки разрешены,
 * предупреждения выключены, себестоимость пересчитывается.
 */
@NotThreadSafe
public class StoreSession {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Earliest changed date per pair. The linked map makes reprocessing and validation visit pairs
     * in the order they were first reported.
     */
    private final Map<StoreProductPair, Date> balanceChangedDates = Maps.newLinkedHashMap();

    private boolean allowIncomeOnNegativeBalance = true;
    private boolean allowWriteoffToNegativeBalances = true;
    private boolean warnOnNegativeBalances;
    private boolean recalculateStoreCosts = true;
    /**
     * Unlike the other flags, this one is read from RestoProperties when the session is created
     * rather than having a fixed default.
     */
    private boolean offerAutomaticInventoriesToCorrectNegativeBalances =
            RestoServiceLocator.get(RestoProperties.class).isOfferAutomaticInventoriesToCorrectNegativeBalances();

    public boolean isAllowIncomeOnNegativeBalance() {
        return allowIncomeOnNegativeBalance;
    }

    public void setAllowIncomeOnNegativeBalance(boolean allowIncomeOnNegativeBalance) {
        this.allowIncomeOnNegativeBalance = allowIncomeOnNegativeBalance;
    }

    public boolean isAllowWriteoffToNegativeBalances() {
        return allowWriteoffToNegativeBalances;
    }

    public void setAllowWriteoffToNegativeBalances(boolean allowWriteoffToNegativeBalances) {
        this.allowWriteoffToNegativeBalances = allowWriteoffToNegativeBalances;
    }

    public boolean isWarnOnNegativeBalances() {
        return warnOnNegativeBalances;
    }

    public void setWarnOnNegativeBalances(boolean warnOnNegativeBalances) {
        this.warnOnNegativeBalances = warnOnNegativeBalances;
    }

    public boolean isOfferAutomaticInventoriesToCorrectNegativeBalances() {
        return offerAutomaticInventoriesToCorrectNegativeBalances;
    }

    public void setOfferAutomaticInventoriesToCorrectNegativeBalances(
            boolean offerAutomaticInventoriesToCorrectNegativeBalances) {
        this.offerAutomaticInventoriesToCorrectNegativeBalances =
                offerAutomaticInventoriesToCorrectNegativeBalances;
    }

    public boolean isRecalculateStoreCosts() {
        return recalculateStoreCosts;
    }

    public void setRecalculateStoreCosts(boolean recalculateStoreCosts) {
        this.recalculateStoreCosts = recalculateStoreCosts;
    }

    /**
     * Passing true allows both operations and turns warnings off, while false forbids both and
     * turns warnings on. The offer and recalculation flags are left untouched.
     */
    public void setNegativeBalancesStatus(boolean allow) {
        this.setAllowWriteoffToNegativeBalances(allow);
        this.setAllowIncomeOnNegativeBalance(allow);
        this.setWarnOnNegativeBalances(!allow);
    }

    /**
     * Извещает сессию об изменении остатка по указанной складской паре (склад+продукт). Событие не возникнет, если пересчёт
     * себестоимости выключен через {@link #setRecalculateStoreCosts(boolean)}
     * 
     * @param date
     *            дата, начиная с которой произошло изменение остатков
     */
    public void onBalanceChanged(Date date, Store store, Product product) {
        // With recalculation off, the pair is not recorded, so a later flushChanges neither
        // reprocesses inventories nor validates balances for this change.
        if (!recalculateStoreCosts) {
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("onBalanceChanged(%s, %s, %s)", date, store, product));
        }
        StoreProductPair key = new StoreProductPair(store, product);
        Date invDate = balanceChangedDates.get(key);
        // Only the earliest date is kept. A call with an earlier date than the stored one moves
        // the start back, and an equal or later date leaves it as is.
        if (invDate == null || date.before(invDate)) {
            balanceChangedDates.put(key, date);
        }
        CostCalculationExecutor costCalculationExecutor = RestoServiceLocator.get(
                CostCalculationExecutor.class);
        // The executor receives every reported date, including ones that did not replace the
        // stored date.
        costCalculationExecutor.insertCalculation(key, date);
    }

    /*package*/void flushChanges() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("flushChanges()");
        }

        // With no recorded pairs, even the executor notification is skipped. If validation below
        // throws, the clear at the end is not reached and the recorded dates remain in the map.
        if (balanceChangedDates.isEmpty()) {
            return;
        }

        // 1. Пересчитываем все текущие инвентаризации
        reprocessInventories();
        // 2. Проверяем корректность остатков.
        validateNegativeBalances(balanceChangedDates.keySet());
        // 3. Извещаем исполнитель расчёта себестоимости о завершении транзакции.
        RestoServiceLocator.get(CostCalculationExecutor.class).beforeTransactionCompleted();
        // Очищаем изменения.
        balanceChangedDates.clear();
    }

    /**
     * Reprocesses, for each recorded pair, every inventory event at or after that pair's earliest
     * changed date. Because flushChanges runs this before validation, the validation reads
     * transactions after the inventories were recomputed.
     */
    private void reprocessInventories() {
        for (Map.Entry<StoreProductPair, Date> entry : balanceChangedDates.entrySet()) {
            StoreProductPair storeProduct = entry.getKey();
            Date date = entry.getValue();
            Collection<ProductInventoryEvent> events = 
                    RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(
                        storeProduct.getProduct(), 
                        storeProduct.getStore(), 
                        IntervalCriteria.greaterOrEqualsThan(date));
            // Iterating a copy keeps the loop independent of any change to the returned collection
            // while events are reprocessed.
            for (ProductInventoryEvent event : Lists.newArrayList(events)) {
                event.reprocess();
            }
        }
    }

    /**
     * Called with the key set of balanceChangedDates, so every pair has a start date. Each pair's
     * balance is replayed forward in time, one store transaction at a time.
     */
    private void validateNegativeBalances(Set<StoreProductPair> invalidatedPairs) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(
                    "allowIncomeOnNegativeBalance=%s allowWriteoffToNegativeBalances=%s warnOnNegativeBalances=%s offerAutomaticInventoriesToCorrectNegativeBalances=%s",
                    allowIncomeOnNegativeBalance,
                    allowWriteoffToNegativeBalances,
                    warnOnNegativeBalances,
                    offerAutomaticInventoriesToCorrectNegativeBalances));
        }

        // Если отрицательные остатки не запрещены, предупреждать о них не нужно
        // и не нужно их исправлять автоматически, можно не делать ничего.
        if (allowIncomeOnNegativeBalance
                && allowWriteoffToNegativeBalances
                && !warnOnNegativeBalances
                && !offerAutomaticInventoriesToCorrectNegativeBalances) {
            return;
        }

        List<NegativeStoreBalanceItem> negativeStoreBalanceItems = new ArrayList<>();
        // These flags are accumulated over all pairs and are set even for cases that are not
        // recorded as items. They only select which default messages are built.
        boolean hasIncomeOnNegativeBalance = false;
        boolean hasFifoIncomeOnNegativeBalance = false;
        boolean hasWriteoffToNegativeBalances = false;
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        AccountingMethodProcessorsRegistry registry = RestoServiceLocator.get(AccountingMethodProcessorsRegistry.class);
        // The helper only receives items when automatic inventories are offered.
        AutomaticInventoriesHelper inventoriesHelper = new AutomaticInventoriesHelper();
        
        for (StoreProductPair pair : invalidatedPairs) {
            Date date = balanceChangedDates.get(pair);
            // The running balance starts from the DAO total for the pair at the start date. Each
            // later transaction, in ascending order, is then added to it.
            BigDecimal balance = transactionsDao.getTotalAmount(date, pair);
            Iterator<? extends TransactionWrapper> wrappers = transactionsDao.selectRange(
                    IntervalCriteria.greaterOrEqualsThan(date), 
                    pair, 
                    TransactionsDao.SortOrder.ASCENDING);
            
            AccountingMethodProcessor processor =
                    registry.getService(pair.getStore().getAccountingMethod());
            // The store's accounting method can forbid income onto a negative balance on its own.
            // Such income is then always recorded, whatever the session flags say.
            boolean isAllowIncomeOnNegative = processor.isAllowIncomeOnNegative();

            boolean itemAdded = false;
            while (wrappers.hasNext()) {
                TransactionWrapper wrapper = wrappers.next();
                // Transactions on non-store accounts do not move the store balance and are skipped
                // without changing it.
                if (!wrapper.getAccount().isStore()) {
                    continue;
                }
                
                BigDecimal balanceAfter = balance.add(wrapper.getAmount());
                if (wrapper.getType() == TransactionType.INVENTORY_CORRECTION) {
                    // документы инвентаризации всегда разрешены - они
                    // устанавливают баланс в нужное значение
                    balance = balanceAfter;
                    continue;
                }
                // Example: a balance of -5 with an amount of +3 gives -2, which counts as income
                // on a negative balance. A balance of 2 with -5 gives -3, and a balance of -2 with
                // -1 gives -3; both count as writeoffs to a negative balance. A balance of 0 with
                // +4 is neither, because the balance before is not negative.
                boolean incomeOnNegativeBalance = balanceAfter.compareTo(balance) > 0 && balance.signum() < 0;
                boolean writeoffToNegativeBalances = balanceAfter.compareTo(balance) < 0 && balanceAfter.signum() < 0;
                boolean fifoIncomeOnNegativeBalance = incomeOnNegativeBalance && !isAllowIncomeOnNegative;
                hasIncomeOnNegativeBalance |= incomeOnNegativeBalance;
                hasWriteoffToNegativeBalances |= writeoffToNegativeBalances;
                hasFifoIncomeOnNegativeBalance |= fifoIncomeOnNegativeBalance;
                // An income or writeoff is recorded only when it matters to the session: warnings
                // are on, the operation is forbidden, or correction is offered. Income the
                // accounting method forbids is always recorded.
                if ((warnOnNegativeBalances || !allowIncomeOnNegativeBalance || offerAutomaticInventoriesToCorrectNegativeBalances) && incomeOnNegativeBalance ||
                        (warnOnNegativeBalances || !allowWriteoffToNegativeBalances || offerAutomaticInventoriesToCorrectNegativeBalances) && writeoffToNegativeBalances ||
                        fifoIncomeOnNegativeBalance) {
                    // в NegativeStoreBalanceItem записываем баланс до транзакции
                    negativeStoreBalanceItems.add(new NegativeStoreBalanceItem(wrapper, balance));
                    // With correction offered, a separate item goes to the helper and the scan
                    // continues so every negative point is seen. Otherwise, if the method forbids
                    // income on negatives, the first recorded item ends this pair's scan and the
                    // loop moves on to the next pair.
                    if (offerAutomaticInventoriesToCorrectNegativeBalances) {
                        inventoriesHelper.addNegativeBalance(new NegativeStoreBalanceItem(wrapper, balance));
                    } else if (!isAllowIncomeOnNegative) {
                        // если приход на отрицательные остатки запрещен, то дальше можно не искать
                        break;
                    }
                    itemAdded = true;
                }
                balance = balanceAfter;
            }
        }
        
        // If no item was recorded, the method returns quietly even when some has-flags are set,
        // for example for an allowed writeoff with warnings off.
        if (negativeStoreBalanceItems.isEmpty()) {
            return;
        }
        // Without the correction offer, any recorded item always ends in an exception.
        if (!offerAutomaticInventoriesToCorrectNegativeBalances) {
            // Формируем набор стандартных сообщений
            List<String> messages = getDefaultMessages(
                    hasIncomeOnNegativeBalance, 
                    hasFifoIncomeOnNegativeBalance, 
                    hasWriteoffToNegativeBalances);
            // The first argument is true only when warnings are on and no message explains a
            // forbidden operation; NegativeStoreBalanceException decides what to do with it.
            throw NegativeStoreBalanceException.newInstance(
                    warnOnNegativeBalances && messages.isEmpty(),
                    hasIncomeOnNegativeBalance,
                    hasWriteoffToNegativeBalances,
                    messages, 
                    negativeStoreBalanceItems);
        } else  {
            // With both the offer and warnings on, the user is asked rather than corrected
            // silently. The exception's first argument then tells whether an automatic correction
            // is possible.
            if (warnOnNegativeBalances) {
                // Формируем набор стандартных сообщений
                List<String> messages = getDefaultMessages(
                        hasIncomeOnNegativeBalance,
                        hasFifoIncomeOnNegativeBalance,
                        hasWriteoffToNegativeBalances);
                // The suggestion message carries the inventory date chosen by the helper,
                // formatted as a date and time.
                boolean correctionPossible = inventoriesHelper.isCorrectionPossible();
                if (correctionPossible) {
                    // Предлагаем создать инвентаризацию
                    messages.add(LocalizationUtil.getMessage(
                            RestoServerErrors.StoreSession_create_inventory_to_correct_negative_balance,
                            DateUtils.DATETIME_FORMAT.format(inventoriesHelper.getInventoriesDate())));
                } else {
                    // Исправить автоматически невозможно
                    messages.add(LocalizationUtil.getMessage(
                            RestoServerErrors.StoreSession_cannotcreate_inventory_to_correct_negative_balance));
                }
                throw NegativeStoreBalanceException.newInstance(
                        correctionPossible,
                        hasIncomeOnNegativeBalance,
                        hasWriteoffToNegativeBalances,
                        messages,
                        negativeStoreBalanceItems);
            } else {
                // Осталась только ветка, в которой нужно исправлять.
                // Исправим.
                if (inventoriesHelper.isCorrectionPossible()) {
                    // After correction, inventories are reprocessed again using the same recorded
                    // pairs and start dates. If correction is not possible, the negative balances
                    // are left as they are and no exception is thrown.
                    inventoriesHelper.correctNegativeBalances();
                    // Поскольку инвентаризации (как минимум) созданы и
                    // изменены, их надо пересчитать
                    reprocessInventories();
                }
            }
        }
    }

    /**
     * Builds up to three messages. The income and writeoff messages appear only when the session
     * forbids those operations, so the list can be empty, for example when only warnings are on.
     * The list is returned mutable because a caller appends a further message to it.
     */
    private List<String> getDefaultMessages(boolean hasIncomeOnNegativeBalance,
            boolean hasFifoIncomeOnNegativeBalance,
            boolean hasWriteoffToNegativeBalances) {
        List<String> messages = Lists.newArrayList();
        if (hasFifoIncomeOnNegativeBalance) {
            messages.add(LocalizationUtil.getMessage(RestoServerErrors.ComeToNegativeBalancesAreNotAllowed));
        }
        if (hasIncomeOnNegativeBalance && !this.allowIncomeOnNegativeBalance) {
            messages.add(LocalizationUtil.getMessage(RestoServerErrors.InsufficientPrivilegesToConductOperationsWithFormationOfParish));
        }
        if (hasWriteoffToNegativeBalances && !this.allowWriteoffToNegativeBalances) {
            messages.add(LocalizationUtil.getMessage(RestoServerErrors.InsufficientPrivilegesToConductOperationsWithFormationOfNegativeBalances));
        }
        return messages;
    }
}
