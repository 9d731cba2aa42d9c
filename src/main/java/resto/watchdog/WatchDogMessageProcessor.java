package resto.watchdog;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.hibernate.validator.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.front.User;

/**
 * Holds the last result of one checker and spaces out how often each user is notified of it.
 */
public class WatchDogMessageProcessor {
    protected final WatchDogChecker checker;

    private CheckResult lastResult;

    private final Map<User, Date> userNotifyDate = Maps.newHashMap();
    /**
     * Частота оповещений о проблемах.
     */
    private int notifyIntervalSeconds;


    public WatchDogMessageProcessor(WatchDogChecker checker) {
        this(checker, RestoServiceLocator.get(RestoProperties.class).getWatchdogNotifyIntervalSec());
    }

    public WatchDogMessageProcessor(WatchDogChecker checker, int notifyIntervalSeconds) {
        this.checker = checker;
        this.notifyIntervalSeconds = notifyIntervalSeconds;
    }

    public synchronized int getNotifyIntervalSeconds() {
        return notifyIntervalSeconds;
    }

    public synchronized void setNotifyIntervalSeconds(int notifyIntervalSeconds) {
        this.notifyIntervalSeconds = notifyIntervalSeconds;
    }

    /**
     * Проверить. Результат сохраняется {@link #setLastResult(CheckResult)}, затем далее по требованию для каждого
     * пользователя вызывается {@link #getNextResultForUser(User, Date)}
     *
     * @return результат проверки
     */
    @NotNull
    public CheckResult performCheck() {
        CheckResult checkResult = checker.performCheck();
        // A null from the checker is treated as success, so lastResult is never set to null by
        // this path. Success gets a result of its own, as the checker id is set on it below.
        if (checkResult == null || checkResult == CheckResult.SUCCESS) {
            checkResult = new CheckResult(ProblemSeverity.NORMAL, null);
        }
        
        // Проставляем checkerId
        checkResult.setCheckerId(checker.getId());
        
        setLastResult(checkResult);
        return checkResult;
    }

    public synchronized void setLastResult(CheckResult lastResult) {
        // Если результат прогона сменился, то сбрасываем всех пользователей.
        if (!Objects.equal(this.lastResult, lastResult)) {
            userNotifyDate.clear();
            this.lastResult = lastResult;
        }
    }

    /**
     * Берет последний результат проверки. Если он существует, то проверяет, что
     * данного пользователя не оповещали в течение интервала оповещений.
     * При выполнении этих условий возвращается результат проверки, отмечается юзер, что он оповещен
     * @param user пользователь кому оповестить
     * @param currentDate текущая дата
     * @return Результат проверки
     */
    @NotNull
    public synchronized CheckResult getNextResultForUser(User user, Date currentDate) {
        CheckResult checkResult = getLastResult();
        
        // Нет результата, значит ничего не делаем
        if (checkResult == null) {
            return CheckResult.SUCCESS;
        }
        Date notifyDate = userNotifyDate.get(user);
        // Example: with a 300 s interval, a user notified at 12:00:00 gets SUCCESS until 12:05:00.
        // A first-time user always gets the result.
        if (notifyDate != null && currentDate.getTime() - notifyDate.getTime() < TimeUnit.SECONDS.toMillis(notifyIntervalSeconds)) {
            return CheckResult.SUCCESS;
        }

        // Помечаем пользователя как оповещенного
        userNotifyDate.put(user, currentDate);

        return checkResult;
    }

    public synchronized CheckResult getLastResult() {
        return lastResult;
    }

    public String getCheckerId() {
        return checker.getId();
    }

    public boolean canRunWhileStarting() {
        return checker.canRunWhileStarting();
    }

    @Override
    public String toString() {
        return String.format("Checker: %s (id=%s), last result: %s", checker, checker == null ? "" : checker.getId(), getLastResult());
    }
}
