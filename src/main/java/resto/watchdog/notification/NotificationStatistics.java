/*
 * Process-wide singleton that rate-limits error notifications per checker id and severity. For
 * each key it keeps the number of notifications sent on the day of the last send, plus that send's
 * time. checkConstraints applies the configured per-severity daily maximum and minimum interval.
 * update is called after a send to increase the count, or restart it at 1 on a new day. A key with
 * no history, or a severity with no configured limit, always passes.
 */
package resto.watchdog.notification;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

/**
 * Статистика отправленных уведомлений об ошибках.
 */
class NotificationStatistics {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Ссылка на одиночку.
    private static final NotificationStatistics INSTANCE = new NotificationStatistics();

    //<error, pair<count,date>>
    private final ConcurrentMap<CheckResult.CheckerIdAndSeverity, Pair<Integer, Date>> statistics = new ConcurrentHashMap<>();

    private NotificationStatistics() {
    }

    public static NotificationStatistics getInstance() {
        return INSTANCE;
    }

    public boolean checkConstraints(NotificationConfiguration messagesConfig, CheckResult checkResult) {
        final Date curDate = new Date();
        final CheckResult.CheckerIdAndSeverity key = checkResult.getKey();

        final Pair<Integer, Date> keyStatistics = statistics.get(key);

        // Both limits must pass; the minimum period is evaluated only when the daily maximum
        // allows sending.
        return checkMaximumPerDay(messagesConfig, keyStatistics, key, curDate) && checkMinimumPeriod(messagesConfig, keyStatistics, key, curDate);
    }


    //Проверка, что с момента последней отправки, сообщения с заданной критичностью
    //прошло не меньше минимально разрешенного времени.
    static boolean checkMinimumPeriod(NotificationConfiguration messagesConfig, Pair<Integer, Date> keyStatistics, CheckResult.CheckerIdAndSeverity key, Date curDate) {
        // No earlier send for this key means there is no interval to enforce.
        if (keyStatistics == null || keyStatistics.getSecond() == null) {
            return true;
        }
        Long minimumPeriod = messagesConfig.getMinimumPeriod().get(key.getSeverity());
        if (minimumPeriod == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Minimum period for severity " + key.getSeverity() + " not specified");
            }
            return true;
        }

        // Strictly greater, in milliseconds: with a period of 60000 and a last send at
        // 10:00:00.000, a check at 10:01:00.000 is blocked and one at 10:01:00.001 passes.
        return curDate.getTime() - keyStatistics.getSecond().getTime() > minimumPeriod;
    }


    //Проверка ограничения на максимальное число уведомлений в день.
    static boolean checkMaximumPerDay(NotificationConfiguration messagesConfig, Pair<Integer, Date> keyStatistics, CheckResult.CheckerIdAndSeverity key, Date curDate) {
        if (keyStatistics == null || keyStatistics.getSecond() == null) {
            return true;
        }
        Integer maxExecutionsPerDay = messagesConfig.getMaximumNotificationsPerDay().get(key.getSeverity());
        if (maxExecutionsPerDay == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Maximum number of executions per day for severity " + key.getSeverity() + " is not specified");
            }
            return true;
        }
        // With a maximum of 3 and 3 sends today, 3 > 3 fails and sending is blocked; on the next
        // day the count reads as 0 and sending passes.
        return maxExecutionsPerDay > getFixedExecutionsCount(keyStatistics, curDate);
    }


    private static int getFixedExecutionsCount(Pair<Integer, Date> keyStatistics, Date curDate) {
        if (keyStatistics == null || keyStatistics.getFirst() == null || keyStatistics.getSecond() == null) {
            return 0;
        }

        // Any day difference reported by DateUtils.getDaysBetween means the stored count belongs
        // to an earlier day, so it counts as 0.
        return DateUtils.getDaysBetween(keyStatistics.getSecond(), curDate) != 0 ? 0 : keyStatistics.getFirst();
    }

    public void update(CheckResult checkResult) {
        final Date curDate = new Date();
        final CheckResult.CheckerIdAndSeverity key = checkResult.getKey();
        // Example: 5 sends yesterday leave 0 for today, so the entry becomes (1, now); a third
        // send today after two stores (3, now).
        int count = getFixedExecutionsCount(statistics.get(key), curDate);
        statistics.put(key, Pair.create(count + 1, curDate));
    }

    /**
     * Forgets every key, so the next check for any key passes.
     */
    void clear() {
        statistics.clear();
    }
}
