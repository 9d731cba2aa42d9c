package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Успешное завершение задачи устройства.
 */
@DataClass
public class AgentOkDeviceResult extends AgentOkResult {
    /**
     * Id устройства.
     */
    Guid deviceId;

    /**
     * Вернет Id устройства.
     *
     * @return Id устройства.
     */
    public Guid getDeviceId() {
        // Null when the object was built by the no-argument constructor.
        return deviceId;
    }

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentOkDeviceResult() {
    }

    /**
     * Конструктор.
     *
     * @param deviceId Id устройства.
     */
    public AgentOkDeviceResult(Guid deviceId) {
        // Only the device id is set; the task id and message stay unset and success stays true.
        this.deviceId = deviceId;
    }
}
