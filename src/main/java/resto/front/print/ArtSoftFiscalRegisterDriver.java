/*
 * A cheque-printer driver with a 43-character default width that permits printing. Before the base
 * print runs, it removes every match of the inherited REPLACE_TAGS_PATTERN from the text, and
 * CheckboxDriver inherits this stripping unchanged.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class ArtSoftFiscalRegisterDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "ArtSoftFiscalRegisterDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ArtSoftFiscalRegisterDriver);
    }

    @Override
    public String getDriverName() {
        return "ArtSoftFiscalRegisterDriver";
    }

    @Override
    public int getDefaultPaperWidth() {
        return 43;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // уносим теги из текста
        String textWithoutTags = REPLACE_TAGS_PATTERN.matcher(text).replaceAll("");
        // The base print then drops the kitchen-call text and queues a PrintTextTask for the cash
        // register loaded by deviceId.
        super.print(textWithoutTags, callback, agentId, deviceId);
    }
}
