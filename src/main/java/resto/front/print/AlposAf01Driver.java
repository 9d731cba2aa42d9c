/*
 * A cheque-printer driver with fixed agent and driver names and a 42-character default width that
 * permits printing and zeroing cash on close. Before the base print removes the kitchen-call text
 * and queues the print task, it strips bold and font tags.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class AlposAf01Driver extends ChequePrinterDriver {

    /**
     * Defaults to true both in the initializer and through DefaultBool, and is only read through
     * its getter here.
     */
    @DefaultBool(true)
    private boolean uploadExternalDataInMainCash = true;

    public boolean getUploadExternalDataInMainCash() {
        return uploadExternalDataInMainCash;
    }

    @Override
    public String getAgentModel() {
        return "AlposAf01Driver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.AlposAf01Driver);
    }

    @Override
    public String getDriverName() {
        return "AlposAf01Driver";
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
        return 42;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // Removes only <b>, </b>, <f0>, <f1> and <f2>, so "<b>Sum</b> <f2>10" becomes "Sum 10"
        // while any other tag stays in the text.
        text = text.replaceAll("</?b>", "").replaceAll("<f0>", "").replaceAll("<f1>", "").replaceAll("<f2>", ""); // убираем теги форматирования
        super.print(text, callback, agentId, deviceId);
    }
}
