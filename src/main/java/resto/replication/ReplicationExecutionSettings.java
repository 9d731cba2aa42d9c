package resto.replication;

import org.jetbrains.annotations.NotNull;

/**
 * Параметры одного запуска репликации: название (для журнала) и повторы вызовов сервера.
 * По умолчанию - одна попытка без повторов.
 */
public class ReplicationExecutionSettings {

    @NotNull
    private final String name;

    /**
     * Total number of attempts, including the first; the default of 1 means no retries.
     */
    private final int maxRetryAttempts;

    /** Пауза между попытками, мс */
    private final long retryInterval;

    public ReplicationExecutionSettings(@NotNull String name) {
        // One attempt in total, so no retry happens; the 1000 ms pause only matters when attempts
        // exceed one.
        this(name, 1, 1000);
    }

    public ReplicationExecutionSettings(@NotNull String name, int maxRetryAttempts, long retryInterval) {
        this.name = name;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryInterval = retryInterval;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    @Override
    public String toString() {
        return name;
    }
}
