package resto.devices;

import resto.db.DataClass;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.front.power_device.PowerDeviceRegisterTask;
import resto.front.power_device.SetChannelStateTask;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PowerDeviceDriver implements AgentDriver {
    private static final String FINISH_TASK = "Finish task";
    private static final String START_TASK = "Start task";
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public String getAgentModel() {
        return "PowerDeviceDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PowerDeviceDriver);
    }

    public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback, PowerDevice device) {
        // The task carries only the device id. The agent id is taken from the device in putTask.
        PowerDeviceRegisterTask<PowerDeviceChannelStateResult> setChannelStateTask = new SetChannelStateTask(device.getId(), channel, enable);
        putTask(device, setChannelStateTask, callback);
    }

    /**
     * Queues the task on the device's agent and wraps the callback to log start and finish. With a
     * null callback the result is dropped and no finish line is logged.
     */
    protected <T extends AgentOkResult> void putTask(
            final PowerDevice device,
            final PowerDeviceRegisterTask<T> task,
            final Callback<? super T> callback) {
        LOG.info(START_TASK + ": " + task.toString());
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<T>() {
            @Override
            public void completed(T result) {
                if (callback != null) {
                    // The callback runs before the log line, so an exception thrown from it skips
                    // the "Finish task" entry.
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

    /**
     * Same string as getAgentModel.
     */
    @Override
    public String getDriverName() {
        return "PowerDeviceDriver";
    }
}
