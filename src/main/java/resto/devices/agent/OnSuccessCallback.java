package resto.devices.agent;

import resto.utils.log4j.RestoLogger;

/**
 * Callback для вызова {@link #onSuccess(AgentOkResult)} при успешном выполнении.
 * В случае ошибки только передаёт результат во вложенный callback.
 */
public abstract class OnSuccessCallback<T extends AgentOkResult> implements Callback<T> {
    /**
     * Failures thrown by the inner callback are only logged here, so they never reach the caller
     * of completed or failed.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final Callback<? super T> inner;

    /**
     * Конструктор.
     *
     * @param inner   Callback, который вызывается после {@link #onSuccess(AgentOkResult)}.
     */
    protected OnSuccessCallback(Callback<? super T> inner)  {
        this.inner = inner;
    }

    protected abstract void onSuccess(T result);


    /**
     * The inner callback runs even if onSuccess throws; in that case onSuccess's exception still
     * propagates after the inner call.
     */
    @Override
    public void completed(T result) {
        try {
            onSuccess(result);
        } finally {
            if (inner != null) {
                try {
                    inner.completed(result);
                } catch (Exception e) {
                    LOG.warn.format(e, "Exception in inner callback: %s", inner);
                }
            }
        }
    }

    /**
     * On failure onSuccess is skipped and the error goes straight to the inner callback, if one is
     * set.
     */
    @Override
    public void failed(AgentErrorResult result) {
        if (inner != null) {
            try {
                inner.failed(result);
            } catch (Exception e) {
                LOG.warn.format(e, "Exception in inner callback: %s", inner);
            }
        }
    }
}
