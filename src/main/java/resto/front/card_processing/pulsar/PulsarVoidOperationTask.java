/*
 * A Pulsar task for one device that carries a transaction number, terminal connection settings and
 * the data of the operation to void, and expects a PulsarOperationResult. The fields have getters
 * but no setters, so any change needs a new task.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;

/** Задача анулирования операции на Пульсаре */
@DataClass
public class PulsarVoidOperationTask extends PulsarTask<PulsarOperationResult> {

    /** Номер транзакции */
    private int transactionId;

    /** Настройки подключения к терминалу */
    private PulsarTerminalSettings terminalSettings;

    /** Данные операции */
    private PulsarOperationData operationData;

    /**
     * Leaves transactionId at 0 and the settings and operation data null.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVoidOperationTask() {
    }

    /**
     * The device id goes to PulsarTask and the other three values are stored as given.
     */
    public PulsarVoidOperationTask(Guid deviceId, int transactionId, PulsarTerminalSettings terminalSettings, PulsarOperationData operationData) {
        super(deviceId);
        this.transactionId = transactionId;
        this.terminalSettings = terminalSettings;
        this.operationData = operationData;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public PulsarTerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public PulsarOperationData getOperationData() {
        return operationData;
    }
}
