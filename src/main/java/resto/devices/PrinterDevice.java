package resto.devices;

import resto.caller.Arg;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.config.TerminalsSettings;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.CafeSetup;
import resto.front.print.ChequePrinterStub;
import resto.front.print.DeviceTestKind;
import resto.front.print.ExecuteDeviceTestTask;
import resto.front.print.PrintUtil;
import resto.front.print.PrinterDriver;
import resto.front.print.cheque.PrintTextTask;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PrinterDevice extends AgentDevice<PrinterDriver> implements IPrinterDevice {

    /**
     * The device is persisted right away with save().
     */
    public PrinterDevice(@Arg("agentId") Guid agentId,
                         @Arg("deviceId") Guid deviceId,
                         @Arg("driver") PrinterDriver driver,
                         @Arg(value = "friendlyName", req = false) String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        save();
    }

    /**
     * The reassigned, width-adjusted text is what reaches the agent, not the caller's original.
     */
    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        // Подгоняем текст под ширину строки шрифта 2 принтера
        text = PrintUtil.adjustTextWidth(text, getFont2Width());
        PrintTextTask task = new PrintTextTask(getId(), text);
        AgentQueue.getInstance().putTask(getAgentId(), task, callback);
    }


    @Override
    public void executeDeviceTest(final Callback<AgentOkResult> callback,
            DeviceTestKind testKind) {
        // The test goes through the same agent queue as printing, and the callback receives the
        // agent's result.
        AgentQueue.getInstance().putTask(getAgentId(),
                new ExecuteDeviceTestTask(getId(), testKind), callback);

    }

    @Override
    public int getFont0Width() {
        return getDriver().getFont0Width();
    }

    @Override
    public int getFont1Width() {
        return getDriver().getFont1Width();
    }

    @Override
    public int getFont2Width() {
        return getDriver().getFont2Width();
    }

    protected PrinterDevice() {}

    @Override
    public String getDeviceName() {
        return "PrinterDevice";
    }

    /**
     * References to this printer are cleared first, and only then is it marked deleted.
     */
    @Override
    public void detachAndMarkDeleted() {
        processPrinterDeleted(this);
        markDeleted();
    }

    /**
     * Unbinds a printer everywhere it can be assigned: terminal bindings, group default printers,
     * four section printers and the cheque printer of ChequePrinterStub registers. Matches use
     * equals on the printer. Null does nothing. It is static and takes IPrinterDevice so any
     * printer can be unbound.
     */
    public static void processPrinterDeleted(final IPrinterDevice printerDevice) {
        if (printerDevice == null) return;

        final CafeSetup cafe = CafeSetup.getCafe();
        // updating() and update() bracket the change to the cafe's terminal settings.
        cafe.updating();

        //отвязать принтер от терминалов
        final TerminalsSettings ts = cafe.getTerminalsSettings();
        ts.removeBindingsForPrinter(printerDevice);
        cafe.update();

        //Проверить назначенность для всех групп
        for (final Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (printerDevice.equals(group.getDefaultPrinter())) {
                group.setDefaultPrinter(null);
            }
        }

        //Проверить назначенность для всех залов
        for (final RestaurantSection restaurantSection : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            if (printerDevice.equals(restaurantSection.getDishPrinter())) {
                restaurantSection.setDishPrinter(null);
            }

            if (printerDevice.equals(restaurantSection.getBillPrinter())) {
                restaurantSection.setBillPrinter(null);
            }

            if (printerDevice.equals(restaurantSection.getReservePrinter())) {
                restaurantSection.setReservePrinter(null);
            }

            if (printerDevice.equals(restaurantSection.getSecondDishPrinter())) {
                restaurantSection.setSecondDishPrinter(null);
            }
        }

        // если принтер был задан как принтер для печати кассовых чеков, то сбрасываем его
        for (final CashRegister reg : RestoServiceLocator.get(EntityManager.class).getAll(CashRegister.class)) {
            // The stub lives inside the register's driver, so the register itself is updated after
            // the stub changes.
            if (reg.getDriver() instanceof ChequePrinterStub) {
                final ChequePrinterStub stub = (ChequePrinterStub) reg.getDriver();
                if (printerDevice.equals(stub.getPrinterDevice())) {
                    stub.setPrinterDevice(null);
                    reg.update();
                }
            }
        }
    }

    @Override
    public boolean isAgentDevice() {
        // Agent status comes from the driver, not from this class.
        return getDriver().isAgentDriver();
    }

}
