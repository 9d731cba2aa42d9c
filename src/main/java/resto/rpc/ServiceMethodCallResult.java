/*
 * Immutable pair of a service method's return value, which may be null, and the side effects of
 * the call. The constructor stores both references as given, and the getters return them
 * unchanged.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Результат метода сервиса вместе с сайд-эффектами вызова.
 */
public class ServiceMethodCallResult {

    @Nullable
    private final Object result;
    @NotNull
    private final ServiceResultSideEffectsInfo sideEffects;

    public ServiceMethodCallResult(@Nullable Object result, @NotNull ServiceResultSideEffectsInfo sideEffects) {
        this.result = result;
        this.sideEffects = sideEffects;
    }

    @Nullable
    public Object getResult() {
        return result;
    }

    @NotNull
    public ServiceResultSideEffectsInfo getSideEffects() {
        return sideEffects;
    }
}
