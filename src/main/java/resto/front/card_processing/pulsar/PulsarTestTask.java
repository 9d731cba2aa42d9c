/*
 * Agent task that carries only terminal settings and expects a plain AgentOkDeviceResult, so its
 * success brings back no operation data.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PulsarTestTask extends PulsarTask<AgentOkDeviceResult> {
    private PulsarTerminalSettings terminalSettings;

    protected PulsarTestTask() {
    }

    public PulsarTestTask(Guid deviceId, PulsarTerminalSettings terminalSettings) {
        super(deviceId);
        this.terminalSettings = terminalSettings;
    }

    public PulsarTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }
}
