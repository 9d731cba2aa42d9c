/*
 * Represents a stored customer display that belongs to an agent and is bound to one terminal, and
 * passes display commands on to its driver. The public constructor stores the device right away
 * through save(), and setTerminal reports each change through update(), so the updatable terminal
 * field stays in step with storage. Each command hands the driver the agent id and this device's
 * own id, and the driver turns them into queued agent tasks.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomerDisplayDevice extends AgentDevice<CustomerDisplayDriver> {
    @Updatable
    private Terminal terminal;

    protected CustomerDisplayDevice() {
    }

    public CustomerDisplayDevice(Guid agentId,
                                 Guid customerDisplayId,
                                 CustomerDisplayDriver driver,
                                 String friendlyName,
                                 Terminal terminal) {
        super(agentId, customerDisplayId, driver, friendlyName);
        this.terminal = terminal;
        // Saving happens here, so a new device is stored as soon as it is built, with its terminal
        // already set.
        save();
    }

    @Override
    public String getDeviceName() {
        return "CustomerDisplay";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
        update();
    }
    
    public void displayIdle(int timeToIdleMillis, Callback<AgentOkResult> callback) {
        getDriver().displayIdle(getAgentId(), getId(), timeToIdleMillis, callback);
    }

    public void displayText(int maxShowTimeMillis, String topLeft, String topRight, String bottomLeft, String bottomRight, Callback<AgentOkResult> callback) {
        getDriver().displayText(getAgentId(), getId(), maxShowTimeMillis, topLeft, topRight, bottomLeft, bottomRight, callback);
    }
}
