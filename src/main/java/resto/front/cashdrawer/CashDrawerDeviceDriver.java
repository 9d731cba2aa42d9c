/*
 * Base driver for cash drawers that turns each request into an agent task. getStatus queues a
 * CheckCashDrawerTask and openDrawer queues an OpenCashDrawerTask, each carrying the device's id.
 * putTask sends the task to the AgentQueue singleton under the device's agent id and wraps the
 * caller's callback to add finish logging. Replies arrive later on that callback.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

/**
 * Драйвер шкафа
 * 
 */
@DataClass
public abstract class CashDrawerDeviceDriver implements AgentDriver {

    private static final String FINISH_TASK = "Finish task";

    private static final String START_TASK = "Start task";

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected CashDrawerDeviceDriver() {
    }

    /**
     * Получить состояние шкафа.
     * @param callback
     * @param cashDrawerDevice
     */
    public void getStatus(Callback<? super CashDrawerResult> callback, CashDrawerDevice cashDrawerDevice) {
        CashDrawerRegisterTask<CashDrawerResult> task = new CheckCashDrawerTask(cashDrawerDevice.getId());
        putTask(cashDrawerDevice, task, callback);
    }

    /**
     * Открыть шкаф
     * @param callback
     * @param cashDrawerDevice
     */
    public void openDrawer(Callback<? super OpenDrawerResult> callback, CashDrawerDevice cashDrawerDevice) {
        CashDrawerRegisterTask<OpenDrawerResult> task = new OpenCashDrawerTask(cashDrawerDevice.getId());
        putTask(cashDrawerDevice, task, callback);
    }

    /**
     * The type parameter T ties the task's result type to the callback. For example, a
     * CashDrawerRegisterTask<CashDrawerResult> can only be paired with a callback that accepts
     * CashDrawerResult.
     */
    protected <T extends AgentOkResult> void putTask(CashDrawerDevice cashDrawerDevice, final CashDrawerRegisterTask<T> tusk,
        final Callback<? super T> callback) {
        LOG.info(START_TASK + ": " + tusk.toString());

        final Callback<T> taskCallback = new Callback<T>() {
            @Override
            public void completed(T result) {
                // A null callback is allowed; the result is then dropped and no finish line is
                // logged. The finish log runs after the caller's callback, so an exception thrown
                // from that callback skips the log.
                if (callback != null) {
                    callback.completed(result);
                    LOG.info(FINISH_TASK);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                if (callback != null) {
                    callback.failed(result);
                    LOG.error(FINISH_TASK + ": " + result.getMessage());
                }
            }
        };
        AgentQueue.getInstance().putTask(cashDrawerDevice.getAgentId(), tusk, taskCallback);
    }

    @Override
    public String getAgentModel() {
        return "CashDrawerDeviceDriver";
    }
}
