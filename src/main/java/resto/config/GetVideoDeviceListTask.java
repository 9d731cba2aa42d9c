/*
 * Agent task for a video device list, bound to the agent service's video identifier.
 */
package resto.config;

import resto.db.DataClass;
import resto.devices.agent.AgentTask;
import resto.devices.agent.VideoDeviceList;

@DataClass
public class GetVideoDeviceListTask extends AgentTask<VideoDeviceList>
{
    public GetVideoDeviceListTask()
    {
        // The video identifier is fixed here for every instance; callers cannot choose it.
        super(AgentService.VIDEO_ID);
    }
}
