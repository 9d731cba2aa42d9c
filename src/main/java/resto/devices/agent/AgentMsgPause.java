package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сообщение на паузу сканирования.
 */
@DataClass
public class AgentMsgPause extends AgentMessage<AgentOkResult> {
    /**
     * Внутренний конструктор.
     */
    protected AgentMsgPause() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    public AgentMsgPause(Guid deviceId) {
        // Only the device id is stored; the superclass gives the message a new id.
        super(deviceId);
    }
}
