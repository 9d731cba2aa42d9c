/*
 * Records an account's opening balance as an OPENING_BALANCE transaction from the cafe's
 * opening-balance account to the account itself, with date and sum taken from the account's start
 * balance.
 */
package resto.back.accounting;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.front.CafeSetup;

/**
 * Проводка начального остатка по счёту: дата и сумма берутся из счёта.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("OpBT")
@Deprecated
public class OpeningBalanceTransaction extends AccountingTransaction {

    protected OpeningBalanceTransaction() {
        // for hibernate only
    }

    public OpeningBalanceTransaction(Account account) {
        super(
                account.getStartBalanceDate(),
                TransactionType.OPENING_BALANCE,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getOpeningBalance()),
                new AccountingTransactionPart(account),
                account.getStartBalanceSum()
                );
    }

    /**
     * The empty body means the base class's edit check is not applied to this transaction.
     */
    protected void checkEditingAllowed() {
        // проверка отключена
    }

    /**
     * The target account, which the public constructor sets to the account being opened.
     */
    public Account getOpenedAccount() {
        return getAccountTo();
    }

}
