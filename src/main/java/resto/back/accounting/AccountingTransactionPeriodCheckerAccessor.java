/*
 * Hands each caller the back-office period checker. get() looks up this accessor in the service
 * locator; when none is registered it returns one shared checker whose assertNotInClosedPeriod
 * does nothing. Otherwise it returns the checker kept in a slot from
 * entityManager.newTransactionLocal, creating it on first use. A flag set through
 * execWithDisabledPeriodCheck therefore lives on that slot's checker.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.TransactionLocal;

/**
 * Возвращает сервис проверки закрытия периода бэк-офиса.
 */
public class AccountingTransactionPeriodCheckerAccessor {

    private final TransactionLocal<AccountingTransactionPeriodChecker> txLocalChecker;

    /**
     * Shared by every caller of get() while no accessor is registered, so closed-period checks
     * pass silently in that case.
     */
    private final static AccountingTransactionPeriodChecker DUMMY_CHECKER =
            new AccountingTransactionPeriodChecker() {
                @Override
                public void assertNotInClosedPeriod(AccountingTransaction transaction) throws DisplayableException {}
            };

    public AccountingTransactionPeriodCheckerAccessor(EntityManager entityManager) {
        txLocalChecker = entityManager.newTransactionLocal(
                "AccountingTransactionPeriodCheckerAccessor.txLocalChecker");
    }

    @NotNull
    public static AccountingTransactionPeriodChecker get() {
        AccountingTransactionPeriodCheckerAccessor accessor = RestoServiceLocator.getInstance()
                .tryGetService(AccountingTransactionPeriodCheckerAccessor.class);
        return accessor != null  ? accessor.getTxLocal() : DUMMY_CHECKER;
    }

    @NotNull
    private AccountingTransactionPeriodChecker getTxLocal() {
        // Lazy creation: the first call for a slot creates the checker, and later calls get the
        // same instance with its disabled flag.
        AccountingTransactionPeriodChecker result = txLocalChecker.get();
        if (result == null) {
            result = new AccountingTransactionPeriodChecker();
            txLocalChecker.set(result);
        }
        return result;
    }
}
