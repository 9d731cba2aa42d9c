/*
 * A Pulsar task for one device carrying only a transaction number and terminal settings; its
 * result is a plain AgentOkDeviceResult with no totals. Both values are set once in the
 * constructor.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PulsarVerifyTask extends PulsarTask<AgentOkDeviceResult> {

    private int transactionId;
    private PulsarTerminalSettings terminalSettings;

    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVerifyTask() {
    }

    public PulsarVerifyTask(Guid deviceId, int transactionId, PulsarTerminalSettings terminalSettings) {
        super(deviceId);
        this.transactionId = transactionId;
        this.terminalSettings = terminalSettings;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public PulsarTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }
}
