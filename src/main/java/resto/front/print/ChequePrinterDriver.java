/*
 * An abstract base for cheque and fiscal printer drivers that turns requests such as X reports,
 * text printing and cash-drawer checks into agent tasks. It sends each task through putTask to the
 * agent queue under the device's agent id. On success the caller's callback runs first, then
 * processCashRegisterResult runs for CashRegisterResult results, while failures reach only the
 * caller's callback. Subclasses supply the names, the paper width and canPrint, and may override
 * putTask, print or the capability flags.
 */
package resto.front.print;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.devices.CashRegister;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.AgentTask;
import resto.devices.agent.Callback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.cashdrawer.CheckCashDrawerTask;
import resto.front.print.cheque.CashRegisterResult;
import resto.front.print.cheque.PrintTextTask;
import resto.front.print.cheque.XReportTask;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;

@DataClass
@ObsoleteFields({"code", "paperWidth"})
public abstract class ChequePrinterDriver extends PrinterDriver {
    protected ChequePrinterDriver() {
    }

    // The callback may be null, because both branches of the wrapper check it, but the device must
    // not be null because its agent id is read at once.
    protected <T extends AgentOkResult> void putTask(final CashRegister device, AgentTask<T> task, final Callback<? super T> callback) {
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<T>() {
            public void completed(T result) {
                if (callback != null) {
                    callback.completed(result);
                }
                // This hook runs after the caller's callback, so anything it changes is not yet
                // visible when that callback fires; results of other types skip it.
                if (result instanceof CashRegisterResult) {
                    CashRegisterResult cashRegisterResult = (CashRegisterResult) result;
                    ChequePrinterDriver.this.processCashRegisterResult(cashRegisterResult, device);
                }
            }

            public void failed(AgentErrorResult result) {
                if (callback != null) {
                    callback.failed(result);
                }
            }
        });
    }

    // An empty hook that subclasses override to react to a successful cash register result.
    protected void processCashRegisterResult(CashRegisterResult cashRegisterResult, CashRegister device) {
    }

    public void doXReport(Callback<? super CashRegisterResult> callback, CashRegister device) {
        putTask(device, new XReportTask(device.getId()), callback);
    }

    public abstract boolean canPrint();

    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // удаляем текст с вызовом кухни
        text = text.replaceAll(LocalizationUtil.getMessage(RestoServerResources.KitchenCall), "");

        // replaceAll treats the localized kitchen-call message as a regular expression, so any
        // regex metacharacters in it change what is removed. The cash register is then looked up
        // by deviceId before canPrint is checked, and agentId is not used here.
        CashRegister cashRegister = RestoServiceLocator.get(EntityManager.class).get(CashRegister.class, deviceId);
        // When printing is unsupported, the callback is failed directly, so here it must not be
        // null, unlike in putTask. The message fills the friendly model name into a localized
        // template.
        if (!canPrint()) {
            callback.failed(new AgentErrorResult(String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.PrintOperationIsNotSupportedByDevice),
                    getFriendlyModel())));
        } else
            putTask(cashRegister, new PrintTextTask(deviceId, text), callback);
    }

    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister device) {
        putTask(device, new CheckCashDrawerTask(device.getId()), callback);
    }

    // All three font widths are -1 for cheque drivers unless a subclass overrides them, whereas
    // port-writer drivers such as BP21 report 0.
    @Override
    public int getFont0Width() {
        return -1;
    }

    @Override
    public int getFont1Width() {
        return -1;
    }

    @Override
    public int getFont2Width() {
        return -1;
    }

    public boolean zeroCashOnClose() {
        return false;
    }

    // Builds a result whose cash sum is copied from the device's book cash, without contacting the
    // agent.
    protected CashRegisterResult createSuccessResult(CashRegister device) {
        CashRegisterResult result = new CashRegisterResult();
        result.setCashSum(device.getBookCash());
        return result;
    }

    public boolean isChangeSupported() {
        return true;
    }

    /**
     * Максимальная ширина строки на бумаге
     *
     * @return ширина
     */
    public abstract int getDefaultPaperWidth();

    @Override
    public boolean canPrintBarCode() {
        return false;
    }

    @Override
    public boolean canPrintLogo() {
        return false;
    }
}
