/*
 * Pairs a video device's display name with its device path. The protected no-arg constructor
 * leaves both null, and there are no setters.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class VideoDeviceInfo {

    private String friendlyName;
    private String devicePath;

    protected VideoDeviceInfo() {}

    public VideoDeviceInfo(String friendlyName, String devicePath) {
        this.friendlyName = friendlyName;
        this.devicePath = devicePath;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDevicePath() {
        return devicePath;
    }
}
