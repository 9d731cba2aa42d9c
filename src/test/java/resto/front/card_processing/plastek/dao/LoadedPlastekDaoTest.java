/*
 * Checks how LoadedPlastekDao selects a terminal's transactions for reconciliation and builds
 * reconciliation data from the transactions it finds cached. Each test builds transactions with tx
 * and hands them to the DAO through dao as its cached collection. Each test body runs inside run,
 * so lookups reach an EntityManager proxy whose methods all return null. The last test also fills
 * an empty sum with host report rows and compares it with the cashier totals through
 * getDifference.
 */
package resto.front.card_processing.plastek.dao;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.plastek.PlastekCard;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.plastek.PlastekDriver;
import resto.front.card_processing.plastek.PlastekOperationsReportItem;
import resto.front.card_processing.plastek.PlastekVerifyData;
import resto.front.card_processing.plastek.PlastekVerifySum;

/** Сверка Plastek: отбор транзакций терминала к сверке и итоги кассы против итогов хоста. */
public class LoadedPlastekDaoTest {
    /** Сеттеры транзакций сообщают менеджеру об изменении; здесь ему нечего делать. */
    private static final Object ENTITY_MANAGER = Proxy.newProxyInstance(LoadedPlastekDaoTest.class.getClassLoader(),
            new Class<?>[]{EntityManager.class}, (proxy, method, args) -> null);

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every lookup returns the same proxy. type.cast throws ClassCastException for a type
            // the proxy does not implement, so an unexpected lookup fails the test.
            return type.cast(ENTITY_MANAGER);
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

    /** Транзакция со временем хоста 2025-03-01 hh:mm:00 и номером операции id; id 0 — не исполнена. */
    private static PlastekCardTransaction tx(String terminal, CardTransactionType type, String sum, String time, int id, boolean verified) {
        PlastekCardTransaction t = new PlastekCardTransaction(Guid.next(), null, null, type,
                PlastekDriver.parseDate("2025-03-01 " + time + ":00"), new BigDecimal(sum), new PlastekCard("777", "", 1));
        t.setTerminalId(terminal);
        // An id of 0 marks the transaction as not executed, yet completed below still gets
        // operation number 99. Such a transaction can then be excluded only through its executed
        // flag.
        t.setExecuted(id != 0);
        t.completed("2025-03-01 " + time + ":00", id == 0 ? 99 : id);
        t.setVerified(verified);
        return t;
    }

    private static LoadedPlastekDao dao(PlastekCardTransaction... transactions) {
        return new LoadedPlastekDao(new AsyncEntityManager() {
            @NotNull
            @Override
            public <T> Collection<T> getAllCached(@NotNull Class<T> cls) {
                assertEquals(PlastekCardTransaction.class, cls);
                // A fixed-size view of the varargs array. With no arguments the cache is empty,
                // and verifyDataAndHostDifference uses that to get an empty sum for the host rows.
                return Arrays.asList((T[]) transactions);
            }
        });
    }

    private static void run(Runnable test) {
        RestoServiceLocator.runWithLocator(LOCATOR, test);
    }

    @Test
    public void transactionsForTerminalVerify() {
        run(() -> {
            PlastekCardTransaction old = tx("T1", CardTransactionType.WRITEOFF, "1", "10:00", 1, true);
            PlastekCardTransaction lastVerified = tx("T1", CardTransactionType.WRITEOFF, "2", "11:00", 2, true);
            PlastekCardTransaction first = tx("T1", CardTransactionType.WRITEOFF, "3", "12:00", 3, false);
            PlastekCardTransaction later = tx("T1", CardTransactionType.REPLENISHMENT, "4", "13:00", 4, true);
            List<PlastekCardTransaction> all = Arrays.asList(later, tx("T2", CardTransactionType.WRITEOFF, "5", "09:00", 5, false),
                    tx("T1", CardTransactionType.WRITEOFF, "6", "09:30", 0, false),
                    tx("T1", CardTransactionType.WRITEOFF, "7", "09:40", -1, false), first, old, lastVerified);
            // Expected are executed T1 transactions with a positive operation number, sorted by
            // host time and starting at the last verified one before the first unverified. So old,
            // the unexecuted row and the row numbered -1 drop out, and the verified replenishment
            // at 13:00 follows first.
            assertEquals(Arrays.asList(lastVerified, first, later),
                    dao(all.toArray(new PlastekCardTransaction[0])).getForVerifyByTerminal("T1"));
            assertEquals(Collections.emptyList(), dao(old, lastVerified).getForVerifyByTerminal("T1"));
            // With no verified transaction before it, the first unverified one starts the list on
            // its own.
            assertEquals(Arrays.asList(first), dao(first).getForVerifyByTerminal("T1"));
        });
    }

