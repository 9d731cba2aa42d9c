/*
 * Successful weighing result from a scale agent, carrying the measured weight as a BigDecimal; the
 * weight stays null until it is set.
 */
package resto.front.scale;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class ScaleWeightResult extends AgentOkDeviceResult {
    private BigDecimal weight;

    protected ScaleWeightResult(){
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
