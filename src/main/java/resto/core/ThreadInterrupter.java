package resto.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Прерывание долгих операций: операция периодически вызывает {@link #assertInterrupted(Thread)}.
 */
public interface ThreadInterrupter {

    /** Бросает исключение, если поток прерван и прерывание для него разрешено. */
    void assertInterrupted(@NotNull Thread thread);

    /** Разрешить или запретить прерывание потока, выполняющего запрос {@code requestToken}. */
    void setInterruptable(@NotNull Thread thread, @Nullable String requestToken, boolean interruptable);
}
