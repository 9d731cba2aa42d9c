package resto.utils.exceptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Помнит последнюю ошибку по ключу (вызов, сервер...), чтобы повторы одной и той же ошибки
 * можно было обработать иначе (например, логировать без стека).
 */
public enum RepeatExceptionHolder {
    INSTANCE;

    private final Map<Object, String> lastErrors = new ConcurrentHashMap<>();

    /**
     * Запомнить ошибку e для ключа.
     *
     * @param significantClasses если заданы, сравнивается первая причина в цепочке e, являющаяся экземпляром одного из них
     * @return та же ошибка (класс и сообщение) уже была последней для этого ключа
     */
    @SafeVarargs
    public final boolean isOccurredAgain(@NotNull Object key, @NotNull Throwable e, Class<? extends Throwable>... significantClasses) {
        // The signature is class name plus message only. The same error thrown from a different
        // place therefore counts as a repeat.
        final String signature = getSignature(getSignificant(e, significantClasses));
        // put stores the new signature and returns the previous one. The first error for a key
        // gives false, and A, B, A gives false, false, false.
        return signature.equals(lastErrors.put(key, signature));
    }

    /**
     * Вызов по ключу завершился успешно: забыть последнюю ошибку.
     */
    public void completed(@NotNull Object key) {
        lastErrors.remove(key);
    }

    @NotNull
    private static Throwable getSignificant(@NotNull Throwable e, @NotNull Class<? extends Throwable>[] significantClasses) {
        // Stops when a cause refers to itself. With no significant classes, or no match, e itself
        // is used.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            for (Class<? extends Throwable> cls : significantClasses) {
                if (cls.isInstance(t)) {
                    return t;
                }
            }
        }
        return e;
    }

    @NotNull
    private static String getSignature(@NotNull Throwable e) {
        // A null message appears as "null".
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
