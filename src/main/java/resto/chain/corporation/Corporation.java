/*
 * Holds one restaurant chain's settings: currency, display precision, rounding, VAT and
 * distribution defaults, course names, personal-data, address, date, document and store-accounting
 * settings, and the icon and background images. The public constructors check their required
 * arguments, fill every settings object with a default and then call save(), so a new instance is
 * complete before it is stored. Getters for fields marked not-null read the field once into a
 * local and throw IllegalStateException if it is null. Setters throw IllegalArgumentException on
 * null. Only some setters bracket the assignment with updating() and update(). The save, update
 * and delete hooks each fire the matching BackEvents call.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.store.DocumentSettings;
import resto.back.store.recompute.VatAccounting;
import resto.back.store.services.DistributionAlgorithmType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.front.AllowableDeviationAction;
import resto.front.currency.Currency;
import resto.localization.LocalizedMessages;
import resto.utils.Pair;
import resto.utils.time.WeekDays;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Chain-level entity. It may not have a parent or a department: validate reports a parent as an
 * error, and getDepartment always throws.
 */
@DataClass
@XmlRootElement
public class Corporation extends CorporatedEntity implements Validatable, WithSavedImage {


    /**
     * Lower and upper bounds for moneyPrecision; setMoneyPrecision clamps into this inclusive
     * range.
     */
    public static final int MIN_DISPLAY_PRECISION = 0;
    public static final int MAX_DISPLAY_PRECISION = 4;


    /**
     * Old string form of the icon, kept only so repairImages can hand it out once and then clear
     * it; iconImage is the field that getImageIds reads.
     */
    @Updatable @Deprecated
    private String icon;
    @Updatable @Deprecated
    private String background;
    /**
     * Read by getImageIds together with backgroundImage; setIconImage stores it and calls
     * update().
     */
    @Updatable @DefaultNull
    private SavedImageInfo iconImage;
    @Updatable @DefaultNull
    private SavedImageInfo backgroundImage;

    /**
     * Null only after the no-argument constructor or setCurrencyNullable(null); in that state
     * getCurrency throws instead of returning null.
     */
    @NotNull
    @Updatable @org.jetbrains.annotations.NotNull
    private Currency currency;

    /**
     * Unlike the other settings objects, its getter has no null check, so callers may receive null
     * after the no-argument constructor or setDocumentSettings(null).
     */
    @CleanOnRmsReg(cleanInside = true)
    @Updatable @DefaultNull
    private DocumentSettings documentSettings;

    @Updatable @DefaultNull @Nullable
    private String crmId;

    /**
     * Точность отображения цен
     */
    @Updatable @DefaultNumber(2)
    private int moneyPrecision = 2;

    @Updatable @NotNull @DefaultBool(false)
    private boolean roundCostForGuests;

    @Updatable @NotNull @DefaultBool(false)
    private boolean roundPricePerUnitForGuests;

    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private DistributionAlgorithmType defaultDistributionAlgorithm = DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;

    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private VatAccounting vatAccounting = VatAccounting.VAT_INCLUDED_IN_PRICE;

    /**
     * Список названий и порядка блюд
     */
    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private Map<Integer, String> courseCustomNames = new HashMap<>();

    /**
     * Персональные данные
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private PersonalDataProcessingSettings personalDataProcessingSettings;

    /**
     * Отображение адреса доставки
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private AddressShowTypeSettings addressShowTypeSettings;

    /**
     * Формат даты и времени.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DateFormatSettings dateFormatSettings;

    /**
     * Удалять позиции из производственного заказа(которые отображаются только на кухне)
     * Если их количество после вычета 0
     */
    @Updatable @DefaultBool(false)
    private boolean deleteZeroProductionOrderItems;

    /**
     * Действие при превышении допустимого отклонения величин плановых опер (выработка/списание)
     * от фактических при проведении бек инвентаризации операции
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AllowableDeviationAction defaultDeviationAction =
            AllowableDeviationAction.NOT_NOTIFY;

    /**
     * The only settings object besides documentSettings that carries CleanOnRmsReg(cleanInside =
     * true).
     */
    @CleanOnRmsReg(cleanInside = true)
    @NotNull
    @Updatable @org.jetbrains.annotations.NotNull
    private StoreAccountingSettings storeAccountingSettings;

