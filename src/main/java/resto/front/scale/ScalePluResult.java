/*
 * Agent result for PLU operations. It carries a settable integer result code and a list of PLU
 * items that starts empty.
 */
package resto.front.scale;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class ScalePluResult extends AgentOkDeviceResult {
    private final List<SendPluItem> pluItems = Lists.newArrayList();

    private int resultCode;

    protected ScalePluResult(){
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
