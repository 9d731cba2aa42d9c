/*
 * A cheque printer driver for agent model "IcsDriver" that can print, returns true for
 * zeroCashOnClose and reports a default paper width of 30, the same as IksSpsDriver. Every
 * REPLACE_TAGS_PATTERN match is removed from documents before the parent prints them.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class IcsDriver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "IcsDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.IcsDriver);
    }

    @Override
    public String getDriverName() {
        return "IcsDriver";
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

    /**
     * A matcher on the inherited pattern replaces each match with an empty string. The callback,
     * agent id and device id pass through unchanged.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
