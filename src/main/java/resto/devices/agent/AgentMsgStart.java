package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сообщение на старт сканирования.
 */
@DataClass
public class AgentMsgStart extends AgentMessage<AgentOkResult> {
    /**
     * Внутренний конструктор.
     */
    protected AgentMsgStart() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    public AgentMsgStart(Guid deviceId) {
        // Only the device id is stored; the superclass gives the message a new id.
        super(deviceId);
    }
}
