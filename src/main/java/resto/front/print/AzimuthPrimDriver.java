/*
 * A cheque-printer driver with a 42-character default width that permits printing and strips all
 * REPLACE_TAGS_PATTERN matches before the base print. It keeps the base answers of false for
 * zeroing cash on close and for barcodes.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class AzimuthPrimDriver extends ChequePrinterDriver {
    @Override
    public String getAgentModel() {
        return "AzimuthPrimDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.AzimuthPrimDriver);
    }

    @Override
    public String getDriverName() {
        return "AzimuthPrimDriver";
    }

    @Override
    public int getDefaultPaperWidth() {
        return 42;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // удаляем все теги из текста
        text = REPLACE_TAGS_PATTERN.matcher(text).replaceAll("");
        super.print(text, callback, agentId, deviceId);
    }
}
