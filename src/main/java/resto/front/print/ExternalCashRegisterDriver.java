/*
 * A cheque printer driver for agent model "ExternalCashRegisterDriver" that can print, returns
 * true for zeroCashOnClose and reports a default paper width of 44. Its print override removes
 * every REPLACE_TAGS_PATTERN match before calling the parent.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class ExternalCashRegisterDriver extends ChequePrinterDriver {


    @Override
    public String getAgentModel() {
        return "ExternalCashRegisterDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ExternalCashRegisterDriver);
    }

    @Override
    public String getDriverName() {
        return "ExternalCashRegisterDriver";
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
        return 44;
    }

    /**
     * The filtered string replaces the parameter. The unchanged callback, agent id and device id
     * are passed to super.print.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, deviceId);
    }

}
