package resto.rpc;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Описание ограничения частоты вызовов (бин Spring; имя бина — идентификатор ограничения):
 * пользователи и пути, к которым оно применяется.
 */
public class RateLimitDefinition {

    public enum RateLimitStrategy {
        /** Один лимит на всех перечисленных пользователей. */
        COMMON_LIMITER,
        /** Отдельный лимит для каждого пользователя. */
        PERSONAL_LIMITER
    }

    /**
     * Создает ограничитель по его идентификатору.
     */
    public interface RateLimitBuilder {
        @NotNull
        RateLimiter build(@NotNull String name);
    }

    /**
     * The setters replace the whole list, while the getter returns the stored list itself.
     */
    @NotNull
    private List<String> paths = new ArrayList<>();
    @NotNull
    private List<String> users = new ArrayList<>();
    /**
     * Common by default: all listed users share one budget.
     */
    @NotNull
    private RateLimitStrategy strategy = RateLimitStrategy.COMMON_LIMITER;
    /**
     * The defaults allow one request per 1000 ms.
     */
    private int limit = 1;
    private long periodMillis = 1000;

    @NotNull
    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(@NotNull List<String> paths) {
        this.paths = paths;
    }

    /**
     * Логины пользователей.
     */
    @NotNull
    public List<String> getUsers() {
        return users;
    }

    public void setUsers(@NotNull List<String> users) {
        this.users = users;
    }

    @NotNull
    public RateLimitStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(@NotNull RateLimitStrategy strategy) {
        this.strategy = strategy;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPeriodMillis(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    @NotNull
    public RateLimitBuilder getRateLimitBuilder() {
        // limit and periodMillis are read each time a limiter is built. Setters called after this
        // method returns still affect limiters built later.
        return name -> new RateLimiter(name, limit, periodMillis);
    }
}
