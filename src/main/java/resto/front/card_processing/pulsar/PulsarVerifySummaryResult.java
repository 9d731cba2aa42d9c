/*
 * An agent OK result that also carries an integer status and one set of Pulsar totals; there are
 * no setters, so the protected constructor leaves status at 0 and parameters null.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PulsarVerifySummaryResult extends AgentOkDeviceResult {

    private int status;
    private PulsarVerifyParameters parameters;

    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVerifySummaryResult() {
    }

    public int getStatus() {
        return status;
    }

    public PulsarVerifyParameters getParameters() {
        return parameters;
    }
}
