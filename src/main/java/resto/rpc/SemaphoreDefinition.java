package resto.rpc;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Описание семафора (бин Spring; имя бина — идентификатор семафора): пути, вызовы которых
 * он ограничивает, и способ его создания.
 */
public class SemaphoreDefinition {

    /**
     * Создает семафор по его идентификатору.
     */
    public interface SemaphoreBuilder {
        @NotNull
        MethodCallSemaphore build(@NotNull String name);
    }

    @NotNull
    private List<String> paths = new ArrayList<>();
    /**
     * By default each built semaphore has one permit.
     */
    @NotNull
    private SemaphoreBuilder semaphoreBuilder = MethodCallSemaphore::new;

    @NotNull
    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(@NotNull List<String> paths) {
        this.paths = paths;
    }

    @NotNull
    public SemaphoreBuilder getSemaphoreBuilder() {
        return semaphoreBuilder;
    }

    public void setSemaphoreBuilder(@NotNull SemaphoreBuilder semaphoreBuilder) {
        this.semaphoreBuilder = semaphoreBuilder;
    }

    /**
     * Семафоры с заданным числом разрешений.
     */
    public void setPermits(int permits) {
        // permits is captured now. This replaces any builder set earlier, so whichever of
        // setPermits and setSemaphoreBuilder runs last wins.
        this.semaphoreBuilder = name -> new MethodCallSemaphore(name, permits);
    }
}
