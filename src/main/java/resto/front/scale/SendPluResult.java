/*
 * Agent result for a PLU upload, holding the item outcomes in a list that starts empty.
 */
package resto.front.scale;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class SendPluResult extends AgentOkDeviceResult {
    private final List<SendPluItemResult> results = Lists.newArrayList();
}
