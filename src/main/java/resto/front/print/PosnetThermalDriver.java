/*
 * Describes a Posnet thermal cheque printer. It matches PosnetDriver in names, flags and tag
 * stripping, but its default paper width is 44 columns instead of 42.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PosnetThermalDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "PosnetThermalDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PosnetThermalDriver);
    }

    @Override
    public String getDriverName() {
        return "PosnetThermalDriver";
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

    @Override
    public void print(String data, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // The pattern matches both "<b>" and "</b>", so "<b>Sum</b> 10" prints as "Sum 10".
        data = data.replaceAll("</?b>", "");
        // Only the opening font tags are removed here. Any closing font tag passes through to
        // super.print unchanged.
        data = data.replaceAll("<f0>", "");
        data = data.replaceAll("<f1>", "");
        data = data.replaceAll("<f2>", "");
        super.print(data, callback, agentId, deviceId);
    }
}
