/*
 * Agent task that holds a target device id, passed to AgentTask, and a pulse port number.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class PrinterOpenDrawerTask extends AgentTask<AgentOkResult> {
    int pulsePort;

    /**
     * Leaves pulsePort at 0 and sets no device id itself.
     */
    protected PrinterOpenDrawerTask() {

    }

    public PrinterOpenDrawerTask(Guid deviceId, int port) {
        super(deviceId);
        pulsePort = port;
    }

}
