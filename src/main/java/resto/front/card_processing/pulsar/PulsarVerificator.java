/*
 * Runs a totals check for Pulsar card transactions and prints its outcome. verify logs the local
 * totals and asks the driver for a summary with this object as callback; status 1 completes,
 * status 16 uploads each verified transaction one after another and then asks the driver to verify
 * again, and any other status fails. Both outcomes print a cheque on the terminal's report printer
 * and then notify the optional outer callback.
 */
package resto.front.card_processing.pulsar;

import java.util.Collection;
import java.util.Iterator;

import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.print.PrintProcessor;

class PulsarVerificator implements Callback<PulsarVerifySummaryResult> {
    private final Terminal terminal;
    private final PulsarDriver driver;
    /**
     * Transactions that are all marked verified on success.
     */
    private final Collection<PulsarCardTransaction> transactions;
    /**
     * Transactions re-sent to the host when the totals differ.
     */
    private final Collection<PulsarCardTransaction> verified;
    private final PulsarVerifyParameters parameters;
    private final Callback<AgentOkDeviceResult> callback;

    /**
     * Non-null only while uploads are in progress.
     */
    private Iterator<PulsarCardTransaction> iterator;
    /**
     * Host totals from the summary result; they stay set after an upload so the final cheque still
     * shows them.
     */
    private PulsarVerifyParameters hostParameters;

    PulsarVerificator(Terminal terminal,
                      PulsarDriver driver,
                      Collection<PulsarCardTransaction> transactions,
                      Collection<PulsarCardTransaction> verified,
                      PulsarVerifyParameters parameters,
                      Callback<AgentOkDeviceResult> callback) {
        this.terminal = terminal;
        this.driver = driver;
        this.transactions = transactions;
        this.verified = verified;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * Entry point; the result arrives later through completed or failed on this object.
     */
    public void verify() {
        PulsarMapping.LOG.info("Pulsar verify parameters: debit sum " + parameters.getDebitSum() + " count " + parameters.getDebitCount() + "; storno sum " + parameters.getVoidDebitSum() + " count " + parameters.getVoidDebitCount());
        driver.verifySummary(terminal, parameters, this);
    }

    @Override
    public void completed(PulsarVerifySummaryResult result) {
        hostParameters = result.getParameters();
        switch (result.getStatus()) {
            case 1:
                verifyCompleted(result);
                break;

            // totals differ from the host: upload verified transactions and verify again
            case 16:
                PulsarMapping.LOG.warn.format("Pulsar verify summary failed. Upload transactions");
                PulsarMapping.LOG.info("Server verify parameters: debit sum " + hostParameters.getDebitSum()
                        + " count " + hostParameters.getDebitCount()
                        + "; storno sum " + hostParameters.getVoidDebitSum()
                        + " count " + hostParameters.getVoidDebitCount());
                // Checks that no upload pass is already running.
                assert iterator == null;
                iterator = verified.iterator();
                uploadNextTransaction();
                break;

            default:
                verifyFailed(new AgentErrorResult(PulsarDriver.getStatusName(result.getStatus())));
                break;
        }
    }

    @Override
    public void failed(AgentErrorResult result) {
        verifyFailed(result);
    }

    /**
     * Each upload starts only from the previous one's completion, so at most one is in flight. The
     * first failure ends the chain and reports failure, leaving the rest unsent; with three
     * verified transactions, a clean run makes three uploads and then one driver.verify.
     */
    private void uploadNextTransaction() {
        if (iterator.hasNext()) {
            PulsarCardTransaction transaction = iterator.next();
            driver.uploadOperation(transaction.getOperationData(), new Callback<AgentOkDeviceResult>() {
                @Override
                public void completed(AgentOkDeviceResult result) {
                    uploadNextTransaction();
                }

                @Override
                public void failed(AgentErrorResult result) {
                    verifyFailed(result);
                }
            });
        } else {
            iterator = null;
            // The second check uses its own callback, so its result skips the status switch and
            // goes straight to verifyCompleted or verifyFailed.
            driver.verify(terminal, new Callback<AgentOkDeviceResult>() {
                @Override
                public void completed(AgentOkDeviceResult result) {
                    verifyCompleted(result);
                }

                @Override
                public void failed(AgentErrorResult result) {
                    verifyFailed(result);
                }
            });
        }
    }

    private void verifyCompleted(AgentOkDeviceResult result) {
        // Marks every transaction in transactions, not just the uploaded ones, before printing.
        for (PulsarCardTransaction transaction : transactions) transaction.setVerified(true);
        PulsarVerifyCheque cheque = new PulsarVerifyCheque(terminal, driver.getBankBillHeader());
        // The cheque receives both local and host totals; on status 1 the host totals come from
        // that same result.
        cheque.completed(parameters, hostParameters);
        cheque.print(PrintProcessor.getTerminalReportPrinter(terminal));
        PulsarMapping.LOG.info("Pulsar verify completed");
        if (callback != null) callback.completed(result);
    }

    /**
     * On failure no transaction is marked verified; the cheque shows only the error message.
     */
    private void verifyFailed(AgentErrorResult result) {
        PulsarVerifyCheque cheque = new PulsarVerifyCheque(terminal, driver.getBankBillHeader());
        cheque.failed(result.getMessage());
        cheque.print(PrintProcessor.getTerminalReportPrinter(terminal));
        PulsarMapping.LOG.info("Pulsar verify failed");
        if (callback != null) callback.failed(result);
    }

}
