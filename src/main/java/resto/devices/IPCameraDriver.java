package resto.devices;

import resto.db.DataClass;

@DataClass
public class IPCameraDriver extends CameraDriver {
    /**
     * The only thing this driver adds over CameraDriver is its agent model string.
     */
    @Override
    public String getAgentModel() {
        return "IPCamera";
    }
}
