/*
 * An agent success result that carries the list of video devices. The list starts null until
 * setVideoDevices runs, and it is stored and returned as the same reference.
 */
package resto.devices.agent;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class VideoDeviceList extends AgentOkResult {

    @NotNull
    private List<VideoDeviceInfo> videoDevices;

    public List<VideoDeviceInfo> getVideoDevices() {
        return videoDevices;
    }

    public void setVideoDevices(List<VideoDeviceInfo> videoDevices) {
        this.videoDevices = videoDevices;
    }
}
