/*
 * A cheque-printer driver that refuses every agent task, because its putTask override throws: the
 * inherited doXReport and getCashDrawerStatus therefore raise an error instead of queuing work.
 * The base print never reaches putTask because canPrint is false, so it fails the callback
 * instead. The driver also holds an updatable printer device and three emulation flags that
 * default to false.
 */
package resto.front.print;

import resto.DisplayableException;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Updatable;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;
import resto.devices.agent.Callback;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;

@DataClass
public class CashServerDriver extends ChequePrinterDriver {
    @Updatable
    private IPrinterDevice printerDevice;

    @Updatable
    @DefaultBool(false)
    private boolean emulateDayShift;
    @Updatable
    @DefaultBool(false)
    private boolean emulateFiscalReports;
    @Updatable
    @DefaultBool(false)
    private boolean emulateFiscalCheques;

    public IPrinterDevice getPrinterDevice() {
        return this.printerDevice;
    }

    public boolean isDayShiftEmulated() {
        return this.emulateDayShift;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.CashServerDriver);
    }

    @Override
    public String getAgentModel() {
        return "CashServerDriver";
    }

    @Override
    public String getDriverName() {
        return "CashServerDriver";
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    @Override
    public int getDefaultPaperWidth() {
        return 48;
    }

    @Override
    protected <T extends AgentOkResult> void putTask(CashRegister device, AgentTask<T> task, Callback<? super T> callback) {
        // The exception is thrown synchronously to the caller, so the callback passed in is never
        // invoked.
        throw DisplayableException.error(RestoServerErrors.ThisDeviceDoesNotSupportFiscalPrinter);
    }
}
