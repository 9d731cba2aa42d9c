/*
 * Agent task for a device info query, addressed by device id, whose success result type is left to
 * the caller.
 */
package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class QueryInfoTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {

    protected QueryInfoTask() {
    }


    public QueryInfoTask(Guid deviceId) {
        super(deviceId);
    }
}
