/*
 * Cheque printer driver that can print and has a default paper width of 30. It reports its class
 * simple name as both agent model and driver name.
 */
package resto.front.print;

import java.util.regex.Matcher;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class UnisystemDriver extends ChequePrinterDriver {
    @Override
    public String getAgentModel() {
        return UnisystemDriver.class.getSimpleName();
    }

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.UnisystemDriver); }

    @Override
    public String getDriverName() {
        return UnisystemDriver.class.getSimpleName();
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public int getDefaultPaperWidth() {
        return 30;
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback,
            Guid licenseId, Guid deviceId) {
        Matcher matcher = REPLACE_TAGS_PATTERN.matcher(text);
        text = matcher.replaceAll("");
        super.print(text, callback, licenseId, deviceId);
    }

}
