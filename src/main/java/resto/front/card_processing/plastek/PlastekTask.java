/*
 * Common base of the Plastek requests. It passes the device id to AgentTask and keeps the terminal
 * settings, and TOkResult fixes which PlastekTaskResult subtype a successful reply has.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentTask;

@DataClass
public class PlastekTask<TOkResult extends PlastekTaskResult> extends AgentTask<TOkResult> {

    protected PlastekTask() {
    }

    public PlastekTask(Guid deviceId, PlastekTerminalSettings terminalSettings) {
        super(deviceId);

        this.terminalSettings = terminalSettings;
    }

    private PlastekTerminalSettings terminalSettings;

    public PlastekTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }
}
