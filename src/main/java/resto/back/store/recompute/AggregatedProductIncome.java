/*
 * Accumulates, for one income date, the amount and sum brought in and the amount written off, from
 * transactions fed one at a time through either fillFrom overload. Store cost corrections are
 * ignored by both overloads. Counters start at zero and change only by addition, and the
 * storeCostAffected flag is set separately by the caller.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.Date;

import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.utils.DecimalUtils;

/**
 * Агрегированные данные по поступлениям и списаниям продукта на дату поступления
 */
public class AggregatedProductIncome {

    /**
     * день, когда произошло данное поступление
     */
    private final Date incomeDate;

    /**
     * Сколько продукта было списано до этого поступления
     */
    private BigDecimal writeoffAmountFromPreviouseIncome = BigDecimal.ZERO;

    /**
     * Сколько продукта пришло
     */
    private BigDecimal incomeAmount = BigDecimal.ZERO;

    /**
     * Total money sum of incoming transactions; write-offs add nothing here.
     */
    private BigDecimal incomeSum = BigDecimal.ZERO;

    /**
     * Признак "Стоимость склада задействована в подсчётах".
     * Изначально выставляется в false.
     */
    private boolean storeCostAffected = false;

    /**
     * Neither fillFrom overload touches this flag; only its setter changes it.
     */
    public boolean isStoreCostAffected() {
        return storeCostAffected;
    }

    public void setStoreCostAffected(boolean storeCostAffected) {
        this.storeCostAffected = storeCostAffected;
    }

    public AggregatedProductIncome(Date incomeDate) {
        // Copies the time, so later changes to the caller's Date object do not move this income
        // date.
        this.incomeDate = new Date(incomeDate.getTime());
    }

    public Date getIncomeDate() {
        return incomeDate;
    }


    /**
     * Amount accumulated from the write-off transactions fed to this object.
     */
    public BigDecimal getWriteoffAmountFromPreviouseIncome() {
        return writeoffAmountFromPreviouseIncome;
    }

    public BigDecimal getIncomeAmount() {
        return incomeAmount;
    }

    public BigDecimal getIncomeSum() {
        return incomeSum;
    }

    public void fillFrom(TransactionWrapper tr) {

        if(tr.getType() == TransactionType.STORE_COST_CORRECTION) {
            return;
        }

        BigDecimal amount = tr.getAmount();
        BigDecimal sum = tr.getSum();

        // Any transaction that is not a store income counts as a write-off here, and its sum is
        // dropped.
        if (tr.isStoreIncome()) {
            incomeAmount = incomeAmount.add(amount);
            incomeSum = incomeSum.add(sum);
        } else {
            // списания
            writeoffAmountFromPreviouseIncome = writeoffAmountFromPreviouseIncome.add(amount);
        }
    }

    /**
     * Добавляет количество и сумму транзакции указанного типа;
     * корректировки стоимости склада пропускаются.
     */
    public void fillFrom(TransactionType type, BigDecimal amount, BigDecimal sum) {
        if (type == TransactionType.STORE_COST_CORRECTION) {
            return;
        }
        // Unlike the transaction overload, this one splits by type: anything other than WRITEOFF
        // counts as income. A null sum skips incomeSum entirely, so a non-WRITEOFF type with
        // amount 5 and no sum raises only incomeAmount, by 5.
        if (type != TransactionType.WRITEOFF) {
            incomeAmount = DecimalUtils.guardNulls(incomeAmount).add(DecimalUtils.guardNulls(amount));
            if (sum != null) {
                incomeSum = DecimalUtils.guardNulls(incomeSum).add(DecimalUtils.guardNulls(sum));
            }
        } else {
            // списания
            writeoffAmountFromPreviouseIncome = DecimalUtils.guardNulls(writeoffAmountFromPreviouseIncome).add(DecimalUtils.guardNulls(amount));
        }
    }

    @Override
    public String toString() {
        return String.format("AggregatedProductIncome{" +
                        "incomeDate=%s, " +
                        "writeoffAmountFromPreviouseIncome=%s, " +
                        "incomeAmount=%s, " +
                        "incomeSum=%s'}'"
                , incomeDate, writeoffAmountFromPreviouseIncome, incomeAmount, incomeSum);
    }
}
