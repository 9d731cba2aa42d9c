/*
 * Common base for cash drawer agent tasks: it fixes the result type and passes the target device
 * id to AgentTask.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class CashDrawerRegisterTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {
    
    protected CashDrawerRegisterTask() {
    }
    
    public CashDrawerRegisterTask(Guid deviceId) {
        super(deviceId);
    }
}
