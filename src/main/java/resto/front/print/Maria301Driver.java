/*
 * A cheque printer driver for agent model "Maria301Driver" that can print and reports a default
 * paper width of 43. zeroCashOnClose is not overridden here, so the parent decides it.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class Maria301Driver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "Maria301Driver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.Maria301Driver);
    }

    @Override
    public String getDriverName() {
        return "Maria301Driver";
    }

    @Override
    public int getDefaultPaperWidth() {
        return 43;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    /**
     * Each REPLACE_TAGS_PATTERN match is deleted from the XML, and the result is passed on to
     * super.print with the same callback and ids.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
