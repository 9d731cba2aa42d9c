/*
 * Persisted cash drawer attached to an agent. It hands open and status requests to its
 * CashDrawerDeviceDriver, passing itself so the driver can queue a task for this device's agent.
 * Results come back asynchronously through the supplied callbacks, not as return values.
 */
package resto.front.cashdrawer;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CashDrawerDevice extends AgentDevice<CashDrawerDeviceDriver> implements ICashDrawerCommonTask {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashDrawerDevice() {
    }

    public CashDrawerDevice(Guid agentId, Guid deviceId, CashDrawerDeviceDriver driver,
        String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        // The public constructor persists the new device immediately, so building one also saves
        // it.
        save();
    }

    public void openDrawer(Callback<? super OpenDrawerResult> callback) {
        getDriver().openDrawer(callback, this);
    }

    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback) {
        getDriver().getStatus(callback, this);
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        LOG.info("Test opening of cash drawer");
        // The device test is just an open request. The AgentOkResult callback is accepted because
        // OpenDrawerResult is one of its subtypes.
        openDrawer(callback);
    }

    @Override
    public String getDeviceName() {
        return "CashDrawerDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
