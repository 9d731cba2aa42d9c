package resto.watchdog;

import org.hibernate.validator.NotNull;

/**
 * The contract for one watchdog check. The ID is used to tag results, and performCheck must not
 * return null.
 */
public interface WatchDogChecker {
    /**
     * Выполняет проверку. Результат проверки {@link CheckResult#SUCCESS}, либо сообщение об ошибке.
     * @return результат проверки. Не {@code null}.
     */
    @NotNull
    CheckResult performCheck();

    /**
     * @return ID чекера
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    String getId();

    /**
     * Можно ли запускать проверку при старте сервиса
     * @return {@code true}, если можно запускать проверку при старте сервиса
     */
    boolean canRunWhileStarting();
}
