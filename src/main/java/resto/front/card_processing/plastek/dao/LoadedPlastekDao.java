/*
 * Answers Plastek reconciliation queries from the in-memory cache of PlastekCardTransaction
 * entities held by the AsyncEntityManager. Both methods scan every cached transaction and skip any
 * that is not executed, has no operation time, has a negative Plastek transaction id, or has a
 * time PlastekDriver.parseDate cannot read. The rest are ordered or grouped by that parsed time.
 * One method picks the reconciliation window of a single terminal; the other builds a
 * PlastekVerifyData summary across all terminals.
 */
package resto.front.card_processing.plastek.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.db.AsyncEntityManager;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.plastek.PlastekDriver;
import resto.front.card_processing.plastek.PlastekVerifyData;
import resto.utils.DateUtils;

/**
 * Класс доступа ко всем данным по картам Пластек из кэша, загруженного в память
 *
 */
public class LoadedPlastekDao implements PlastekDao {

    /**
     * Source of the cached transactions; each method calls getAllCached anew.
     */
    private final AsyncEntityManager entityManager;

    public LoadedPlastekDao(AsyncEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Collection<PlastekCardTransaction> getForVerifyByTerminal(@NotNull String terminalId) {
        Date firstUnverifiedDate = null;
        // Keyed by parsed operation time, so when two transactions share a time, only the one met
        // last in the scan is kept.
        TreeMap<Date, PlastekCardTransaction> transactions = Maps.newTreeMap();
        for (PlastekCardTransaction transaction : this.entityManager.getAllCached(PlastekCardTransaction.class)) {
            if (!terminalId.equals(transaction.getTerminalId()) || !transaction.isExecuted() ||
                    transaction.getPlastekOperationTime() == null || transaction.getPlastekTransactionId() < 0) {
                continue;
            }
            Date date = PlastekDriver.parseDate(transaction.getPlastekOperationTime());
            if (date == null) {
                continue;
            }
            // Tracks the earliest unverified time: the candidate is replaced when
            // DateUtils.isAfterOrEqual reports the current one at or after the new date.
            if (!transaction.isVerified() && (firstUnverifiedDate == null || DateUtils.isAfterOrEqual(firstUnverifiedDate, date))) {
                firstUnverifiedDate = date;
            }
            transactions.put(date, transaction);
        }
        // With no unverified transaction there is nothing to reconcile, so an empty list is
        // returned even if verified ones exist.
        if (firstUnverifiedDate == null || transactions.isEmpty()) {
            return Lists.newArrayList();
        }
        List<PlastekCardTransaction> result = Lists.newArrayList();
        // Finds the latest entry strictly before the first unverified time by subtracting one
        // millisecond; every earlier entry is verified, because that time is the earliest
        // unverified one. Example: verified at 10:00 and 10:05, unverified at 10:10, verified at
        // 10:15 gives the 10:05 entry, then 10:10 and 10:15 from the tail map, in time order.
        Map.Entry<Date, PlastekCardTransaction> transactionEntry = transactions.floorEntry(new Date(firstUnverifiedDate.getTime() - 1));
        if (transactionEntry != null) {
            // Последняя сверенная транзакция
            result.add(transactionEntry.getValue());
        }
        // Все остальные начиная с первой несверенной транзакции
        result.addAll(transactions.tailMap(firstUnverifiedDate).values());
        return result;
    }

    @Override
    public PlastekVerifyData getPlastekVerifyData() {
        PlastekVerifyData verifyData = new PlastekVerifyData();
        for (PlastekCardTransaction transaction : this.entityManager.getAllCached(PlastekCardTransaction.class)) {
            // Unlike the terminal query, no terminal filter is applied here, so data from every
            // terminal is merged.
            if (!transaction.isExecuted() || transaction.getPlastekOperationTime() == null || transaction.getPlastekTransactionId() < 0) {
                continue;
            }
            Date date = PlastekDriver.parseDate(transaction.getPlastekOperationTime());
            if (date == null) {
                continue;
            }

            // Verified transactions are keyed by Plastek transaction id, so a repeated id keeps
            // the last one scanned; the newest verified time is tracked separately.
            if (transaction.isVerified()) {
                verifyData.getLastVerified().put(transaction.getPlastekTransactionId(), transaction);

                Date verfiedDate = verifyData.getLastVerfiedDate();
                if (verifyData.getLastVerfiedDate() == null || verfiedDate.compareTo(date) < 0) {
                    verifyData.setLastVerfiedDate(date);
                }
            } else if (CardTransactionType.isFinanceTransaction(transaction.getType())) {
                verifyData.getTransactionsSum().addTransaction(transaction);
                verifyData.getTransactions().put(transaction.getPlastekTransactionId(), transaction);

                // The first unverified financial transaction seeds both ends of the range and
                // later ones widen it, so start and end stay null when there are none.
                if (verifyData.getStartDate() == null) {
                    verifyData.setStartDate(date);
                    verifyData.setEndDate(date);
                } else {
                    if (date.compareTo(verifyData.getStartDate()) < 0) {
                        verifyData.setStartDate(date);
                    } else if (date.compareTo(verifyData.getEndDate()) > 0) {
                        verifyData.setEndDate(date);
                    }
                }
            }
        }
        return verifyData;
    }
}
