/*
 * Wraps a card-processing driver as a persisted agent device, and the device and its driver refer
 * to each other. The public constructor links the driver through afterCreated and then saves.
 * Deletion detaches the driver before marking the device deleted, and the agent flag and device
 * tests are delegated to the driver.
 */
package resto.front.card_processing;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.print.DeviceTestKind;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CardProcessingDevice extends AgentDevice<CardProcessingDriver> {

	protected CardProcessingDevice() {
	}

	public CardProcessingDevice(Guid agentId, Guid deviceId, CardProcessingDriver driver, String friendlyName) {
		super(agentId, deviceId, driver, friendlyName);
		// Runs before save(), so the driver already points back to this device when the device is
		// saved.
		afterCreated();
		save();
	}

	@Override
	public String getDeviceName() {
		return "CardProcessing";
	}

	@Override
	public void detachAndMarkDeleted() {
		getDriver().detach();
		markDeleted(); // помечаем на удаление
	}

	@Override
	public void afterCreated() {
		getDriver().setDevice(this);
	}

	@Override
	public boolean isAgentDevice() {
		return getDriver().isAgentDriver();
	}

	@Override
	public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind deviceTestKind) {
		// deviceTestKind is ignored: every kind of test goes to the driver's single test method.
		getDriver().executeDeviceTest(callback);
	}
}
