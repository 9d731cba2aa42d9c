/*
 * A cheque printer driver for agent model "PilotFP410KDriver" that can print and reports a default
 * paper width of 48. zeroCashOnClose is left to the parent.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PilotFP410KDriver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "PilotFP410KDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PilotFP410KDriver);
    }

    @Override
    public String getDriverName() {
        return "PilotFP410KDriver";
    }

    @Override
    public int getDefaultPaperWidth() {
        return 48;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    /**
     * Each REPLACE_TAGS_PATTERN match is replaced with an empty string. The result goes to
     * super.print with the same callback, agent id and device id.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
