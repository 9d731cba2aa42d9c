/*
 * A cheque-printer driver with a 42-character default width that permits printing and zeroing cash
 * on close. Before the base print, it removes only bold and the f0 to f2 font tags.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class BrioFisFm32Driver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "BrioFisFm32Driver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.BrioFisFm32Driver);
    }

    @Override
    public String getDriverName() {
        return "BrioFisFm32Driver";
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
        // For example, "<b>Total</b><f1>5" becomes "Total5", while other tags are left untouched.
        text = text.replaceAll("</?b>", "").replaceAll("<f0>", "").replaceAll("<f1>", "").replaceAll("<f2>", ""); // убираем теги форматирования
        super.print(text, callback, agentId, deviceId);
    }
}
