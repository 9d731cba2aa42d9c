package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сообщение для устройства.
 */
@DataClass
public class AgentDeviceMessage extends AgentPostResult {
    /**
     * Id устройства.
     */
    private Guid deviceId;

    /**
     * Внутренний конструктор.
     */
    protected AgentDeviceMessage() {
    }

    /**
     * Вернет объект в ответ на полученный запрос с агента.
     *
     * @param visitor Объект для отправки ответа.
     * @return Обеъкт сериализации.
     */
    @Override
    public ServerResponse process(AgentRequestVisitor visitor) {
        // Returns null instead of dispatching to the visitor, so nothing is sent back to the agent
        // for this type.
        return null;
    }
}
