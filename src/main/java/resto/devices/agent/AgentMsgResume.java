package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сообщение на возобновление сканирования.
 */
@DataClass
public class AgentMsgResume extends AgentMessage<AgentOkResult> {
    /**
     * Внутренний конструктор.
     */
    protected AgentMsgResume() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    public AgentMsgResume(Guid deviceId) {
        // Only the device id is stored; the superclass gives the message a new id.
        super(deviceId);
    }
}
