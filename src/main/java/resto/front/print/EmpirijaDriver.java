/*
 * A cheque printer driver for agent model "EmpirijaDriver" that can print, returns true for
 * zeroCashOnClose and reports a default paper width of 50. Documents pass through the inherited
 * REPLACE_TAGS_PATTERN filter before the parent prints them.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class EmpirijaDriver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "EmpirijaDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.EmpirijaDriver);
    }

    @Override
    public String getDriverName() {
        return "EmpirijaDriver";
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
        return 50;
    }

    /**
     * Every match of REPLACE_TAGS_PATTERN is removed from the XML. The result goes to super.print
     * with the same callback, agent id and device id.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
