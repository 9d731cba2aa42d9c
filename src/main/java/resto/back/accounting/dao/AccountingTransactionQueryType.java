/*
 * Picks the persisted source an accounting query reads and how its date filter is built: single
 * transactions seen from the "to" or the "from" side, pre-summed rows, or balance rows. Each
 * constant holds the entity class, an optional side flag and a function that turns a date interval
 * into a Hibernate criterion on that entity's date property. The side flag then decides which part
 * properties, and which counter-part properties, the query uses.
 */
package resto.back.accounting.dao;

import java.util.Date;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.ATransactionBalance;
import resto.back.accounting.ATransactionSum;
import resto.back.accounting.AbstractTransactionUnion;
import resto.back.accounting.AccountingTransaction;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

public enum AccountingTransactionQueryType {
    
    /**
     * TO and FROM filter the same date property by the full interval and differ only in the side
     * flag.
     */
    TO(true, AccountingTransaction.class,
        dc -> AccountingTransaction.DATE.satisfies(dc)),
    FROM(false, AccountingTransaction.class,
        dc -> AccountingTransaction.DATE.satisfies(dc)),
    /**
     * The interval is converted to local dates and matched against the start date of each summed
     * row.
     */
    UNION(null, ATransactionSum.class,
        dc -> ATransactionSum.DATE_FROM.satisfies(DateUtils.toLocalDateCriteria(dc))), 
    /**
     * Only the interval's end is used, as a single-point criterion on the balance date, so the
     * interval's start has no effect on the filter.
     */
    ROLLUP(null, ATransactionBalance.class,
        dc -> ATransactionBalance.DATE_TO.satisfies(IntervalCriteria.point(DateUtils.toLocalDate(dc.getTo()))));

    /**
     * Null marks the two aggregated sources, which belong to no side; the part-property methods
     * branch on it.
     */
    @Nullable
    private final Boolean toFlag;
    @NotNull
    private final Class persistedClass;
    @NotNull
    private final Function<IntervalCriteria<Date>, Criterion> dateCriterionFunction;

    AccountingTransactionQueryType(
        @Nullable Boolean toFlag,
        @NotNull Class persistedClass,
        @NotNull Function<IntervalCriteria<Date>, Criterion> dateCriterionFunction) {
        this.toFlag = toFlag;
        this.persistedClass = persistedClass;
        this.dateCriterionFunction = dateCriterionFunction;
    }

    @NotNull
    public static AccountingTransactionQueryType forToFlag(boolean toFlag) {
        return toFlag ? TO : FROM;
    }

    @NotNull
    public Class getPersistedClass() {
        return persistedClass;
    }

    @NotNull
    public Criterion getDateCriterion(@NotNull IntervalCriteria<Date> dateCriteria) {
        return dateCriterionFunction.apply(dateCriteria);
    }

    @NotNull
    public AccountingTransaction.Part getPartProperties() {
        return getPartProperties(false);
    }

    /**
     * With no side flag the union part constants are returned, the alternative one for OLAP;
     * otherwise the side's own part properties are returned.
     */
    @NotNull
    public AccountingTransaction.Part getPartProperties(boolean isOlap) {
        return toFlag == null ?
            (isOlap ? AbstractTransactionUnion.UNION_PART_ALTERNATIVE : AbstractTransactionUnion.UNION_PART) :
            AccountingTransaction.getPartProperties(toFlag);
    }

    /**
     * Valid only for TO and FROM: the counter-part is the opposite side's part, so TO yields the
     * "from" part. UNION and ROLLUP throw, as they have no side.
     */
    @NotNull
    public AccountingTransaction.Part getCounterPartProperties() {
        if (toFlag == null) {
            throw RestoException.format("Cannot compute turnover on ATransactionSum or ATransactionBalance");
        }
        return AccountingTransaction.getPartProperties(!toFlag);
    }

    @Nullable
    public Boolean getToFlag() {
        return toFlag;
    }
}
