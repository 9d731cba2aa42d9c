/*
 * Checks accounting-transaction rules without a database: which account types are debit, which
 * part kinds each transaction type accepts, how a department is derived from the stores involved,
 * and how the closed-period checker behaves. Every test that builds entities runs inside
 * RestoServiceLocator.runWithLocator with a stub locator. The stub supplies an inert EntityManager
 * proxy and a real message accessor, so validation messages can be rendered. Transactions come
 * from the tx helper with a fixed date and an amount of ten, and validation results are counted by
 * errors.
 */
package resto.back.accounting;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.Store;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;
import resto.validate.SimpleValidationInfo;

/** Проводка: сторона счёта по типу, типы частей проводки, подразделение по складам и запрет проводок в закрытом периоде. */
public class AccountingTransactionRulesTest {
    /**
     * Every transaction uses this instant, and the closed-period checks set close dates relative
     * to it.
     */
    private static final Date DATE = new LocalDateTime(2025, 3, 10, 12, 0).toDate();

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        // Boolean methods get false because a proxy that returns null for a primitive boolean
        // result throws NullPointerException on unboxing; every other method gets null.
        final Object em = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        final Object messages = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

        public <T> T getService(Class<T> type) {
            // Every type other than EntityManager receives the message accessor, so asking for any
            // other service type fails in type.cast with ClassCastException.
            return type.cast(type == EntityManager.class ? em : messages);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private static Account account(AccountType type) {
        return new Account(Guid.next(), type, "a");
    }

    private static AccountingTransaction tx(TransactionType type, Account from, Account to) {
        // Stores are passed where Account is expected, so Store is an Account subtype and can fill
        // either part.
        return new AccountingTransaction(DATE, type, new AccountingTransactionPart(from), new AccountingTransactionPart(to), BigDecimal.TEN);
    }

    /**
     * Returns the number of errors rather than a pass/fail flag, so the tests can tell one broken
     * rule from two.
     */
    private static int errors(AccountingTransaction tx) {
        SimpleValidationInfo info = new SimpleValidationInfo();
        tx.validate(info);
        return info.getErrorsList().size();
    }

    @Test
    public void debitSides() {
        for (AccountType type : AccountType.values()) {
            // Expected rule: a type is debit when its group is ASSETS or it is one of the three
            // expense types.
            boolean expenses = type == AccountType.EXPENSES || type == AccountType.OTHER_EXPENSES || type == AccountType.COST_OF_GOODS_SOLD;
            assertEquals(type.name(), type.getGroup() == AccountTypeGroup.ASSETS || expenses, type.isDebitAccount());
        }
    }

    @Test
    public void partTypes() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            Account cash = account(AccountType.CASH);
            Store store = new Store(Guid.next(), "s", new Department(Guid.next(), "d", null, false));
            assertEquals(0, errors(tx(TransactionType.OPENING_BALANCE, cash, account(AccountType.EQUITY))));
            // OPENING_BALANCE accepts cash to equity, but a store as the source part adds one
            // error.
            assertEquals(1, errors(tx(TransactionType.OPENING_BALANCE, store, cash)));
            assertEquals(0, errors(tx(TransactionType.INVOICE, cash, store)));
            // INVOICE needs a store on the receiving side, so cash to cash gives one error.
            assertEquals(1, errors(tx(TransactionType.INVOICE, cash, cash)));
            AccountingTransaction tariff = tx(TransactionType.TARIFF_HOUR, account(AccountType.EMPLOYEES_LIABILITY), cash);
            // TARIFF_HOUR without a counteragent user gives one error, and setting the user clears
            // it.
            assertEquals(1, errors(tariff));
            tariff.setCounteragentFrom(new User(Guid.next(), "u"));
            assertEquals(0, errors(tariff));
            // With a store as source and still no counteragent the count is two, so the store part
            // adds an error of its own.
            assertEquals(2, errors(tx(TransactionType.TARIFF_HOUR, store, cash)));
            try {
                // A null receiving part is rejected in the constructor with RestoException, before
                // validate is ever reached.
                new AccountingTransaction(DATE, TransactionType.CASH, new AccountingTransactionPart(cash), null, BigDecimal.ONE);
                fail();
            } catch (RestoException expected) {
            }
        });
    }

    @Test
    public void departmentsAndClosedPeriod() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            Department a = new Department(Guid.next(), "Кухня", null, false);
            Department b = new Department(Guid.next(), "Бар", null, false);
            Store storeA = new Store(Guid.next(), "sa", a);
            Store storeB = new Store(Guid.next(), "sb", b);
            Account cash = account(AccountType.CASH);
            // Two stores of department a give a, and a non-store part is ignored, so cash to
            // storeB gives b.
            assertEquals(a, tx(TransactionType.CUSTOM, storeA, new Store(Guid.next(), "sa2", a)).calcDepartmentByStores());
            assertEquals(b, tx(TransactionType.CUSTOM, cash, storeB).calcDepartmentByStores());
            AccountingTransaction between = tx(TransactionType.CUSTOM, storeA, storeB);
            // Stores in different departments give no single department, yet getDepartments still
            // returns both.
            assertNull(between.calcDepartmentByStores());
            assertEquals(new HashSet<>(Arrays.asList(a, b)), between.getDepartments());
            AccountingTransaction plain = new AccountingTransaction(new TransactionSettings(DATE, TransactionType.CUSTOM,
                    new AccountingTransactionPart(cash), new AccountingTransactionPart(cash), BigDecimal.ONE).department(b));
            // With no store parts, the department set through TransactionSettings.department is
            // the result.
            assertEquals(b, plain.calcDepartmentByStores());
            assertEquals(Collections.singleton(b), plain.getDepartments());

            AccountingTransactionPeriodChecker checker = new AccountingTransactionPeriodChecker();
            a.setPeriodCloseDate(DATE);
            // Department a closed exactly at DATE does not block, so a close date equal to the
            // transaction date is not a closed period.
            checker.assertNotInClosedPeriod(between);
            // Department b closes one minute after DATE, which puts the transaction inside b's
            // closed period.
            b.setPeriodCloseDate(new LocalDateTime(2025, 3, 10, 12, 1).toDate());
            assertEquals(Collections.singletonList(b), AccountingTransactionPeriodChecker.getClosedDepartments(between));
            try {
                checker.assertNotInClosedPeriod(between);
                fail();
            } catch (DisplayableException expected) {
                // The message names only the closed department b, not the still-open a.
                assertTrue(expected.getMessage().contains("Бар") && !expected.getMessage().contains("Кухня"));
            }
            // Вложенное отключение проверки не включает её раньше времени; после исключения проверка снова включена
            checker.execWithDisabledPeriodCheck(() -> {
                checker.execWithDisabledPeriodCheck(() -> {
                });
                // Would throw for department b if the inner call had switched the check back on.
                checker.assertNotInClosedPeriod(between);
            });
            try {
                checker.execWithDisabledPeriodCheck(() -> {
                    throw new IllegalStateException();
                });
            } catch (IllegalStateException expected) {
            }
            // Reached after the lambda threw, which proves the disabled flag is restored on the
            // exceptional path too.
            assertFalse(checker.isPeriodCheckDisabled());
        });
    }
}
