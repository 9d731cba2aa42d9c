/*
 * A deprecated cheque printer driver for agent model "HrsDriver" that can print, returns true for
 * zeroCashOnClose and reports a default paper width of 24. Unlike the drivers that use
 * REPLACE_TAGS_PATTERN, it removes a fixed list of tags with its own regular expressions.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
@Deprecated
public class HrsDriver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "HrsDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.HrsDriver);
    }

    @Override
    public String getDriverName() {
        return "HrsDriver";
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
        return 24;
    }

    /**
     * Removes <b> and </b> and the opening tags <f0>, <f1> and <f2>, e.g. "<b>Sum</b><f1>10"
     * becomes "Sum10", then calls super.print with the same callback and ids.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = xmlDocument.replaceAll("</?b>", "").replaceAll("<f0>", "").replaceAll("<f1>", "").replaceAll("<f2>", "");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
