/*
 * Agent task that uploads a list of PLU items to a scale, with flags for resetting the buffer and
 * for starting the upload. The list starts empty and both flags start false.
 */
package resto.front.scale;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class SendPluTask extends ScaleRegisterTask<AgentOkDeviceResult> {
    private List<SendPluItem> items = Lists.newArrayList();
    private boolean resetBuffer;
    private boolean startUpload;

    protected SendPluTask() {
    }

    public SendPluTask(Guid deviceId) {
        super(deviceId);
    }
}
