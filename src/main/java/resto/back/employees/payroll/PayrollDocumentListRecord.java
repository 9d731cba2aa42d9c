/*
 * Holds one row of the payroll document list: its date interval, its department and five money
 * totals that start at zero and are built up by adding payroll items one by one through add. Both
 * Hibernate and JetBrains not-null annotations mark each field; the interval and department have
 * no default and must be set before the row is valid.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.back.documents.AbstractDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.utils.DateInterval;

/**
 * Запись списка документов начисления зарплаты.
 */
@DataClass
public class PayrollDocumentListRecord extends AbstractDocumentListRecord {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DateInterval dateInterval;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;
    /**
     * Defaults to zero both in the database mapping and in Java, so add can sum onto it without a
     * null check.
     */
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal initialBalance = BigDecimal.ZERO;
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal earnings = BigDecimal.ZERO;
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal retained = BigDecimal.ZERO;
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal payed = BigDecimal.ZERO;
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal finalBalance = BigDecimal.ZERO;

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this.department = department;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public void setInitialBalance(@org.jetbrains.annotations.NotNull BigDecimal initialBalance) {
        this.initialBalance = initialBalance;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getEarnings() {
        return earnings;
    }

    public void setEarnings(@org.jetbrains.annotations.NotNull BigDecimal earnings) {
        this.earnings = earnings;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getRetained() {
        return retained;
    }

    public void setRetained(@org.jetbrains.annotations.NotNull BigDecimal retained) {
        this.retained = retained;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPayed() {
        return payed;
    }

    public void setPayed(@org.jetbrains.annotations.NotNull BigDecimal payed) {
        this.payed = payed;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getFinalBalance() {
        return finalBalance;
    }

    public void setFinalBalance(@org.jetbrains.annotations.NotNull BigDecimal finalBalance) {
        this.finalBalance = finalBalance;
    }

    @org.jetbrains.annotations.NotNull
    public DateInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(@org.jetbrains.annotations.NotNull DateInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    /**
     * Adds each item's amounts to the running totals. Example: earnings 100 and an item with
     * earnings 50 give 150. The final balance is accumulated from the item's liabilities, not from
     * a final-balance field of the item.
     */
    public void add(PayrollItem item) {
        setInitialBalance(getInitialBalance().add(item.getInitialBalance()));
        setEarnings(getEarnings().add(item.getEarnings()));
        setRetained(getRetained().add(item.getRetained()));
        setPayed(getPayed().add(item.getPayed()));
        setFinalBalance(getFinalBalance().add(item.getLiabilities()));
    }
}
