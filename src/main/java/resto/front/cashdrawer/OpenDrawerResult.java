/*
 * Reply to an open request, holding one boolean outcome that stays false until setResult is
 * called.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class OpenDrawerResult extends AgentOkDeviceResult {

    private boolean result;

    protected OpenDrawerResult() {
        super();
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(final boolean result) {
        this.result = result;
    }
}
