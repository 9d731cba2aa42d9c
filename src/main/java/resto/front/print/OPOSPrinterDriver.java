/*
 * A printer driver whose font widths and code page are instance fields, not static constants.
 * printText wraps the text, the device id and the code page in a PortWriterDriverTask and queues
 * it, with the callback, on the shared AgentQueue for the given agent. It reports barcode support
 * but no logo support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class OPOSPrinterDriver extends PrinterDriver {


    @DefaultNumber(19)
    private int oposFont0Width = 19;

    @DefaultNumber(24)
    private int oposFont1Width = 24;

    @DefaultNumber(48)
    private int oposFont2Width = 48;

    /**
     * Unlike the widths, this field has no initializer. Whatever value it holds is passed into
     * each PortWriterDriverTask that printText builds.
     */
    @DefaultString("cp866")
    private String codePage;

    @DefaultNumber(0)
    private int pulsePort;

    protected void printText(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) throws Exception {
        AgentQueue.getInstance().putTask(
                agentId,
                new PortWriterDriverTask(text, true, deviceId, codePage),
                callback
        );
    }

    @Override
    public String getAgentModel() {
        return "OPOSPrinterDriver";
    }

    @Override
    public int getFont0Width() {
        return oposFont0Width;
    }

    @Override
    public int getFont1Width() {
        return oposFont1Width;
    }

    @Override
    public int getFont2Width() {
        return oposFont2Width;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.OPOSPrinterDriver);
    }

    @Override
    public String getDriverName() {
        return "OPOSPrinterDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }

    @Override
    public boolean canPrintLogo() {
        return false;
    }
}
