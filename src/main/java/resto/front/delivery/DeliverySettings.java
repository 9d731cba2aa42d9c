/*
 * Holds the delivery configuration as one persisted entity that is loaded through
 * PersistedEntityLoader into the root cache, with every stored field marked @Updatable. Each field
 * either starts from a Java initializer or stays null, and wherever a @DefaultNumber or
 * @DefaultBool annotation is present it carries the same value as the initializer. The class does
 * no validation or derivation: getters return the stored fields, and setters overwrite them
 * without checks, so ranges and non-null rules rest on callers and on the annotations. Nested
 * settings objects and the list of source keys are returned by reference, so changes made through
 * them land in this instance.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.DeliveryBillPrintTimeOption;
import resto.config.DeliveryNumberGenerationOption;
import resto.config.DeliveryServicePrintTimeOption;
import resto.config.DeliveryStickerPrintTimeOption;
import resto.config.IikoNetAutomationOption;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySettings extends PersistedEntity {
    @Updatable
    @DefaultNumber(15)
    private long defaultSelfServiceDeliveryDurationInMinutes = 15;

    /**
     * Starts as COURIER_AND_SELF_SERVICE, the constant with id 3. It is marked non-null twice, by
     * the Hibernate validator annotation and the JetBrains one, but setServiceType assigns
     * whatever it is given.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliverySettingsServiceType serviceType = DeliverySettingsServiceType.COURIER_AND_SELF_SERVICE;

    @Updatable
    @DefaultNull
    private DeliveryBillPrintTimeOption deliveryBillPrintTimeOption = DeliveryBillPrintTimeOption.AT_ORDER_PAYMENT;

    @Updatable
    @DefaultNull
    private DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption = DeliveryStickerPrintTimeOption.NEVER;

    @Updatable
    @DefaultNull
    private DeliveryServicePrintTimeOption deliveryServicePrintTimeOption = DeliveryServicePrintTimeOption.AT_DELIVERY_SERVICE_PRINT;

    @Updatable
    @DefaultNull
    private DeliveryNumberGenerationOption deliveryNumberGenerationOption = DeliveryNumberGenerationOption.RANDOM;

    /**
     * Optional reference to a department entity, left null by the constructor until setDepartment
     * is called.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    /**
     * Nested notification settings, itself a root-cached persisted entity held by reference; null
     * after construction, and the getter returns the same object, so edits to its map or mode
     * change what this instance points at.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DeliverySmsSendingSettings smsSendingSettings;

    /**
     * Null after construction; the setter for this field is setStatusAppearanceSettings.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DeliveryAppearanceSettings appearanceSettings;

    /**
     * It has no initializer, unlike the other non-null fields, so the constructor leaves it unset
     * and it stays null until setDefaultCity runs.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Guid defaultCity;

    /**
     * Optional set of city ids; null and an empty set are separate stored values, and nothing here
     * converts one into the other.
     */
    @Updatable
    @Nullable
    @DefaultNull
    private Set<Guid> deliveryCities;

    @Updatable
    @DefaultBool(true)
    private boolean beepOnDeliveriesUpdate = true;

    @Updatable
    @DefaultBool(false)
    private boolean createSelfServiceDeliveryWithoutCustomer = false;

    @Updatable
    @DefaultBool(false)
    private boolean createDeliveryWithKitchenWorkload = false;

    @Updatable
    @DefaultBool(false)
    private boolean marketingSourceRequired = false;

    /**
     * Starts at 7 in both places; setTimeLifeOfCourierRoutes accepts any int, and no unit or range
     * is fixed in this class.
     */
    @Updatable
    @DefaultNumber(7)
    private int timeLifeOfCourierRoutes = 7;

    /**
     * Off by default. The field itself carries the is prefix, while its accessors are
     * isValidateCourierLocationOnCompleteDelivery and
     * setValidateCourierLocationOnCompleteDelivery.
     */
    @Updatable
    @DefaultBool(false)
    private boolean isValidateCourierLocationOnCompleteDelivery = false;

    /**
     * Starts at 100 with no unit fixed here; this class does not consult the flag above when
     * returning it, so any pairing of the two happens in the code that reads them.
     */
    @Updatable
    @DefaultNumber(100)
    private int rangeAroundAddressForCompleteDelivery = 100;

    @Updatable
    @DefaultNumber(60)
    private int mobileDeliveryUpdateFrequency = 60;

    @Updatable
    @DefaultBool(true)
    private boolean showAlertTimerInMobile = true;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliveryPaymentTimeOption deliveryPaymentTimeOption = DeliveryPaymentTimeOption.AT_DELIVERY_SEND;

    /**
     * Filled at construction from PredefinedGuids.PAYMENT_TYPE_CASH.getId(), so a new instance
     * points at the predefined cash payment type until setDefaultPaymentTypeId replaces it.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Guid defaultPaymentTypeId = PredefinedGuids.PAYMENT_TYPE_CASH.getId();

    @Updatable
    @DefaultBool(true)
    private boolean showTimeToCookNotification = true;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private IikoNetAutomationOption iikoNetAutomationOption = IikoNetAutomationOption.REGISTER_GUEST_APPLY_CAMPAIGNS;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliveryInvoiceFormat deliveryInvoiceFormat = DeliveryInvoiceFormat.ROLL;

    /**
     * Starts at 1 in both places; setDeliveryBillCount does not reject 0 or negative counts.
     */
    @Updatable
    @DefaultNumber(1)
    private int deliveryBillCount = 1;

    @Updatable
    @DefaultBool(false)
    private boolean processExternalPrepayOnAddition = false;

    /**
     * Final and created empty with no setter, so the list is changed in place through the object
     * the getter returns; being a List it keeps order and does not filter duplicate keys.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<String> sourceKeysAllowedToCreateUnknownStreets = Lists.newArrayList();


    /**
     * The new instance takes its id from Guid.next(); all other state comes from the field
     * initializers, which Java runs after the super call returns.
     */
    public DeliverySettings() {
        super(Guid.next());
    }

    public long getDefaultSelfServiceDeliveryDurationInMinutes() {
        return defaultSelfServiceDeliveryDurationInMinutes;
    }

    public void setDefaultSelfServiceDeliveryDurationInMinutes(long defaultSelfServiceDeliveryDurationInMinutes) {
        this.defaultSelfServiceDeliveryDurationInMinutes = defaultSelfServiceDeliveryDurationInMinutes;
    }

    @org.jetbrains.annotations.NotNull
    public DeliverySettingsServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(@org.jetbrains.annotations.NotNull DeliverySettingsServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public DeliveryBillPrintTimeOption getDeliveryBillPrintTimeOption() {
        return deliveryBillPrintTimeOption;
    }

    public void setDeliveryBillPrintTimeOption(DeliveryBillPrintTimeOption deliveryBillPrintTimeOption) {
        this.deliveryBillPrintTimeOption = deliveryBillPrintTimeOption;
    }

    public DeliveryStickerPrintTimeOption getDeliveryStickerPrintTimeOption() {
        return deliveryStickerPrintTimeOption;
    }

    public void setDeliveryStickerPrintTimeOption(DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption) {
        this.deliveryStickerPrintTimeOption = deliveryStickerPrintTimeOption;
    }

    public DeliveryServicePrintTimeOption getDeliveryServicePrintTimeOption() {
        return deliveryServicePrintTimeOption;
    }

    public void setDeliveryServicePrintTimeOption(DeliveryServicePrintTimeOption deliveryServicePrintTimeOption) {
        this.deliveryServicePrintTimeOption = deliveryServicePrintTimeOption;
    }

    public DeliveryNumberGenerationOption getDeliveryNumberGenerationOption() {
        return deliveryNumberGenerationOption;
    }

    public void setDeliveryNumberGenerationOption(
            DeliveryNumberGenerationOption deliveryNumberGenerationOption) {
        this.deliveryNumberGenerationOption = deliveryNumberGenerationOption;
    }

    /**
     * May return null when setDefaultCity has not yet been called, since the constructor does not
     * set the field.
     */
    @org.jetbrains.annotations.NotNull
    public Guid getDefaultCity() {
        return defaultCity;
    }

    public void setDefaultCity(@org.jetbrains.annotations.NotNull Guid defaultCity) {
        this.defaultCity = defaultCity;
    }

    /**
     * Returns the stored set itself, not a copy, or null when none was stored.
     */
    @Nullable
    public Set<Guid> getDeliveryCities() {
        return deliveryCities;
    }

    public void setDeliveryCities(@Nullable Set<Guid> deliveryCities) {
        this.deliveryCities = deliveryCities;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public DeliverySmsSendingSettings getSmsSendingSettings() {
        return smsSendingSettings;
    }

    /**
     * Stores the reference as given, replacing any earlier nested settings object.
     */
    public void setSmsSendingSettings(@org.jetbrains.annotations.NotNull DeliverySmsSendingSettings smsSendingSettings) {
        this.smsSendingSettings = smsSendingSettings;
    }

    public boolean isBeepOnDeliveriesUpdate() {
        return beepOnDeliveriesUpdate;
    }

    public void setBeepOnDeliveriesUpdate(boolean beepOnDeliveriesUpdate) {
        this.beepOnDeliveriesUpdate = beepOnDeliveriesUpdate;
    }

    public boolean isMarketingSourceRequired() {
        return marketingSourceRequired;
    }

    public void setMarketingSourceRequired(boolean marketingSourceRequired) {
        this.marketingSourceRequired = marketingSourceRequired;
    }

    public int getTimeLifeOfCourierRoutes() {
        return timeLifeOfCourierRoutes;
    }

    public void setTimeLifeOfCourierRoutes(int timeLifeOfCourierRoutes) {
        this.timeLifeOfCourierRoutes = timeLifeOfCourierRoutes;
    }

    public boolean isValidateCourierLocationOnCompleteDelivery() {
        return isValidateCourierLocationOnCompleteDelivery;
    }

    public void setValidateCourierLocationOnCompleteDelivery(boolean validateCourierLocationOnCompleteDelivery) {
        isValidateCourierLocationOnCompleteDelivery = validateCourierLocationOnCompleteDelivery;
    }

    public int getRangeAroundAddressForCompleteDelivery() {
        return rangeAroundAddressForCompleteDelivery;
    }

    public void setRangeAroundAddressForCompleteDelivery(int rangeAroundAddressForCompleteDelivery) {
        this.rangeAroundAddressForCompleteDelivery = rangeAroundAddressForCompleteDelivery;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryPaymentTimeOption getDeliveryPaymentTimeOption() {
        return deliveryPaymentTimeOption;
    }

    public void setDeliveryPaymentTimeOption(@org.jetbrains.annotations.NotNull DeliveryPaymentTimeOption deliveryPaymentTimeOption) {
        this.deliveryPaymentTimeOption = deliveryPaymentTimeOption;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDefaultPaymentTypeId() {
        return defaultPaymentTypeId;
    }

    public void setDefaultPaymentTypeId(@org.jetbrains.annotations.NotNull Guid defaultPaymentTypeId) {
        this.defaultPaymentTypeId = defaultPaymentTypeId;
    }

    public boolean isShowTimeToCookNotification() {
        return showTimeToCookNotification;
    }

    public void setShowTimeToCookNotification(boolean showTimeToCookNotification) {
        this.showTimeToCookNotification = showTimeToCookNotification;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryInvoiceFormat getDeliveryInvoiceFormat() {
        return deliveryInvoiceFormat;
    }

    public void setDeliveryInvoiceFormat(@org.jetbrains.annotations.NotNull DeliveryInvoiceFormat deliveryInvoiceFormat) {
        this.deliveryInvoiceFormat = deliveryInvoiceFormat;
    }

    public int getDeliveryBillCount() {
        return deliveryBillCount;
    }

    public void setDeliveryBillCount(int deliveryBillCount) {
        this.deliveryBillCount = deliveryBillCount;
    }

    @org.jetbrains.annotations.NotNull
    public IikoNetAutomationOption getIikoNetAutomationOption() {
        return iikoNetAutomationOption;
    }

    public void setIikoNetAutomationOption(@org.jetbrains.annotations.NotNull IikoNetAutomationOption iikoNetAutomationOption) {
        this.iikoNetAutomationOption = iikoNetAutomationOption;
    }

    public int getMobileDeliveryUpdateFrequency() {
        return mobileDeliveryUpdateFrequency;
    }

    public void setMobileDeliveryUpdateFrequency(int mobileDeliveryUpdateFrequency) {
        this.mobileDeliveryUpdateFrequency = mobileDeliveryUpdateFrequency;
    }

    public boolean isShowAlertTimerInMobile() {
        return showAlertTimerInMobile;
    }

    public void setShowAlertTimerInMobile(boolean showAlertTimerInMobile) {
        this.showAlertTimerInMobile = showAlertTimerInMobile;
    }

    public boolean isProcessExternalPrepayOnAddition() {
        return processExternalPrepayOnAddition;
    }

    public void setProcessExternalPrepayOnAddition(boolean processExternalPrepayOnAddition) {
        this.processExternalPrepayOnAddition = processExternalPrepayOnAddition;
    }

    /**
     * Hands out the live list held in the final field, which is the only way to add or remove
     * source keys.
     */
    @org.jetbrains.annotations.NotNull
    public List<String> getSourceKeysAllowedToCreateUnknownStreets() {
        return sourceKeysAllowedToCreateUnknownStreets;
    }

    @Nullable
    public DeliveryAppearanceSettings getAppearanceSettings() {
        return appearanceSettings;
    }

    public void setStatusAppearanceSettings(@Nullable DeliveryAppearanceSettings appearanceSettings) {
        this.appearanceSettings = appearanceSettings;
    }

    public boolean isCreateSelfServiceDeliveryWithoutCustomer() {
        return createSelfServiceDeliveryWithoutCustomer;
    }

    public void setCreateSelfServiceDeliveryWithoutCustomer(boolean createSelfServiceDeliveryWithoutCustomer) {
        this.createSelfServiceDeliveryWithoutCustomer = createSelfServiceDeliveryWithoutCustomer;
    }

    public boolean isCreateDeliveryWithKitchenWorkload() {
        return createDeliveryWithKitchenWorkload;
    }

    public void setCreateDeliveryWithKitchenWorkload(boolean createDeliveryWithKitchenWorkload) {
        this.createDeliveryWithKitchenWorkload = createDeliveryWithKitchenWorkload;
    }
}
