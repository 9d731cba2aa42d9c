/*
 * Holds one batch of composite changes for the front: a revision range, a flag choosing between
 * replacing local state and applying an increment, and optional parts (corporation settings,
 * allergen groups, currency rates, employee schedules and three last-revision markers). An
 * instance is built either from just the target revision and the flag, or with every field given
 * at once. No setters are shown; the fields are protected, so only subclasses and this package can
 * change them after construction. toString prints a short summary rather than the full content.
 */
package resto.back.cache.composite;

import com.google.common.base.MoreObjects;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeScheduleItem;
import resto.chain.corporation.FrontCorporatedProperties;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.AllergenGroupsFrontDto;
import resto.front.currency.CurrencyRateDto;
import resto.utils.collect.CollectionsUtil;

/**
 * Обновление композита
 */
@DataClass
public class FrontCompositeUpdate {

    /** Ревизия, с которой необходимо читать обновления */
    protected int fromRevision;

    /** Ревизия, по которую включительно необходимо читать обновления */
    protected int toRevision;

    /** <code>true</code> если это обновление должно заменить локальную версию целиком, иначе только сделать инкремент */
    protected boolean fullUpdate;

    /** Глобальные настройки корпорации, необходимые фронту */
    @Nullable
    protected FrontCorporatedProperties frontCorporatedProperties;

    /** Информация об аллергенных группах */
    @Nullable
    protected AllergenGroupsFrontDto allergenGroupsFront;

    /** Курсы валют, необходимые фронту */
    @Nullable
    protected Collection<CurrencyRateDto> currencyRates;

    /** Информация о расписании сотрудников */
    @Nullable
    protected Collection<EmployeeScheduleItem> employeeScheduleItems;

    /** Последняя ревизия, от которой зависит PriceListItem, либо <code>null</code> */
    @Nullable
    protected Integer lastRevisionPriceListItem;

    /** Последняя ревизия сущностей ЕГАИС, либо <code>null</code> */
    @Nullable
    protected Integer lastRevisionEgaisEntities;

    /** Последняя ревизия состояний марок ЕГАИС, либо <code>null</code> */
    @Nullable
    protected Integer lastRevisionEgaisMarkState;

    /**
     * Leaves every field at its default: both revisions 0, fullUpdate false, and every reference
     * null.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected FrontCompositeUpdate() {
    }

    /**
     * fromRevision stays 0 and every optional part stays null. For example, new
     * FrontCompositeUpdate(42, true) describes revisions 0 through 42 as a full replacement with
     * nothing attached.
     */
    public FrontCompositeUpdate(int toRevision, boolean fullUpdate) {
        this.toRevision = toRevision;
        this.fullUpdate = fullUpdate;
    }

    /**
     * Stores each argument as passed, with no checks or copies. The collections are kept by
     * reference, so later changes the caller makes to them show through this object.
     */
    public FrontCompositeUpdate(int fromRevision,
                                int toRevision,
                                boolean fullUpdate,
                                @Nullable FrontCorporatedProperties frontCorporatedProperties,
                                @Nullable AllergenGroupsFrontDto allergenGroupsFront,
                                @Nullable Collection<CurrencyRateDto> currencyRates,
                                @Nullable Collection<EmployeeScheduleItem> employeeScheduleItems,
                                @Nullable Integer lastRevisionPriceListItem,
                                @Nullable Integer lastRevisionEgaisEntities,
                                @Nullable Integer lastRevisionEgaisMarkState) {

        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
        this.fullUpdate = fullUpdate;
        this.frontCorporatedProperties = frontCorporatedProperties;
        this.allergenGroupsFront = allergenGroupsFront;
        this.currencyRates = currencyRates;
        this.employeeScheduleItems = employeeScheduleItems;
        this.lastRevisionPriceListItem = lastRevisionPriceListItem;
        this.lastRevisionEgaisEntities = lastRevisionEgaisEntities;
        this.lastRevisionEgaisMarkState = lastRevisionEgaisMarkState;
    }

    @Override
    public String toString() {
        // fromRevision is left out and toRevision is printed as "revision". Large parts are cut
        // down: the corporation settings become their department name, the allergen groups become
        // the size of their product-to-groups mapping, and the two collections become their sizes
        // through tryGetSize. The two objects are null-checked first because a getter is called on
        // each.
        return MoreObjects.toStringHelper(this)
                .add("revision", toRevision)
                .add("fullUpdate", fullUpdate)
                .add("frontCorporatedProperties", frontCorporatedProperties == null ? null : frontCorporatedProperties.getDepartmentName())
                .add("allergenGroupsFront", allergenGroupsFront == null ? null : Integer.valueOf(CollectionsUtil.tryGetSize(allergenGroupsFront.getProductIdToAllergenGroupIds())))
                .add("currencyRates", CollectionsUtil.tryGetSize(currencyRates))
                .add("employeeScheduleItems", CollectionsUtil.tryGetSize(employeeScheduleItems))
                .add("lastRevisionPriceListItem", lastRevisionPriceListItem)
                .add("lastRevisionEgaisEntities", lastRevisionEgaisEntities)
                .add("lastRevisionEgaisMarkState", lastRevisionEgaisMarkState)
                .toString();
    }
}
