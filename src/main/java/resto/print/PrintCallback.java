/*
 * Callback for print-agent results: success is ignored, and on failure a task is queued on
 * RestoExecutor that stores the agent's error message in resultMsg and logs it. The log line is
 * failedLogMsg, then the message, then the task id. failedMsg is only stored here and read or
 * replaced through its getter and setter.
 */
package resto.print;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PrintCallback implements Callback<AgentOkResult> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    protected User user;

    private String failedMsg;
    private String failedLogMsg;

    /**
     * Stays null until a failure has been reported and its queued task has run.
     */
    private String resultMsg;

    protected PrintCallback() {
    }

    public PrintCallback(User user, String failedMsg, String failedLogMsg) {
        this.user = user;
        this.failedMsg = failedMsg;
        this.failedLogMsg = failedLogMsg;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public void setFailedMsg(String msg) {
        this.failedMsg = msg;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public void completed(AgentOkResult result) {
        // ничего не делаем
    }

    @Override
    public void failed(AgentErrorResult result) {
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // The message is stored inside the queued task, so getResultMsg can still return null just
        // after failed returns.
        executor.execLater(() -> {
            resultMsg = result.getMessage();
            LOG.info(failedLogMsg + resultMsg + " (task id = " + result.getTaskId() + ")");
        });
    }
}
