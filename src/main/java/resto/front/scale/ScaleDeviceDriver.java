/*
 * Turns scale operations into agent tasks addressed to the device's agent. Each public operation
 * builds a task carrying the device id and passes it to putTask. putTask queues the task on the
 * shared AgentQueue together with a wrapper callback. The wrapper forwards success or failure to
 * the caller's callback and logs the finish.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

@DataClass
public abstract class ScaleDeviceDriver implements AgentDriver {
    private static final String FINISH_TASK = "Finish task";
    private static final String START_TASK = "Start task";
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ScaleDeviceDriver() {
    }

    public void getWeight(final Callback<? super ScaleWeightResult> callback, ScaleDevice device) {
        final GetWeightTask task = new GetWeightTask(device.getId());
        putTask(device, task, callback);
    }

    public void clearPLU(final Callback<? super AgentOkDeviceResult> callback, ScaleDevice device) {
        final ClearPluTask task = new ClearPluTask(device.getId());
        putTask(device, task, callback);
    }

    public void sendPLU(final Callback<? super AgentOkDeviceResult> callback, ScaleDevice device) {
        final SendPluTask task = new SendPluTask(device.getId());
        putTask(device, task, callback);
    }

    /**
     * The caller's callback may be null; in that case the result is dropped and no finish line is
     * logged. The callback must accept the task's result type T, or a supertype of it.
     */
    protected <T extends AgentOkResult> void putTask(ScaleDevice device, final ScaleRegisterTask<T> task, final Callback<? super T> callback) {
        LOG.info(START_TASK + ": " + task.toString());
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<T>() {
            @Override
            public void completed(T result) {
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
        });
    }

    @Override
    public String getAgentModel() {
        return "ScaleDeviceDriver";
    }

    /**
     * Always returns true here, so ScaleDevice.isAgentDevice reports true unless a subclass
     * overrides this method.
     */
    public boolean isAgentDriver() {
        return true;
    }
}