    @Test
    public void unparsedTimeSkippedForTerminalVerify() {
        run(() -> {
            PlastekCardTransaction first = tx("T1", CardTransactionType.WRITEOFF, "3", "12:00", 3, false);
            PlastekCardTransaction unparsed = tx("T1", CardTransactionType.WRITEOFF, "4", "13:00", 4, false);
            // The host time is replaced with one that lacks the date part. The DAO is expected to
            // skip this transaction instead of failing.
            unparsed.completed("13:00", 4);
            assertEquals(Arrays.asList(first), dao(unparsed, first).getForVerifyByTerminal("T1"));
        });
    }

    @Test
    public void verifyDataAndHostDifference() {
        run(() -> {
            PlastekCardTransaction payOut = tx("T1", CardTransactionType.WRITEOFF, "100", "12:00", 3, false);
            PlastekCardTransaction payIn = tx("T2", CardTransactionType.REPLENISHMENT, "50", "12:30", 4, false);
            PlastekCardTransaction storno = tx("T1", CardTransactionType.STORNO, "7", "10:30", 5, false);
            PlastekCardTransaction cancel = tx("T1", CardTransactionType.CANCEL, "3", "11:00", 7, false);
            PlastekCardTransaction verified = tx("T1", CardTransactionType.WRITEOFF, "9", "13:00", 2, true);
            // The two verified writeoffs, ids 1 and 2, form the last-verified group. The block and
            // the unexecuted activation are left out. payOut, payIn on terminal T2, storno and
            // cancel are the four transactions.
            PlastekVerifyData data = dao(tx("T1", CardTransactionType.WRITEOFF, "1", "09:00", 1, true), payOut, payIn,
                    tx("T1", CardTransactionType.BLOCK, "0", "08:00", 6, false), storno, verified, cancel,
                    tx("T1", CardTransactionType.ACTIVATION, "8", "07:00", 0, false)).getPlastekVerifyData();

            // 13:00 is the latest verified time. The start and end, 10:30 and 12:30, are the
            // earliest and latest of the four transactions, and all four come before 13:00.
            assertEquals(PlastekDriver.parseDate("2025-03-01 13:00:00"), data.getLastVerfiedDate());
            assertEquals(PlastekDriver.parseDate("2025-03-01 10:30:00"), data.getStartDate());
            assertEquals(PlastekDriver.parseDate("2025-03-01 12:30:00"), data.getEndDate());
            // Both collections are looked up by operation number, so get(2) and get(4) name ids,
            // not positions.
            assertEquals(verified, data.getLastVerified().get(2));
            assertEquals(2, data.getLastVerified().size());
            assertEquals(4, data.getTransactions().size());
            assertEquals(payIn, data.getTransactions().get(4));

            PlastekVerifySum host = dao().getPlastekVerifyData().getTransactionsSum();
            for (Object[] item : new Object[][]{{2, "100"}, {3, "60"}, {46, "10"}, {1, "5"}, {99, "1000"}}) {
                host.addOperationReportItem(new PlastekOperationsReportItem(1, "", "777", 1, (Integer) item[0], "",
                        new BigDecimal((String) item[1]), BigDecimal.ZERO, 0));
            }
            PlastekVerifySum diff = host.getDifference(data.getTransactionsSum());
            // The cashier totals are pay-out 100 and pay-in 50. Activation is 0 because the only
            // activation is unexecuted, and void is 10 as storno 7 plus cancel 3.
            assertEquals(Arrays.asList(new BigDecimal("100"), new BigDecimal("50"), BigDecimal.ZERO, BigDecimal.TEN),
                    Arrays.asList(data.getTransactionsSum().getPayOutSum(), data.getTransactionsSum().getPayInSum(),
                            data.getTransactionsSum().getActivationSum(), data.getTransactionsSum().getVoidSum()));
            assertEquals(Arrays.asList(BigDecimal.ZERO, BigDecimal.TEN, new BigDecimal("5"), BigDecimal.ZERO),
                    Arrays.asList(diff.getPayOutSum(), diff.getPayInSum(), diff.getActivationSum(), diff.getVoidSum()));
        });
    }
}
