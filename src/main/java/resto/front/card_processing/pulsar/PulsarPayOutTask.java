/*
 * Agent task asking a Pulsar device to pay out a sum, carrying the transaction counter and
 * terminal settings; its success result is a PulsarOperationResult holding the operation data.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PulsarPayOutTask extends PulsarTask<PulsarOperationResult> {

    private int transactionId;
    private PulsarTerminalSettings terminalSettings;
    private String sum;

    /**
     * Empty constructor for the data-class loader.
     */
    protected PulsarPayOutTask() {
    }

    /**
     * The sum is passed as a string and not checked here.
     */
    public PulsarPayOutTask(Guid deviceId,
                            int transactionId,
                            PulsarTerminalSettings terminalSettings,
                            String sum) {
        super(deviceId);
        this.transactionId = transactionId;
        this.terminalSettings = terminalSettings;
        this.sum = sum;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public PulsarTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public String getSum() {
        return sum;
    }
}
