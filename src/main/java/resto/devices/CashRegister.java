/*
 * Models a fiscal cash register attached to an agent, holding its print settings, fiscal mappings,
 * linked cash drawers and a running cash balance. Each setter wraps its assignment between
 * updating() and update(), and both full constructors call save() once their fields are set.
 * Printing, X reports and device tests go to the ChequePrinterDriver or the agent task queue, and
 * results come back through callbacks. Printable widths fall back from the driver's font width to
 * the configured character count, then to the driver's default paper width. Deletion detaches the
 * register from groups and printer handling before marking it deleted.
 */
package resto.devices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.devices.agent.InternalCustomerDisplaySettings;
import resto.front.cashdrawer.CashDrawerHolder;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.cashdrawer.ICashDrawerCommonTask;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.DeviceTestKind;
import resto.front.print.ExecuteDeviceTestTask;
import resto.front.print.MercuryDriver;
import resto.front.print.MstarTKDriver;
import resto.front.print.PrintUtil;
import resto.front.print.cheque.CashRegisterResult;
import resto.front.sessionSettings.CashRegisterCloseEncashmentSetup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@ObsoleteFields("account")
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class CashRegister
    extends AgentDevice<ChequePrinterDriver>
    implements IPrinterDevice, ICashDrawerCommonTask
{
    /**
     * Used by print() to log the text it sends, only when debug logging is enabled.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @XmlElement
    @Updatable
    private int number;

    @XmlElement
    @Updatable
    private int charCount;

    @XmlElement
    @DefaultNull
    private String serialNumber;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashRegisterConnectingStatus status = CashRegisterConnectingStatus.DISCONNECTED;

    @Updatable
    @DefaultNull
    @Nullable
    private String externalDeviceDescription;

    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean fullCheque = true;

    @XmlElement
    @Updatable
    @DefaultString("")
    private String ofdProtocolVersion;

    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean printNds;

    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean checkCashDrawer;

    @Updatable
    @DefaultBool(true)
    private boolean printChange = true;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private CashRegisterCloseEncashmentSetup closeEncashmentSetup = CashRegisterCloseEncashmentSetup.FULLANDPAYIN;

    @XmlElement
    private BigDecimal bookCash;

    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean printOrderNumber = true;

    @Updatable
    @DefaultBool(false)
    private boolean useCustomerDisplay;

    @Nullable
    @Updatable
    @DefaultNull
    InternalCustomerDisplaySettings customerDisplaySettings;

    /**
     * Order matters: getCashDrawerStatus only asks the first holder in this list.
     */
    @NotNull
    @Updatable
    private List<CashDrawerHolder> cashDrawers = new ArrayList<>();

    @NotNull
    @Updatable
    private List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings = new ArrayList<>();

    @NotNull
    @Updatable
    private List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo = new ArrayList<>();

    @NotNull
    @Updatable
    private List<TaxCategoryToTaxItemMapping> taxCategoryToTaxItemMapping = new ArrayList<>();

    @NotNull
    @Updatable
    private List<FiscalRegisterTaxItem> taxItems = new ArrayList<>();

    @Nullable
    @Updatable
    @DefaultNull
    private SettlementPlace commonSettlementPlace;

    @Nullable
    @Updatable
    @DefaultNull
    private SettlementPlace deliveryByCourierSettlementPlace;

    /**
     * Leaves every field at the defaults given in its declaration and does not call save().
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashRegister() {
    }

    /**
     * Builds a register with a friendly name and persists it at once via save(). The given drawer
     * list is stored as passed, not copied.
     */
    public CashRegister(Guid agentId, Guid deviceId, ChequePrinterDriver driver, String friendlyName, int number, int charCount,
                        boolean fullCheque, boolean printNds, List<CashDrawerHolder> cashDrawers, boolean checkCashDrawer) {
        super(agentId, deviceId, driver, friendlyName);
        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    /**
     * Same as the other constructor, but the name comes from a localized resource and the agent id
     * may be null.
     */
    public CashRegister(@Nullable Guid agentId, LocalizedMessages resourceId, Guid deviceId, ChequePrinterDriver driver, int number, int charCount, boolean fullCheque, boolean printNds, List<CashDrawerHolder> cashDrawers, boolean checkCashDrawer) {
        super(agentId, resourceId, deviceId, driver);
        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    @Override
    public boolean isAgentDevice() {
        // Whether this counts as an agent device is decided by the driver alone.
        return getDriver().isAgentDriver();
    }

    public int getNumber() {
        return number;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean hasSerialNumber() {
        return serialNumber != null;
    }

    @Nullable
    public CashRegisterConnectingStatus getStatusNullable() {
        return status;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegisterConnectingStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull CashRegisterConnectingStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public String getExternalDeviceDescription() {
        return externalDeviceDescription;
    }

    public void setExternalDeviceDescription(@Nullable String externalDeviceDescription) {
        updating();
        this.externalDeviceDescription = externalDeviceDescription;
        update();
    }


    /**
     * Skips updating() and update() when the value is unchanged. The argument must be non-null
     * because equals is called on it.
     */
    public void setSerialNumber(String serialNumber) {
        if (!serialNumber.equals(this.serialNumber)) {
            updating();
            this.serialNumber = serialNumber;
            update();
        }
    }

    public List<CashDrawerHolder> getCashDrawers() {
        return cashDrawers;
    }

    public void setCashDrawers(List<CashDrawerHolder> cashDrawers) {
        updating();
        this.cashDrawers = cashDrawers;
        update();
    }

    public List<TaxCategoryToTaxItemMapping> getTaxCategoryToTaxItemMapping() {
        return taxCategoryToTaxItemMapping;
    }

    @Nullable
    public List<TaxCategoryToTaxItemMapping> getTaxCategoryToTaxItemMappingNullable() {
        return taxCategoryToTaxItemMapping;
    }

    public void setTaxCategoryToTaxItemMapping(List<TaxCategoryToTaxItemMapping> taxCategoryToTaxItemMapping) {
        updating();
        this.taxCategoryToTaxItemMapping = taxCategoryToTaxItemMapping;
        update();
    }

    /**
     * The driver receives this register along with the callback, so the report uses this
     * register's settings.
     */
    public void doXReport(Callback<? super CashRegisterResult> callback) {
        getDriver().doXReport(callback, this);
    }

    @Override
    public String getDeviceName() {
        return "CashRegister";
    }

    /**
     * References are cleared before markDeleted(), so no group is left pointing at a deleted
     * register. Every group is scanned, and only those whose register equals this one are reset to
     * null.
     */
    @Override
    public void detachAndMarkDeleted() {
        for(Group g: RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (this.equals(g.getCashRegister()))
                g.setCashRegister(null);
        }
        PrinterDevice.processPrinterDeleted(this);
        markDeleted();
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        // The text is first fitted to the font-2 width and then prefixed with the "<f2>" tag, so
        // the driver prints it in that font. The debug log shows the fitted text without the tag.
        text = PrintUtil.adjustTextWidth(text, getFont2Width());
        getDriver().print("<f2>" + text, callback, getAgentId(), getId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Send text to cashregister-printer " + getName() + "\n" + text);
        }
    }

    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind) {
        // Unlike the one-argument overload, this queues a test task for the given kind on the
        // register's agent instead of printing directly.
        AgentQueue.getInstance().putTask(getAgentId(), new ExecuteDeviceTestTask(getId(), testKind), callback);
    }

    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback) {
        // A linked cash drawer takes priority: only the first holder is queried. The driver asks
        // the register itself only when the list is empty.
        if (!cashDrawers.isEmpty()) {
            cashDrawers.get(0).getCashDrawerDevice().getCashDrawerStatus(callback);
        } else {
            getDriver().getCashDrawerStatus(callback, this);
        }
    }

    @Override
    public int getFont0Width() {
        return getWidth(getDriver().getFont0Width());
    }

    @Override
    public int getFont1Width() {
        return getWidth(getDriver().getFont1Width());
    }

    @Override
    public int getFont2Width() {
        return getWidth(getDriver().getFont2Width());
    }

    /**
     * A positive driver width wins; otherwise the paper width is used. For example, a driver font
     * width of 0 with charCount 42 gives 42.
     */
    private int getWidth(int driverWidth) {
        return driverWidth > 0 ? driverWidth : getPaperWidth();
    }

    public int getPaperWidth() {
        // With charCount 0 and a driver default of 48, the result is 48. With charCount 32, it is
        // 32 whatever the driver says.
        return charCount > 0 ? charCount : getDriver().getDefaultPaperWidth();
    }

    public boolean isFullCheque() {
        return fullCheque;
    }

    public String getOfdProtocolVersion() {
        return ofdProtocolVersion;
    }

    public void setOfdProtocolVersion(String ofdProtocolVersion) {
        updating();
        this.ofdProtocolVersion = ofdProtocolVersion;
        update();
    }

    public boolean isPrintNds() {
        return printNds;
    }

    public void setPrintNds(boolean printNds) {
        updating();
        this.printNds = printNds;
        update();
    }

    public boolean isCheckCashDrawer() {
        return checkCashDrawer;
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        // Mercury and MstarTK drivers get a printed banner of 40 asterisks, the driver name and a
        // localized test message. Every other driver runs an X report as its test.
        if (getDriver() instanceof MercuryDriver || getDriver() instanceof MstarTKDriver)
            this.print("****************************************\n" + getDriver().getDriverName() + LocalizationUtil.getMessage(RestoServerResources.CashRegister_DeviceTest), callback);
        else
            doXReport(callback);
    }

    public boolean isPrintOrderNumber() {
        return printOrderNumber;
    }

    public void setPrintOrderNumber(boolean printOrderNumber) {
        updating();
        this.printOrderNumber = printOrderNumber;
        update();
    }

    public boolean isUseCustomerDisplay() {
        return useCustomerDisplay;
    }

    public void setUseCustomerDisplay(boolean useCustomerDisplay) {
        updating();
        this.useCustomerDisplay = useCustomerDisplay;
        update();
    }

    public CashRegisterCloseEncashmentSetup getCloseEncashmentSetup() {
        return closeEncashmentSetup;
    }

    public void setCloseEncashmentSetup(CashRegisterCloseEncashmentSetup closeEncashmentSetup) {
        updating();
        this.closeEncashmentSetup = closeEncashmentSetup;
        update();
    }

    public BigDecimal getBookCash() {
        // The stored value goes through DecimalUtils.guardNulls before it is returned.
        return DecimalUtils.guardNulls(bookCash);
    }

    public void setBookCash(BigDecimal bookCash) {
        updating();
        this.bookCash = bookCash;
        update();
    }

    public void addToCash(BigDecimal diff) {
        // Adds the difference to the current balance and stores the sum through setBookCash, so
        // the change is bracketed like any other setter. For example, 100.00 plus -30.00 stores
        // 70.00.
        setBookCash(DecimalUtils.guardNulls(getBookCash()).add(DecimalUtils.guardNulls(diff)));
    }

    public String getSerialNumberFormatted() {
        return formatSerialNumber(serialNumber);
    }

    public String getNumberFormatted() {
        return formatNumber(number);
    }

    public static String formatSerialNumber(String serialNumber) {
        // String concatenation turns a null serial number into "S/N:null".
        return "S/N:" + serialNumber;

    }

    public static String formatNumber(int number) {
        // For example, number 3 becomes "№3".
        return "№" + number;
    }

    public List<PaymentTypeToRegisterIdMapping> getPaymentTypeToRegisterIdMappings() {
        return paymentTypeToRegisterIdMappings;
    }

    /**
     * Replaces the whole list with the caller's instance rather than merging into the current one.
     */
    public void setPaymentTypeToRegisterIdMappings(List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings) {
        updating();
        this.paymentTypeToRegisterIdMappings = paymentTypeToRegisterIdMappings;
        update();
    }

    public List<FiscalRegisterPaymentTypeInfo> getFiscalRegisterPaymentTypeInfo() {
        return fiscalRegisterPaymentTypeInfo;
    }

    public void setFiscalRegisterPaymentTypeInfo(List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo) {
        updating();
        this.fiscalRegisterPaymentTypeInfo = fiscalRegisterPaymentTypeInfo;
        update();
    }
}
