/*
 * Successful device result that carries the guest name HoistDriver.getCardInfo takes from an
 * inquiry reply, tagged with the driver's device id.
 */
package resto.front.card_processing.hoist;

import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

public class HoistClientInoResult extends AgentOkDeviceResult {

    private String clientName;

    public HoistClientInoResult(Guid deviceId, String clientName) {
        super(deviceId);
        this.clientName = clientName;
    }

    public String getClientName() {

        return clientName;
    }
}
