/*
 * Agent task type whose protected constructor always targets the agent id from AgentService.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class AgentConfigTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {

    protected AgentConfigTask() {
        super(AgentService.AGENT_ID);
    }
}
