/*
 * A cheque printer driver for agent model "MercuryDriver" with a default paper width of 40 that
 * can print, leaving zeroCashOnClose to the parent. MstarTKDriver extends it and inherits the
 * model, the width and the print behaviour.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class MercuryDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "MercuryDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.MercuryDriver);
    }

    @Override
    public String getDriverName() {
        return "MercuryDriver";
    }

    @Override
    public boolean zeroCashOnClose() {
        return super.zeroCashOnClose();
    }

    @Override
    public int getDefaultPaperWidth() {
        return 40;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    /**
     * Removes every REPLACE_TAGS_PATTERN match before calling super.print. Subclasses such as
     * MstarTKDriver get the same filtering.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }
}
