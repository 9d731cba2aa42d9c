/*
 * Base for card-processing drivers. It keeps a back-reference to the owning CardProcessingDevice,
 * which the device sets in afterCreated, and gives defaults that subclasses override: detach does
 * nothing and the device test fails.
 */
package resto.front.card_processing;

import resto.db.DataClass;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

@DataClass
public abstract class CardProcessingDriver implements AgentDriver {
	private CardProcessingDevice device;

	public void setDevice(CardProcessingDevice device) {
		this.device = device;
	}

	public CardProcessingDevice getDevice() {
		return device;
	}

	public void detach() {
	}

	/**
	 * Возвращает, требуется ли драйверу устройство. Для большинства будет true.
	 * Фейковым драйверам не нужно устройство, поэтому будет false.
	 */
	public boolean isAgentDriver() {
		return true;
	}


	public void executeDeviceTest(Callback<AgentOkResult> callback) {
		// Reports failure at once with a localized "test not supported" message; the callback must
		// not be null here.
		callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerErrors.TestIsNotSupportedForThisPaymentSystem)));
	}
}
