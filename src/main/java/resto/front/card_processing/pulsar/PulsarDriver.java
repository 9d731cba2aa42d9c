/*
 * Drives a Pulsar card-processing device by queuing tasks to the device's agent through
 * AgentQueue, each task tagged with the device id. Payment, void and verification tasks also take
 * a fresh number from a per-driver counter and terminal settings from the shared PulsarMapping.
 * Payment, void and abort return a PulsarCheque at once. That cheque is filled and printed on the
 * terminal's report printer only when the agent reports success, after the caller's callback runs.
 * Also supplies the status names and the minor-unit sum conversions that PulsarCheque uses.
 */
package resto.front.card_processing.pulsar;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.caller.TerminalSessionImpl;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.Cheque;
import resto.front.print.PrintProcessor;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Драйвер устройства процессинга банковских карт 'Пульсар'
 *
 */
@DataClass
public class PulsarDriver extends CardProcessingDriver {
	private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Status codes from the processing response; STATUS_APPROVED also drives the second-copy and
     * signature logic in PulsarCheque.
     */
    public static final int STATUS_APPROVED = 1;
    private static final int STATUS_NO_CONFIRM = 34;
    public static final int STATUS_FAIL = 53;

    /**
     * Format of timestamps exchanged with the device, which PulsarCheque parses when printing.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private static final Map<Integer, String> STATUS_NAMES = new HashMap<>();

    static {
        STATUS_NAMES.put(1, "ОДОБРЕНО");
        STATUS_NAMES.put(16, "ОТКАЗАНО");
        STATUS_NAMES.put(STATUS_NO_CONFIRM, "НЕТ СОЕДИНЕНИЯ");
        STATUS_NAMES.put(STATUS_FAIL, "ПРЕРВАНО");
    }

    /**
     * Unknown status codes get a fallback label instead of null, so a slip always shows a status
     * line.
     */
    public static String getStatusName(int status) {
        String name = STATUS_NAMES.get(status);
        return name != null ? name : "СТАТУС НЕИЗВЕСТЕН";
    }

    private String bankBillHeader;

    /**
     * Operation counter handed to payment, void and verification tasks through nextTransactionId.
     */
    private int transactionId;

    /**
     * Конструктор для онейроса.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public PulsarDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return "Процессинг банковских карт Pulsar";
    }

    @Override
    public String getAgentModel() {
        return "PulsarDriver";
    }

    @Override
    public String getDriverName() {
        return "PulsarDriver";
    }

    /**
     * Releases this driver's entry in the shared PulsarMapping.
     */
    @Override
    public void detach() {
        PulsarMapping.getInstance().detachDriver(this);
    }

