/*
 * Successful agent result that carries the list of the agent's devices, starting as an empty list.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Информация об агенте.
 */
@DataClass
public class AgentInfo extends AgentOkResult {
    /**
     * Список устройств.
     */
    @NotNull
    private List<AgentDeviceInfo> agentDevices = new ArrayList<>();

    /**
     * Конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentInfo() {
    }

    /**
     * Возвращает список устройств.
     *
     * @return Список устройств.
     */
    public List<AgentDeviceInfo> getAgentDevices() {
        // Returns the field's own list, so callers change this result's devices by adding to it.
        return agentDevices;
    }
}
