package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сообщение на окончание сканирования.
 */
@DataClass
public class AgentMsgStop extends AgentMessage<AgentOkResult> {
    /**
     * Внутренний конструктор.
     */
    protected AgentMsgStop() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    public AgentMsgStop(Guid deviceId) {
        // Only the device id is stored; the superclass gives the message a new id.
        super(deviceId);
    }
}
