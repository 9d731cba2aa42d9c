/*
 * A persisted scale device, tied to a terminal, that hands weighing to its driver. The driver
 * turns each request into an agent task and reports back through the given callback. Creating a
 * device saves it, and changing its terminal updates the stored entity.
 */
package resto.front.scale;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ScaleDevice extends AgentDevice<ScaleDeviceDriver> {
    @Updatable
    private Terminal terminal;

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ScaleDevice() {
    }

    /**
     * The constructor calls save right away, so every device built with it is persisted.
     */
    public ScaleDevice(Guid agentId, Guid deviceId, ScaleDeviceDriver driver, String friendlyName, Terminal terminal) {
        super(agentId, deviceId, driver, friendlyName);
        this.terminal = terminal;
        save();
    }

    public void getWeight(final Callback<? super ScaleWeightResult> callback) {
        getDriver().getWeight(callback, this);
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        LOG.info("Test weighting");
        // The device test is simply a weighing run; its callback accepts AgentOkResult, which is a
        // supertype of ScaleWeightResult.
        getWeight(callback);
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
        update();
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public boolean isAgentDevice() {
        return getDriver().isAgentDriver();
    }

    @Override
    public String getDeviceName() {
        return "ScaleDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        // Deletion only marks the entity as deleted; nothing else is detached.
        markDeleted();
    }
}
