/*
 * Builds a date-ordered price table for one store-product pair from the FIFO processor's
 * per-writeoff results. processWriteoff stores each writeoff's computed sum. Through
 * createPriceTableItem, it also records a new item whenever the current income's product value
 * differs from the last one recorded. processLastIncome does the same for the income left current
 * after all writeoffs. currentValue and currentDate carry the last recorded value and date between
 * calls, so calls must arrive in transaction order.
 */
package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Вычисляет изменения таблицы цен при пересчете
 */
class ComputingFifoCallback implements FifoCallback {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Вычисленные элементы таблицы цен */
    private final SortedMap<Date, PriceTableItem> priceTableItems;
    /** Текущие параметры прихода */
    @Nullable
    private ProductValue currentValue;
    /** Дата на которую добавлен последний элемент в таблицу цен */
    @Nullable
    private Date currentDate;
    /** Пара склад-продукция для пересчета */
    private final StoreProductPair storeProductPair;

    public ComputingFifoCallback(StoreProductPair storeProductPair, @Nullable ProductValue currentValue) {
        this.storeProductPair = storeProductPair;
        // A tree map keeps items sorted by date; a later item for the same date replaces the
        // earlier one.
        this.priceTableItems = Maps.newTreeMap();
        // The value in force before recomputation; null means none, so the first
        // createPriceTableItem call always records an item.
        this.currentValue = currentValue;
    }

    public Collection<PriceTableItem> getPriceTableItems() {
        return priceTableItems.values();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void processWriteoff(@NotNull TransactionWrapper writeoff,
                                @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                                @Nullable TransactionWrapper currentIncome,
                                @NotNull BigDecimal writeoffSum)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processWriteoff(%s, %s, %s)", writeoff, currentIncome, writeoffSum));
        }
        writeoff.setSum(writeoffSum);
        if (currentIncome != null) {
            createPriceTableItem(writeoff.getDate(), currentIncome);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void processLastIncome(@NotNull TransactionWrapper income) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processLastIncome(income=%s)", income));
        }
        // A null writeoff date makes the item's date come from the income and the previous item.
        createPriceTableItem(null, income);
    }

    private void createPriceTableItem(Date writeoffDate, TransactionWrapper income) {
        final ProductValue value = income.getProductValue();
        // Consecutive incomes with equal values add no item.
        if (!value.equals(currentValue)) {
            // With an earlier value, the price changes at the writeoff's date; otherwise it takes
            // the later of income date and currentDate, null counting earliest (currentDate null,
            // income on D1 gives D1).
            final Date date = writeoffDate != null && currentValue != null
                    ? writeoffDate
                    : Ordering.<Date>natural().nullsFirst().max(income.getDate(), currentDate);
            priceTableItems.put(date, new PriceTableItem(date, storeProductPair, value));
            currentValue = value;
            currentDate = date;
        }
    }

    @Override
    public String toString() {
        return String.format("ComputingFifoCallback{currentValue=%s, , storeProductPair=%s}", currentValue, storeProductPair);
    }
}