    /**
     * Settings are looked up by device here, not by terminal group; any failure while building or
     * queuing the test is logged and the base class test runs instead.
     */
    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        try {
            PulsarTerminalSettings settings = PulsarMapping.getInstance().getSettingsByDevice(getDevice());
            putTask(new PulsarTestTask(getDevice().getId(), settings), callback);
        } catch (Exception ex) {
            LOG.error.format(ex, "Ошибка выполнения теста устройства Pulsar");
            super.executeDeviceTest(callback);
        }
    }

    private void update() {
        getDevice().update();
    }

    /**
     * Converts to whole minor units as a string; digits past two decimals are dropped by
     * longValue, so 12.345 becomes "1234". parseSum reverses this, turning "1234" into 12.34.
     */
    public static String formatSum(BigDecimal sum) {
        return Long.toString(sum.movePointRight(2).longValue());
    }

    public static BigDecimal parseSum(String sum) {
        return DecimalUtils.newBigDecimal(sum).movePointLeft(2);
    }

    public String getBankBillHeader() {
        return bankBillHeader;
    }

    public void setBankBillHeader(String bankBillHeader) {
        this.bankBillHeader = bankBillHeader;
    }

    /**
     * Returns the cheque before the device answers; it stays incomplete until the callback from
     * createChequeCallback fills and prints it.
     */
    public Cheque payOut(Terminal terminal, BigDecimal sum, Callback<? super PulsarOperationResult> callback) {
        PulsarCheque cheque = new PulsarCheque(terminal, bankBillHeader);
        putTask(new PulsarPayOutTask(getDevice().getId(), nextTransactionId(),
            getTerminalSettings(terminal), formatSum(sum)), createChequeCallback(terminal, cheque, callback));
        return cheque;
    }

    /**
     * Same flow as payOut, but carries the data of the operation being voided instead of a sum.
     */
    public Cheque voidOperation(Terminal terminal, PulsarOperationData operationData, Callback<? super PulsarOperationResult> callback) {
        PulsarCheque cheque = new PulsarCheque(terminal, bankBillHeader);
        putTask(new PulsarVoidOperationTask(getDevice().getId(), nextTransactionId(),
            getTerminalSettings(terminal), operationData), createChequeCallback(terminal, cheque, callback));
        return cheque;
    }

    /**
     * Takes the terminal from the current session, so it needs an active terminal session; unlike
     * payment and void, it uses no transaction number.
     */
    public Cheque abortOperation(PulsarOperationData operationData, final Callback<? super AgentOkDeviceResult> callback) {
        final Terminal terminal = TerminalSessionImpl.get().getTerminal();
        final PulsarCheque cheque = new PulsarCheque(terminal, bankBillHeader);

        putTask(new PulsarAbortOperationTask(getDevice().getId(), operationData),
            new Callback<AgentOkDeviceResult>() {
                @Override
                public void completed(AgentOkDeviceResult result) {
					// The device result carries no operation data, so the slip is built from the
					// aborted operation plus the fail and approved constants, then printed after
					// the caller is notified.
					PulsarOperationData cancelData = new PulsarOperationData(operationData,
							STATUS_FAIL, STATUS_APPROVED);
                    cheque.completed(cancelData);
					if (callback != null) {
						callback.completed(result);
					}
                    cheque.print(PrintProcessor.getTerminalReportPrinter(terminal));
                }

                @Override
                public void failed(AgentErrorResult result) {
                    // On failure the cheque is never completed and nothing is printed.
                    if (callback != null) {
                        callback.failed(result);
                    }
                }
            });

        return cheque;
    }

    /**
     * Queues the operation data with no new transaction number and no cheque.
     */
    public void uploadOperation(PulsarOperationData operationData, Callback<? super AgentOkDeviceResult> callback) {
        putTask(new PulsarUploadOperationTask(getDevice().getId(), operationData), callback);
    }

    public void verifySummary(Terminal terminal, PulsarVerifyParameters parameters, Callback<? super PulsarVerifySummaryResult> callback) {
        putTask(new PulsarVerifySummaryTask(getDevice().getId(), nextTransactionId(), getTerminalSettings(terminal),
            parameters), callback);
    }

    public void verify(Terminal terminal, Callback<? super AgentOkDeviceResult> callback) {
        putTask(new PulsarVerifyTask(getDevice().getId(), nextTransactionId(), getTerminalSettings(terminal)),
                callback);
    }

    /**
     * Terminal operations pick their settings by the terminal's actual group through the shared
     * mapping.
     */
    private PulsarTerminalSettings getTerminalSettings(Terminal terminal) {
        return PulsarMapping.getInstance().getSettings(terminal.getActualGroup());
    }

    /**
     * Calls update on the owning device before the counter moves; the current value is returned
     * and the field then advances by one, so a counter at 0 hands out 0, then 1.
     */
    private int nextTransactionId() {
        update();
        return transactionId++;
    }

    /**
     * On success the wrapper stores the result's operation data in the cheque, notifies the
     * caller, then prints; on failure it only tells the caller. A null caller callback is allowed
     * in both cases.
     */
    private Callback<PulsarOperationResult> createChequeCallback(final Terminal terminal,
                                                                 final PulsarCheque cheque,
                                                                 final Callback<? super PulsarOperationResult> callback) {
        return new Callback<PulsarOperationResult>() {
            @Override
            public void completed(PulsarOperationResult result) {
                cheque.completed(result.getOperationData());
                if (callback != null) {
                    callback.completed(result);
                }

                print();
            }

            @Override
            public void failed(AgentErrorResult result) {
                if (callback != null) {
                    callback.failed(result);
                }
            }

            private void print() {
                cheque.print(PrintProcessor.getTerminalReportPrinter(terminal));
            }
        };
    }

    /**
     * Routes every task to the agent that owns this driver's device through the shared AgentQueue.
     */
    private <T extends AgentOkDeviceResult> void putTask(PulsarTask<T> task, Callback<? super T> callback) {
        AgentQueue.getInstance().putTask(getDevice().getAgentId(), task, callback);
    }
}
