/*
 * A cheque-printer driver with a 40-character default width that permits printing and zeroing cash
 * on close. It strips all REPLACE_TAGS_PATTERN matches before the base print and is one of the
 * cheque drivers here that declare barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class AzimuthFnPrimDriver extends ChequePrinterDriver {
    @Override
    public String getAgentModel() {
        return "AzimuthFnPrimDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.AzimuthFnPrimDriver);
    }

    @Override
    public String getDriverName() {
        return "AzimuthFnPrimDriver";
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
        return 40;
    }

    /**
     * Overrides the base class answer of false.
     */
    @Override
    public boolean canPrintBarCode() {
        return true;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // удаляем все теги из текста
        text = REPLACE_TAGS_PATTERN.matcher(text).replaceAll("");
        super.print(text, callback, agentId, deviceId);
    }
}
