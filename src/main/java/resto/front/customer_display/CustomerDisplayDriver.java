/*
 * Turns display calls into agent tasks. Each method wraps its arguments in a DisplayIdleTask or
 * DisplayTextTask and puts it on the shared AgentQueue under the given agent id, together with the
 * caller's callback. Concrete drivers supply only their model and driver names.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;

@DataClass
public abstract class CustomerDisplayDriver implements AgentDriver {

    public void displayIdle(Guid agentId, Guid customerDisplayId, int timeToIdleMillis, Callback<AgentOkResult> callback) {
        AgentQueue.getInstance().putTask(agentId, new DisplayIdleTask(customerDisplayId, timeToIdleMillis), callback);
    }

    public void displayText(Guid agentId, Guid customerDisplayId, int maxShowTimeMillis,
                   String topLeft, String topRight, String bottomLeft, String bottomRight,
                   Callback<AgentOkResult> callback) {
        AgentQueue.getInstance().putTask(agentId,
            new DisplayTextTask(customerDisplayId, maxShowTimeMillis, topLeft, topRight, bottomLeft, bottomRight), callback);
    }

    /**
     * Fixed to true here, and none of the shown subclasses override it.
     */
    public boolean isAgentDriver() {
        return true;
    }

}
