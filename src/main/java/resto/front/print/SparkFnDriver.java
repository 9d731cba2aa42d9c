/*
 * Cheque printer driver that can print, zeroes cash on close and has a default paper width of 35.
 * It shares the SparkDriver friendly-model resource but reports its own class name.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SparkFnDriver extends ChequePrinterDriver {
    @Override
    public String getAgentModel() {
        return SparkFnDriver.class.getSimpleName();
    }

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SparkDriver); }

    @Override
    public String getDriverName() {
        return SparkFnDriver.class.getSimpleName();
    }

    @Override
    public boolean zeroCashOnClose() {
        return true;
    }


    @Override
    public int getDefaultPaperWidth() {
        return 35;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback, Guid licenseId, Guid deviceId) {
        text = REPLACE_TAGS_PATTERN.matcher(text).replaceAll("");
        super.print(text, callback, licenseId, deviceId);
    }
}
