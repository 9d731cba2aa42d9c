/*
 * Agent configuration task that returns a PrinterList. It carries an optional filter of printer
 * names and a flag requesting device capabilities.
 */
package resto.config;

import java.util.List;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.devices.agent.PrinterList;

@DataClass
public class GetPrinterListTask extends AgentConfigTask<PrinterList>
{
    /**
     * Defaults to null. The constructor stores the caller's list reference without copying it.
     */
    @DefaultNull
    private List<String> printerNamesFilter;

    /**
     * Defaults to false.
     */
    @DefaultBool(false)
    private boolean isRequestDeviceCapabilities;

    protected GetPrinterListTask()
    {}

    public GetPrinterListTask(List<String> printerNamesFilter, boolean isRequestDeviceCapabilities)
    {
        this.printerNamesFilter = printerNamesFilter;
        this.isRequestDeviceCapabilities = isRequestDeviceCapabilities;
    }
}
