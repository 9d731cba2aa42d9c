/*
 * A cheque printer driver for agent model "DatecsDriver" that reports it can print and has a
 * default paper width of 35. Its print override removes every REPLACE_TAGS_PATTERN match before
 * handing the document to the parent.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class DatecsDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "DatecsDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.DatecsDriver);
    }

    @Override
    public String getDriverName() {
        return "DatecsDriver";
    }

    @Override
    public int getDefaultPaperWidth() {
        return 35;
    }

    @Override
    public boolean canPrint() {
        return true;
    }
    /**
     * Each match of the inherited REPLACE_TAGS_PATTERN is replaced with an empty string first, so
     * only the filtered document reaches super.print.
     */
    @Override
    public void print(String xmlDocument, Callback<AgentOkResult> callback, Guid agentId, Guid cashRegister) {
        xmlDocument = REPLACE_TAGS_PATTERN.matcher(xmlDocument).replaceAll("");
        super.print(xmlDocument, callback, agentId, cashRegister);
    }

}
