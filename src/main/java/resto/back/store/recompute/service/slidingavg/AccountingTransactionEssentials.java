/*
 * Holds the essentials of an accounting transaction as an event tied to a department: the two
 * embedded sides it moves value between, the amount, and the transaction type. getPart picks one
 * side by part type, and toStringOverride prints id, date and these fields for logs.
 */
package resto.back.store.recompute.service.slidingavg;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentableEntity;
import resto.event.RestoEvent;

public class AccountingTransactionEssentials extends RestoEvent implements DepartmentableEntity {

    @Embedded
    @NotNull
    private AccountingTransactionPart from;
    @Embedded
    @NotNull
    private AccountingTransactionPart to;

    protected BigDecimal sum;

    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    @NotNull
    private TransactionType type;

    public int getItemsCount() {
        // Always reports zero items, since this holder keeps no item list.
        return 0;
    }

    public AccountingTransactionPart getPart(AccountingTransaction.PartType part) {
        // Any part other than TO, null included, yields the from side.
        return part == AccountingTransaction.PartType.TO ? to : from;
    }

    public TransactionType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @Override
    public String toStringOverride() {
        return String.format("AccountingTransactionEssentials{%s, %s, type=%s, sum=%s, from=%s, to=%s}",
                getId(), getDate(), type, sum, from, to);
    }
}
