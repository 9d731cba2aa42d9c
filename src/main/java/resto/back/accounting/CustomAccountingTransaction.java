/*
 * Represents a manually entered transaction of type CUSTOM between two accounts, each paired with
 * a user, and carrying a number and a comment. Editing is allowed only when both accounts report
 * that custom transactions are permitted.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.RestoException;
import resto.front.User;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("CAT")
public class CustomAccountingTransaction extends AccountingTransaction {
    protected CustomAccountingTransaction() {
    }

    public CustomAccountingTransaction(String num, Date date, Account accountFrom, Account accountTo,
                                       User userFrom, User userTo, BigDecimal sum, String comment) {
        super(new TransactionSettings(date, TransactionType.CUSTOM, new AccountingTransactionPart(accountFrom, userFrom), new AccountingTransactionPart(accountTo, userTo), sum)
                .num(num).comment(comment));
    }

    /**
     * Checks the source account first, so when both accounts fail, the exception names the source
     * account.
     */
    protected void checkEditingAllowed() {
        checkAccount(getAccountFrom());
        checkAccount(getAccountTo());
    }

    private void checkAccount(Account account) {
        // Throws a RestoException whose message includes the account's type and the account
        // itself.
        if (!account.isCustomTransactionsAllowed())
            throw RestoException.format("Custom transactions are not allowed for accounts of type '%s': %s", account.getType(), account);
    }
}
