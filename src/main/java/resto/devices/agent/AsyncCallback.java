/*
 * Lets a caller block until an agent reports success or failure for an asynchronous task, or until
 * a timeout fills in an error. completed and failed store their result under the lock and wake all
 * waiters, and doWaitResult waits on the same lock until a result is present.
 */
package resto.devices.agent;

import resto.brand.out.BrandInfo;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Timeout;

public class AsyncCallback<TOkResult extends AgentOkResult> implements Callback<TOkResult> {

    private final Object lock = new Object();
    private TOkResult okResult;
    private AgentErrorResult errorResult;
    private long timeoutMillis;

    public AsyncCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void completed(TOkResult result) {
        synchronized (lock) {
            this.okResult = result;
            lock.notifyAll();
        }
    }

    @Override
    public synchronized void failed(AgentErrorResult result) {
        synchronized (lock) {
            this.errorResult = result;
            lock.notifyAll();
        }
    }

    /**
     * An error result, including the timeout error, takes precedence: if both results were set,
     * this throws instead of returning the ok result.
     */
    public TOkResult waitOkResult() throws InterruptedException, AgentException {
        doWaitResult();

        // Если получили что-то или таймаут получения - кидаем исключение, если это ошибка
        if (errorResult != null) {
            throw new AgentException(errorResult);
        }

        return okResult;
    }

    public AgentPostResult waitAnyResult() throws InterruptedException {
        doWaitResult();
        // Prefers the ok result when both are present; after a timeout, this returns the timeout
        // error.
        return okResult != null ? okResult : errorResult;
    }

    private void doWaitResult() throws InterruptedException {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();

        synchronized (lock) {
            if (isResultReceived()) {
                return;
            }

            Timeout timeout = new Timeout(timeoutMillis);
            // Rechecks after every wake-up and stops once the Timeout reports that it has expired.
            while (!isResultReceived()) {
                timeout.waitOn(lock);
                if (timeout.occured()) {
                    break;
                }
            }

            // The timeout error is stored like a real one, so any later wait returns at once with
            // it.
            if (!isResultReceived()) {
                errorResult = new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Agent_timeout_short, BrandInfo.POS_AGENT));
            }
        }
    }

    private boolean isResultReceived() {
        return okResult != null || errorResult != null;
    }
}
