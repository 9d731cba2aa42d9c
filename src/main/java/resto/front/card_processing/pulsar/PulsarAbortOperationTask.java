package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

/**
 * Задание на прерывание операции 'Пульсар'
 *
 */
@DataClass
public class PulsarAbortOperationTask extends PulsarTask<AgentOkDeviceResult> {

    /**
     * The data of the operation that is being interrupted. It is passed unchanged to the agent
     * task.
     */
    private PulsarOperationData operationData;

    /**
     * Конструктор для онейроса.
     */
    protected PulsarAbortOperationTask() {
    }

    /**
     * Создает задание на отмену проведения платежа или операции
     *
     * @param deviceId       идентификатор устройства
     * @param operationData  данные прерываемой операции
     */
    public PulsarAbortOperationTask(Guid deviceId, PulsarOperationData operationData){
        // The task is sent to the agent of this device.
        super(deviceId);
        this.operationData = operationData;
    }

    /**
     * Возвращает данные о прерываемой операции
     *
     * @return данные о прерываемой операции
     */
    public PulsarOperationData getOperationData() {
        return operationData;
    }
}
