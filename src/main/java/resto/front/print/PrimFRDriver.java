/*
 * Describes a Prim FR cheque printer: names, a localized display name, a 42-column default width
 * and printing turned on. Before printing it removes REPLACE_TAGS_PATTERN matches from the text.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PrimFRDriver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "PrimFRDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PrimFRDriver);
    }

    @Override
    public String getDriverName() {
        return "PrimFRDriver";
    }

    /**
     * zeroCashOnClose is not overridden here, unlike the Pirit and Posnet drivers, so this class
     * keeps the inherited behaviour.
     */
    @Override
    public int getDefaultPaperWidth() {
        return 42;
    }

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public void print(String data, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        data = REPLACE_TAGS_PATTERN.matcher(data).replaceAll("");
        super.print(data, callback, agentId, deviceId);
    }
}
