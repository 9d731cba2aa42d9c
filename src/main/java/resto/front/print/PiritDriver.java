/*
 * Describes a Pirit cheque printer for the agent: fixed model and driver names, a localized
 * display name, printing and zero-cash-on-close turned on, and a default paper width of 30
 * columns. Before printing it removes every REPLACE_TAGS_PATTERN match from the text.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PiritDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "PiritDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PiritDriver);
    }

    @Override
    public String getDriverName() {
        return "PiritDriver";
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
        return 30;
    }

    @Override
    public void print(String data, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // This runs before super.print, so the inherited print path gets text with those matches
        // already removed.
        data = REPLACE_TAGS_PATTERN.matcher(data).replaceAll("");
        super.print(data, callback, agentId, deviceId);

    }
}
