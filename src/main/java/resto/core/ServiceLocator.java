package resto.core;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Источник сервисов сервера.
 */
public interface ServiceLocator {

    /** Единственный сервис заданного типа; если его нет, бросает исключение. */
    @NotNull
    <T> T getService(@NotNull Class<T> type);

    /** Сервис с заданным именем. */
    @NotNull
    <T> T getService(@NotNull Class<T> type, @NotNull String name);

    /** Сервис заданного типа или null, если его нет. */
    @Nullable
    <T> T tryGetService(@NotNull Class<T> type);

    /** Все сервисы заданного типа по именам. */
    @NotNull
    <T> Map<String, T> getServices(@NotNull Class<T> type);

    /** Освободить сервисы. */
    void shutdown();
}
