/*
 * Holds one employee's payroll totals: opening balance, earnings, retained amounts and payments.
 * Each total is a BigDecimal that starts at zero. The add methods grow a total by replacing the
 * field with the new sum. getLiabilities derives what is still owed from all four totals. isZero,
 * and the NOT_ZERO predicate built on it, let callers drop items whose totals all count as zero.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.User;
import resto.utils.DecimalUtils;

@DataClass
public class PayrollItem {
    /**
     * Keeps only items for which isZero is false; PayrollService uses it on its result list so
     * employees with no figures are omitted.
     */
    public static final Predicate<PayrollItem> NOT_ZERO = input -> !input.isZero();

    @NotNull
    public User employee;

    @DefaultNumber(0)
    @NotNull
    private BigDecimal initialBalance = BigDecimal.ZERO;

    @DefaultNumber(0)
    @NotNull
    private BigDecimal earnings = BigDecimal.ZERO;

    @DefaultNumber(0)
    @NotNull
    private BigDecimal retained = BigDecimal.ZERO;

    @DefaultNumber(0)
    @NotNull
    private BigDecimal payed = BigDecimal.ZERO;

    @SuppressWarnings("UnusedDeclaration")
    protected PayrollItem() {
    }

    public PayrollItem(@NotNull User employee) {
        this.employee = employee;
    }

    @NotNull
    public User getEmployee() {
        return employee;
    }

    @NotNull
    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public void setInitialBalance(@NotNull BigDecimal initialBalance) {
        this.initialBalance = initialBalance;
    }

    @NotNull
    public BigDecimal getEarnings() {
        return earnings;
    }

    public void setEarnings(@NotNull BigDecimal earnings) {
        this.earnings = earnings;
    }

    public void addEarning(@NotNull BigDecimal sum) {
        this.earnings = earnings.add(sum);
    }

    @NotNull
    public BigDecimal getRetained() {
        return retained;
    }

    public void setRetained(@NotNull BigDecimal retained) {
        this.retained = retained;
    }

    public void addRetained(@NotNull BigDecimal sum) {
        this.retained = retained.add(sum);
    }

    @NotNull
    public BigDecimal getPayed() {
        return payed;
    }

    public void setPayed(@NotNull BigDecimal payed) {
        this.payed = payed;
    }

    public void addPayed(@NotNull BigDecimal sum) {
        this.payed = payed.add(sum);
    }

    /**
     * Still owed is opening balance plus earnings minus retained minus paid; e.g. 100 + 500 - 50 -
     * 300 = 250.
     */
    public BigDecimal getLiabilities() {
        return initialBalance.add(earnings).subtract(retained).subtract(payed);
    }

    /**
     * Tests the four totals, not the liability: earnings 100 and paid 100 give liabilities of
     * zero, yet isZero is false and the item is kept.
     */
    public boolean isZero() {
        return DecimalUtils.isNullOrZero(initialBalance)
                && DecimalUtils.isNullOrZero(earnings)
                && DecimalUtils.isNullOrZero(retained)
                && DecimalUtils.isNullOrZero(payed);
    }

}
