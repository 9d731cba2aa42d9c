/*
 * Sums an employee's accounting transactions into category totals (shift payments, incentives,
 * cash, penalties, bonuses, other deductions, other additions) plus a grand total, and carries
 * dish and order receipt sums passed in by the caller. The iterator constructors pass each wrapped
 * transaction to the private addFrom, which negates its sum, files it under exactly one category
 * and also adds it to the total. The public addFrom merges another aggregate into this one field
 * by field, so partial results can be combined.
 */
package resto.back.employees;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountType;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.db.DataClass;

/**
 * Агрегация выплат и начислений сотруднику. Включает в себя суммы по доплатам за смены,
 * по выручкам, по деньгам, начисленным вручную,
 * и по прочим транзакциям, не попавшим в выплаты.
 */
@DataClass
public class EmployeeTransactionsAggregatedInfo {

    /**
     * Incentive types are tested before any other rule, so an incentive transaction lands in
     * incentiveSum even when it is a shift payment or posted against cash.
     */
    private static final Set<TransactionType> INCENTIVE_TYPES =
            EnumSet.of(TransactionType.INCENTIVE_PAYMENT, TransactionType.TARIFF_PERCENT);

    private BigDecimal schedulePayments = ZERO;
    private BigDecimal incentiveSum = ZERO;

    @NotNull
    private BigDecimal dishReceiptsSum = ZERO;
    @NotNull
    private BigDecimal orderReceiptsSum = ZERO;

    private BigDecimal bonusesSum = ZERO;

    private BigDecimal addictionsSum = ZERO;

    private BigDecimal penaltySum = ZERO;

    private BigDecimal deductionSum = ZERO;

    private BigDecimal cashSum = ZERO;

    private BigDecimal totalSum = ZERO;

    public EmployeeTransactionsAggregatedInfo() {}

    /**
     * Delegates to the three-argument iterator constructor, so a null receipt sum becomes zero.
     */
    public EmployeeTransactionsAggregatedInfo(Collection<? extends TransactionWrapper> transactions, @Nullable BigDecimal dishReceiptSum, @Nullable BigDecimal orderReceiptsSum) {
        this(transactions.iterator(), dishReceiptSum, orderReceiptsSum);
    }

    /**
     * The iterator is consumed here, and orderReceiptsSum keeps its zero default.
     */
    public EmployeeTransactionsAggregatedInfo(Iterator<? extends TransactionWrapper> transactions, @Nullable BigDecimal receiptSum) {
        addFrom(transactions);
        this.dishReceiptsSum = receiptSum != null ? receiptSum : ZERO;
    }

    public EmployeeTransactionsAggregatedInfo(Iterator<? extends TransactionWrapper> transactions, @Nullable BigDecimal receiptSum, @Nullable BigDecimal orderReceiptsSum) {
        this(transactions, receiptSum);
        this.orderReceiptsSum = orderReceiptsSum != null ? orderReceiptsSum : ZERO;
    }

    /**
     * Only the total is set and every category stays zero, so the total need not equal the sum of
     * the categories.
     */
    public EmployeeTransactionsAggregatedInfo(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * A null argument is ignored. Every field is added, including both receipt sums and the total,
     * and the argument is left unchanged.
     */
    public void addFrom(@Nullable EmployeeTransactionsAggregatedInfo other) {
        if (other != null) {
            this.schedulePayments = this.schedulePayments.add(other.schedulePayments);
            this.incentiveSum = this.incentiveSum.add(other.incentiveSum);
            this.dishReceiptsSum = this.dishReceiptsSum.add(other.dishReceiptsSum);
            this.orderReceiptsSum = this.orderReceiptsSum.add(other.orderReceiptsSum);
            this.addictionsSum = this.addictionsSum.add(other.addictionsSum);
            this.bonusesSum = this.bonusesSum.add(other.bonusesSum);
            this.deductionSum = this.deductionSum.add(other.deductionSum);
            this.penaltySum = this.penaltySum.add(other.penaltySum);
            this.totalSum = this.totalSum.add(other.totalSum);
            this.cashSum = this.cashSum.add(other.cashSum);
        }
    }

    private void addFrom(Iterator<? extends TransactionWrapper> transactions) {
        while (transactions.hasNext()) {
            TransactionWrapper transactionWrapper = transactions.next();
            addFrom(transactionWrapper);
        }
    }

    /**
     * Categories are tried in order and the first match wins, so a PENALTY transaction whose
     * secondary account is CASH goes to cashSum, not penaltySum. The wrapper sum is negated first,
     * so a wrapper sum of -100 is recorded as +100 and one of 50 as -50.
     */
    private void addFrom(TransactionWrapper transactions) {

        AccountingTransaction tr = transactions.get();
        @SuppressWarnings("unchecked")
        Class<? extends AccountingTransaction> cls = (Class<? extends AccountingTransaction>) tr.getClass();
        TransactionType transactionType = tr.getType();
        BigDecimal sum = transactions.getSum().negate();
        AccountType seconadryAccountType = transactions.getSecondaryPart().getAccount().getType();

        // вычисляем в какую категорию (total-сумму) это добавлять
        if (INCENTIVE_TYPES.contains(transactionType)) {
            incentiveSum = incentiveSum.add(sum);
        } else if (cls == PersonalSessionClosedPayment.class){ // ПО СМЕНАМ
            schedulePayments = schedulePayments.add(sum);
        } else if (seconadryAccountType == AccountType.CASH) { // по наличным
            cashSum = cashSum.add(sum);
        } else if (transactionType == TransactionType.PENALTY) { // по пенальти
            penaltySum = penaltySum.add(sum);
        } else if (transactionType == TransactionType.BONUS) { // по бонусам
            bonusesSum = bonusesSum.add(sum);
        } else if (sum.signum() < 0) { // по прочим вычетам
            deductionSum = deductionSum.add(sum);
        } else { // по прочим прибавкам
            addictionsSum = addictionsSum.add(sum);
        }

        // добавляем в общий ИТОГ
        totalSum = totalSum.add(sum);
    }

    public BigDecimal getSchedulePayments() {
        return schedulePayments;
    }

    public void setSchedulePayments(@NotNull BigDecimal schedulePayments) {
        this.schedulePayments = schedulePayments;
    }

    public BigDecimal getIncentiveSum() {
        return incentiveSum;
    }

    public @NotNull BigDecimal getDishReceiptsSum() {
        return dishReceiptsSum;
    }

    public @NotNull BigDecimal getOrderReceiptsSum() {
        return orderReceiptsSum;
    }

    public BigDecimal getAddictionsSum() {
        return addictionsSum;
    }

    public BigDecimal getDeductionSum() {
        return deductionSum;
    }

    public BigDecimal getCashSum() {
        return cashSum;
    }

    public BigDecimal getBonusesSum() {
        return bonusesSum;
    }

    public BigDecimal getPenaltySum() {
        return penaltySum;
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    /**
     * Overwrites the total without touching the categories, which can then stop adding up to it.
     */
    public void setTotalSum(@NotNull BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Adds the two stored values with their signs, so negative deductions keep the result
     * negative.
     */
    public BigDecimal getTotalDeductionSum() {
        return deductionSum.add(penaltySum);
    }

    /**
     * Other additions and bonuses are added with their signs as stored.
     */
    public BigDecimal getTotalAddictionsSum() {
        return addictionsSum.add(bonusesSum);
    }

    @Override
    public String toString() {
        return String.format("EmployeeTransactionsAggregatedInfo{totalSum=%s}", totalSum);
    }
}
