package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DateUtils;

/**
 * Налоговая категория со ставкой НДС в процентах.
 * <p/>
 * Дополнительно можно запланировать смену названия категории и процента, начиная с заданной даты.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class TaxCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Never null; defaults to zero both in the field and in storage.
     */
    @NotNull
    @DefaultNumber(0)
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private BigDecimal vatPercent = BigDecimal.ZERO;

    @DefaultBool(false)
    @Updatable
    //Признак того, что данный процент является расчетным
    private boolean isCalculated = false;

    //Дополнительные поля по предзагрузке изменения НДС

    @DefaultNull
    @Updatable
    @Nullable
    //Новая дата смены процента
    private Date nextDateTimeFrom = null;

    @DefaultNull
    @Updatable
    @Nullable
    //Новое название после смены процента
    private LocalizableValue nextName = null;

    @DefaultNull
    @Updatable
    @Nullable
    //Новый процент после смены процента
    private BigDecimal nextVatPercent = null;

    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    protected TaxCategory() {}

    /**
     * The percent is stored as given, with no scale normalisation or range check.
     */
    public TaxCategory(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
            @org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
        super(id, name);
        this.vatPercent = vatPercent;
    }

    public TaxCategory(@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
        // The id is derived from the percent's own string, so 20 and 20.00 give different ids,
        // while the name strips zeros: both are named "20%".
        super(
            Guid.named(TaxCategory.class.getSimpleName() + "_" + vatPercent),
            vatPercent.stripTrailingZeros().toPlainString() + "%"
        );
        this.vatPercent = vatPercent;
    }

    /**
     * Процент НДС, информация, актуальная для текущего операционного дня. В случае если смена процента запланирована
     * на будущее, возвращается нынешний процент.
     * @return - нынешний процент НДС
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getVatPercentCurrent() {
        BigDecimal result = this.vatPercent;

        // The scheduled percent applies only when both the new percent and its start date are set
        // and the operating day has reached that date; if either is null the stored percent is
        // returned even after the date passes.
        if(nextVatPercent != null && (nextDateTimeFrom != null && DateUtils.isAfterOrEqual(TerminalSessionImpl.getOpDate(), nextDateTimeFrom))) {
            result = this.nextVatPercent;
        }

        return result;
    }

    /**
     * "Сырое" значение процента, нужно для обмена информацией с кассой
     * @return - процент без учета информации о предзагрузке
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getVatPercentRaw() {
        // Ignores any scheduled change, even one already in effect for the current operating day.
        return vatPercent;
    }

    /**
     * @deprecated Использовать только в случае, когда есть полная уверенность, что нужно получение
     * "сырого" процента. В прочем случае - использовать {@link #getVatPercentCurrent()}, которое
     * уменьшит вероятность ошибки.
     */
    @Deprecated
    @org.jetbrains.annotations.NotNull
    public BigDecimal getVatPercent() {
        return getVatPercentRaw();
    }

    @Deprecated
    public void setVatPercent(@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
        setVatPercentRaw(vatPercent);
    }

    public void setVatPercentRaw(@org.jetbrains.annotations.NotNull BigDecimal vatPercent){
        // Every change is wrapped in updating() and update() so the entity records the
        // modification; setting the field directly would bypass that.
        updating();
        this.vatPercent = vatPercent;
        update();
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setCalculated(boolean calculated) {
        updating();
        isCalculated = calculated;
        update();
    }

    @Nullable
    public Date getNextDateTimeFrom() {
        return nextDateTimeFrom;
    }

    public void setNextDateTimeFrom(@Nullable Date nextDateTimeFrom) {
        updating();
        // The date is copied so later changes to the caller's Date object do not alter the stored
        // schedule.
        this.nextDateTimeFrom = DateUtils.copyDate(nextDateTimeFrom);
        update();
    }

    @Nullable
    public LocalizableValue getNextNameLocalized() {
        return nextName;
    }

    public void setNextNameLocalized(@Nullable LocalizableValue nextName) {
        updating();
        this.nextName = nextName;
        this.update();
    }

    @Nullable
    public BigDecimal getNextVatPercent() {
        return nextVatPercent;
    }

    public void setNextVatPercent(@Nullable BigDecimal nextVatPercent) {
        updating();
        this.nextVatPercent = nextVatPercent;
        update();
    }


    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // Unlike the updatable fields, the franchise ids are set without updating() and update().
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
