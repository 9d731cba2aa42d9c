/*
 * Agent success result that carries the list of OPOS device names that were found.
 */
package resto.devices.agent;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class OposDeviceList extends AgentOkResult{

    /**
     * The validation constraint does not initialise the list. A fresh instance returns null from
     * the getter until setOposDevices is called.
     */
    @NotNull
    private List<String> oposDevices;

    public List<String> getOposDevices() {
        return oposDevices;
    }

    public void setOposDevices(List<String> oposDevices) {
        this.oposDevices = oposDevices;
    }
}
