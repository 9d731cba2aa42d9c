package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Ошибка работы устройства.
 */
@DataClass
public class AgentErrorDeviceResult extends AgentErrorResult {
    /**
     * Id устройства.
     */
    private Guid deviceId;

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentErrorDeviceResult() {
    }

    /**
     * Возвращает Id устройства.
     *
     * @return Id устройства.
     */
    public Guid getDeviceId() {
        // May be null when the object was built by the no-argument constructor and the id was
        // never set.
        return deviceId;
    }

    /**
     * Задает Id устройства.
     *
     * @param deviceId Id устройства.
     */
    public void setDeviceId(Guid deviceId) {
        this.deviceId = deviceId;
    }
}
