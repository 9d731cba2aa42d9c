/*
 * Common base for customer display agent tasks. It passes the target device id to AgentTask and
 * fixes the result type to AgentOkDeviceResult.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentTask;

@DataClass
public class CustomerDisplayTask extends AgentTask<AgentOkDeviceResult> {

    protected CustomerDisplayTask() {
    }

    public CustomerDisplayTask(Guid deviceId) {
        super(deviceId);
    }
}
