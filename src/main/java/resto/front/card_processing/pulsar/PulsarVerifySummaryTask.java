/*
 * A Pulsar task for the device identified by a Guid; it carries a transaction number, terminal
 * settings and a set of totals, and it expects a PulsarVerifySummaryResult back. All values are
 * fixed in the constructor and only read through getters.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PulsarVerifySummaryTask extends PulsarTask<PulsarVerifySummaryResult> {

    private int transactionId;
    private PulsarTerminalSettings terminalSettings;
    /**
     * Totals sent along with the request, held as the same string-based PulsarVerifyParameters.
     */
    private PulsarVerifyParameters parameters;

    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVerifySummaryTask() {
    }

    public PulsarVerifySummaryTask(Guid deviceId, int transactionId, PulsarTerminalSettings terminalSettings, PulsarVerifyParameters parameters) {
        super(deviceId);
        this.transactionId = transactionId;
        this.terminalSettings = terminalSettings;
        this.parameters = parameters;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public PulsarTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }


    public PulsarVerifyParameters getParameters() {
        return parameters;
    }
}
