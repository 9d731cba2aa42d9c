/*
 * Describes a Posnet cheque printer: agent and driver names, a localized name, printing and
 * zero-cash-on-close turned on, and a 42-column default width. Before printing it strips bold tags
 * and font tags from the text.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PosnetDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "PosnetDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PosnetDriver);
    }

    @Override
    public String getDriverName() {
        return "PosnetDriver";
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public boolean zeroCashOnClose() {
        return true;
    }

    @Override
    public int getDefaultPaperWidth() {
        return 42;
    }

    @Override
    public void print(String data, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // The optional slash removes both tags, so "<b>Total</b>" becomes "Total".
        data = data.replaceAll("</?b>", "");
        // Only the opening tags <f0>, <f1> and <f2> are removed. A closing form such as "</f1>" is
        // left in the text.
        data = data.replaceAll("<f0>", "");
        data = data.replaceAll("<f1>", "");
        data = data.replaceAll("<f2>", "");
        super.print(data, callback, agentId, deviceId);
    }
}
