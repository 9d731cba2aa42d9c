/*
 * Holds the parameters for creating an accounting transaction. Date, type, source part, target
 * part and an optional sum are fixed at construction. Department, comment, session id, cash flow
 * category and number are set afterwards through chained calls that each return this. validate()
 * throws if any of the four required values is missing and checks nothing else.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

/**
 * Параметры создаваемой проводки: обязательные задаются конструктором, остальные — цепочкой вызовов.
 */
public class TransactionSettings {
    /**
     * The four required fields are final but can still hold null if null is passed in; only
     * validate() catches that.
     */
    private final Date date;
    private final TransactionType type;
    private final AccountingTransactionPart from;
    private final AccountingTransactionPart to;
    /** Сумма; null — будет вычислена позже (например, при пересчёте себестоимости). */
    @Nullable
    private final BigDecimal sum;
    @Nullable
    private DepartmentEntity department;
    @Nullable
    private String comment;
    @Nullable
    private Guid sessionId;
    @Nullable
    private CashFlowCategory cashFlowCategory;
    @Nullable
    private String num;

    /**
     * This form passes a null sum, which leaves the amount undetermined.
     */
    public TransactionSettings(Date date, TransactionType type, AccountingTransactionPart from, AccountingTransactionPart to) {
        this(date, type, from, to, null);
    }

    public TransactionSettings(Date date, TransactionType type, AccountingTransactionPart from, AccountingTransactionPart to,
                               @Nullable BigDecimal sum) {
        this.date = date;
        this.type = type;
        this.from = from;
        this.to = to;
        this.sum = sum;
    }

    /**
     * Each optional setter overwrites the earlier value and returns this. For example, new
     * TransactionSettings(d, t, a, b).department(dep).comment("x") stores both values. Calling the
     * same setter twice keeps the last value.
     */
    public TransactionSettings department(@Nullable DepartmentEntity department) {
        this.department = department;
        return this;
    }

    public TransactionSettings comment(@Nullable String comment) {
        this.comment = comment;
        return this;
    }

    public TransactionSettings sessionId(@Nullable Guid sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public TransactionSettings cashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
        return this;
    }

    public TransactionSettings num(@Nullable String num) {
        this.num = num;
        return this;
    }

    /** Проверяет, что заданы дата, тип и обе стороны проводки. */
    public void validate() {
        // The sum and the optional fields are not checked, so settings with a null sum pass. The
        // message lists all four required values, which shows which one is missing.
        if (date == null || type == null || from == null || to == null) {
            throw new RestoException(String.format("Incomplete transaction settings: date=%s, type=%s, from=%s, to=%s",
                    date, type, from, to));
        }
    }

    public Date getDate() {
        return date;
    }

    public TransactionType getType() {
        return type;
    }

    public AccountingTransactionPart getFrom() {
        return from;
    }

    public AccountingTransactionPart getTo() {
        return to;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    @Nullable
    public String getNum() {
        return num;
    }
}