    @ConstructorWithoutArgs
    protected Corporation() {
        //noinspection ConstantConditions
        currency = null;
        //noinspection ConstantConditions
        personalDataProcessingSettings = null;
        //noinspection ConstantConditions
        addressShowTypeSettings = null;
        //noinspection ConstantConditions
        storeAccountingSettings = null;
        //noinspection ConstantConditions
        dateFormatSettings = null;
    }

    /**
     * Fails fast on a null currency and builds every default settings object. save() is called
     * last so that it sees a fully initialised object. Dates get WeekDays.MONDAY and 4 as their
     * defaults.
     */
    public Corporation(Guid id, String name, @org.jetbrains.annotations.NotNull Currency currency) {
        super(id, name);
        if (currency == null) throw new IllegalArgumentException("currency is null");
        this.currency = currency;
        personalDataProcessingSettings = new PersonalDataProcessingSettings();
        addressShowTypeSettings = new AddressShowTypeSettings();
        dateFormatSettings = new DateFormatSettings(WeekDays.MONDAY, 4);
        documentSettings = new DocumentSettings();
        storeAccountingSettings = new StoreAccountingSettings();
        save();
    }

    /** Создание сети с установлеными настройками дат или времени */
    public Corporation(Guid id, LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull Currency currency,
                       @org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        // Same sequence as the name-based constructor, but the caller supplies the date settings
        // and both currency and dateFormatSettings are checked for null before any field is set.
        super(id, resourceId);
        if (currency == null) throw new IllegalArgumentException("currency is null");
        if (dateFormatSettings == null) throw new IllegalArgumentException("dateFormatSettings is null");
        this.currency = currency;
        personalDataProcessingSettings = new PersonalDataProcessingSettings();
        addressShowTypeSettings = new AddressShowTypeSettings();
        this.dateFormatSettings = dateFormatSettings;
        documentSettings = new DocumentSettings();
        storeAccountingSettings = new StoreAccountingSettings();
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireCorporationCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireCorporationUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        // The second argument is always true for deletions raised from here.
        BackEvents.fireCorporationDeleted(this, true);
    }



