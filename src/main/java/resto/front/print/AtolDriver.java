/*
 * A cheque-printer driver with a 30-character default width that permits printing and zeroing cash
 * on close. It removes every REPLACE_TAGS_PATTERN match before passing the text to the base print.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class AtolDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "AtolDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.AtolDriver);
    }

    @Override
    public String getDriverName() {
        return "AtolDriver";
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

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // удаляем все теги из текста
        text = REPLACE_TAGS_PATTERN.matcher(text).replaceAll("");
        // Stripping runs first, so both the kitchen-call removal and the queued PrintTextTask see
        // text with no tags.
        super.print(text, callback, agentId, deviceId);
    }
}
