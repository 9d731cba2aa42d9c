/*
 * Describes a Pirit FN cheque printer: fixed model and driver names, a localized display name,
 * printing and zero-cash-on-close turned on, and a 44-column default paper width. Print removes
 * REPLACE_TAGS_PATTERN matches and then defers to the inherited print.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PiritFnDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "PiritFnDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PiritFnDriver);
    }

    @Override
    public String getDriverName() {
        return "PiritFnDriver";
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
        // 44 columns here against 30 in PiritDriver; apart from names, this width is the only
        // difference between the two classes.
        return 44;
    }

    @Override
    public void print(String data, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        data = REPLACE_TAGS_PATTERN.matcher(data).replaceAll("");
        super.print(data, callback, agentId, deviceId);

    }
}