    /**
     * Returns a new set that merges the ids from both images. Using a HashSet means an id shared
     * by icon and background appears once. The result can be empty, depending on what
     * makeImageIdSet returns for each image.
     */
    @Override
    public Set<Guid> getImageIds() {
        Set<Guid> result = new HashSet<Guid>();
        result.addAll(SavedImageUtil.makeImageIdSet(backgroundImage));
        result.addAll(SavedImageUtil.makeImageIdSet(iconImage));
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Currency getCurrency() {
        // Reads the field once, so the null check and the returned value refer to the same
        // reference.
        Currency currency = this.currency;
        if (currency == null) {
            throw new IllegalStateException("currency is null");
        }
        return currency;
    }

    /**
     * Checks for null before updating(), so a rejected call never opens an update.
     */
    public void setCurrency(@org.jetbrains.annotations.NotNull Currency currency) {
        if (currency == null) throw new IllegalArgumentException("currency is null");
        updating();
        this.currency = currency;
        update();
    }

    @Nullable
    @Deprecated
    public Currency getCurrencyNullable() {
        return currency;
    }

    /**
     * The one path besides the no-argument constructor that can put null into currency. After
     * that, getCurrency throws until a non-null currency is set.
     */
    @Deprecated
    public void setCurrencyNullable(@Nullable Currency currency) {
        updating();
        this.currency = currency;
        update();
    }

    public SavedImageInfo getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Calls update() but, unlike setCurrency, does not call updating() first; setIconImage works
     * the same way.
     */
    public void setBackgroundImage(SavedImageInfo backgroundImage) {
        this.backgroundImage = backgroundImage;
        update();
    }

    public SavedImageInfo getIconImage() {
        return iconImage;
    }

    public void setIconImage(SavedImageInfo iconImage) {
        this.iconImage = iconImage;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        throw new UnsupportedOperationException("Corporation cannot have department");
    }

    public DocumentSettings getDocumentSettings() {
        return documentSettings;
    }

    /**
     * Plain assignment: no null check and no updating()/update() pair, so persisting the change is
     * up to the caller.
     */
    public void setDocumentSettings(DocumentSettings settings) {
        this.documentSettings = settings;
    }


    /**
     * One-shot migration helper. It returns the old (icon, background) strings and then nulls both
     * fields and calls update(). A second call returns a pair of nulls.
     */
    @Deprecated
    public Pair<String, String> repairImages() {
        Pair<String, String> result =
                new Pair<String, String>(icon, background);
        icon = null;
        background = null;
        update();
        return result;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // A null info is rejected outright; otherwise the only rule checked is that the chain has
        // no parent, reported with a null second argument.
        if (info == null) throw new IllegalArgumentException("info is null");
        if (getParent() != null) {
            info.error("Corporation cannot have parent: " + getParent(), null);
        }
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(@Nullable String crmId) {
        this.crmId = crmId;
    }

    public int getMoneyPrecision() {
        return moneyPrecision;
    }

    /**
     * Clamps rather than rejects. For example, 7 becomes 4, -1 becomes 0 and 3 is kept as 3. The
     * value is assigned without updating()/update().
     */
    public void setMoneyPrecision(int moneyPrecision) {
        if (moneyPrecision < MIN_DISPLAY_PRECISION) {
            this.moneyPrecision = MIN_DISPLAY_PRECISION;
        } else if (moneyPrecision > MAX_DISPLAY_PRECISION) {
            this.moneyPrecision = MAX_DISPLAY_PRECISION;
        } else {
            this.moneyPrecision = moneyPrecision;
        }
    }

    public boolean isRoundCostForGuests() {
        return roundCostForGuests;
    }

    public void setRoundCostForGuests(boolean roundCostForGuests) {
        this.roundCostForGuests = roundCostForGuests;
    }

    public boolean isRoundPricePerUnitForGuests() {
        return roundPricePerUnitForGuests;
    }

    public void setRoundPricePerUnitForGuests(boolean roundPricePerUnitForGuests) {
        this.roundPricePerUnitForGuests = roundPricePerUnitForGuests;
    }

    @org.jetbrains.annotations.NotNull
    public DistributionAlgorithmType getDefaultDistributionAlgorithm() {
        DistributionAlgorithmType defaultDistributionAlgorithm = this.defaultDistributionAlgorithm;
        if (defaultDistributionAlgorithm == null) {
            throw new IllegalStateException("defaultDistributionAlgorithm is null");
        }
        return defaultDistributionAlgorithm;
    }

    public void setDefaultDistributionAlgorithm(@org.jetbrains.annotations.NotNull DistributionAlgorithmType defaultDistributionAlgorithm) {
        if (defaultDistributionAlgorithm == null) {
            throw new IllegalArgumentException("defaultDistributionAlgorithm is null");
        }
        this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
    }

    @org.jetbrains.annotations.NotNull
    public VatAccounting getVatAccounting() {
        VatAccounting vatAccounting = this.vatAccounting;
        if (vatAccounting == null) {
            throw new IllegalStateException("vatAccounting is null");
        }
        return vatAccounting;
    }

    public void setVatAccounting(@org.jetbrains.annotations.NotNull VatAccounting vatAccounting) {
        if (vatAccounting == null) {
            throw new IllegalArgumentException("vatAccounting is null");
        }
        this.vatAccounting = vatAccounting;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it change this entity directly.
     */
    @org.jetbrains.annotations.NotNull
    public Map<Integer, String> getCourseCustomNames() {
        Map<Integer, String> courseCustomNames = this.courseCustomNames;
        if (courseCustomNames == null) {
            throw new IllegalStateException("courseCustomNames is null");
        }
        return courseCustomNames;
    }

    /**
     * Stores the caller's map reference; later changes to that map show through
     * getCourseCustomNames.
     */
    public void setCourseCustomNames(@org.jetbrains.annotations.NotNull Map<Integer, String> courseCustomNames) {
        if (courseCustomNames == null) {
            throw new IllegalArgumentException("courseCustomNames is null");
        }
        this.courseCustomNames = courseCustomNames;
    }

    @org.jetbrains.annotations.NotNull
    public PersonalDataProcessingSettings getPersonalDataProcessingSettings() {
        PersonalDataProcessingSettings personalDataProcessingSettings = this.personalDataProcessingSettings;
        if (personalDataProcessingSettings == null) {
            throw new IllegalStateException("personalDataProcessingSettings is null");
        }
        return personalDataProcessingSettings;
    }

    public void setPersonalDataProcessingSettings(@org.jetbrains.annotations.NotNull PersonalDataProcessingSettings personalDataProcessingSettings) {
        if (personalDataProcessingSettings == null) {
            throw new IllegalArgumentException("personalDataProcessingSettings is null");
        }
        this.personalDataProcessingSettings = personalDataProcessingSettings;
    }

    @org.jetbrains.annotations.NotNull
    public AddressShowTypeSettings getAddressShowTypeSettings() {
        AddressShowTypeSettings addressShowTypeSettings = this.addressShowTypeSettings;
        if (addressShowTypeSettings == null) {
            throw new IllegalStateException("addressShowTypeSettings is null");
        }
        return addressShowTypeSettings;
    }

    public void setAddressShowTypeSettings(@org.jetbrains.annotations.NotNull AddressShowTypeSettings addressShowTypeSettings) {
        if (addressShowTypeSettings == null) {
            throw new IllegalArgumentException("addressShowTypeSettings is null");
        }
        this.addressShowTypeSettings = addressShowTypeSettings;
    }

    @org.jetbrains.annotations.NotNull
    public DateFormatSettings getDateFormatSettings() {
        DateFormatSettings dateFormatSettings = this.dateFormatSettings;
        if (dateFormatSettings == null) {
            throw new IllegalStateException("dateFormatSettings is null");
        }
        return dateFormatSettings;
    }

    /**
     * Like setCurrency and setDefaultDeviationAction, it validates first and then wraps the
     * assignment in updating() and update().
     */
    public void setDateFormatSettings(@org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        if (dateFormatSettings == null) throw new IllegalArgumentException("dateFormatSettings is null");
        updating();
        this.dateFormatSettings = dateFormatSettings;
        update();
    }

    public boolean isDeleteZeroProductionOrderItems() {
        return deleteZeroProductionOrderItems;
    }

    /**
     * Stores the flag exactly as given; the parameter spelling does not matter.
     */
    public void setDeleteZeroProductionOrderItems(boolean daleteZeroProductionOrderItems) {
        this.deleteZeroProductionOrderItems = daleteZeroProductionOrderItems;
    }

    @org.jetbrains.annotations.NotNull
    public AllowableDeviationAction getDefaultDeviationAction() {
        AllowableDeviationAction defaultDeviationAction = this.defaultDeviationAction;
        if (defaultDeviationAction == null) {
            throw new IllegalStateException("defaultDeviationAction is null");
        }
        return defaultDeviationAction;
    }

    public void setDefaultDeviationAction(@org.jetbrains.annotations.NotNull AllowableDeviationAction defaultDeviationAction) {
        if (defaultDeviationAction == null) throw new IllegalArgumentException("defaultDeviationAction is null");
        updating();
        this.defaultDeviationAction = defaultDeviationAction;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public StoreAccountingSettings getStoreAccountingSettings() {
        StoreAccountingSettings storeAccountingSettings = this.storeAccountingSettings;
        if (storeAccountingSettings == null) {
            throw new IllegalStateException("storeAccountingSettings is null");
        }
        return storeAccountingSettings;
    }

    /**
     * Assigns without updating()/update(), the same as the other settings setters apart from the
     * date-format one.
     */
    public void setStoreAccountingSettings(@org.jetbrains.annotations.NotNull StoreAccountingSettings storeAccountingSettings) {
        if (storeAccountingSettings == null) {
            throw new IllegalArgumentException("storeAccountingSettings is null");
        }
        this.storeAccountingSettings = storeAccountingSettings;
    }
}
