/*
 * A cheque printer driver that never talks to an agent: putTask answers each task at once with a
 * success result instead of queueing it. It holds an optional printer device, used here only to
 * derive the default paper width, plus updatable emulation flags that default to false. Asking for
 * the agent model or driver name throws, and canPrint reports false, so callers cannot use this
 * stub to produce printed output.
 */
package resto.front.print;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Updatable;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.PrinterDevice;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;
import resto.devices.agent.Callback;
import resto.front.print.cheque.CashRegisterResult;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ChequePrinterStub extends ChequePrinterDriver {

    private static final RestoLogger LOG = RestoLogger.getLogger();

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

    @Updatable
    @DefaultBool(false)
    private boolean isVirtual;

    protected ChequePrinterStub() {
    }

    public ChequePrinterStub(@Arg("printerDevice")@Nullable PrinterDevice printerDevice) {
        this.printerDevice = printerDevice;
    }

    /**
     * No task is sent anywhere. When a callback is given, it is completed on the calling thread
     * with createSuccessResult(device), cast unchecked to T. With a null callback the call does
     * nothing.
     */
    @Override
    protected <T extends AgentOkResult> void putTask(CashRegister device, AgentTask<T> task, Callback<? super T> callback) {
        if (callback != null){
            final CashRegisterResult registerResult = createSuccessResult(device);
            callback.completed((T) registerResult);
        }
    }

    /**
     * Reads the updatable emulateDayShift flag, which defaults to false.
     */
    public boolean isDayShiftEmulated() {
        return emulateDayShift;
    }


    /**
     * Throws instead of returning a model, so any code path that asks this stub for its agent
     * model fails with RestoException.
     */
    @Override
    public String getAgentModel() {
        throw RestoException.format("Cheque printer stub cannot be created on service.");
    }


    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ChequePrinterStub);
    }

    @Override
    public String getDriverName() {
        throw RestoException.format("Cheque printer stub cannot be created on service.");
    }

    public IPrinterDevice getPrinterDevice() {
        return printerDevice;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    /**
     * Follows the attached device's font 2 width, e.g. a device reporting 48 gives 48. Falls back
     * to 42 when no device is set.
     */
    @Override
    public int getDefaultPaperWidth() {
        return (printerDevice != null) ? printerDevice.getFont2Width() : 42;
    }

    public void setPrinterDevice(IPrinterDevice printerDevice) {
        this.printerDevice = printerDevice;
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
}
