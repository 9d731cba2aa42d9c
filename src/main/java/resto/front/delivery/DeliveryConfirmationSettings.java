/*
 * Holds the persisted switches and limits for confirming delivery orders, as one root cached
 * entity whose id is built from a fixed name. Each option is an updatable field with a storage
 * default, and the constructor assigns most of the same starting values in memory. The options are
 * a master enable flag, a time interval, a paid order count, automatic confirmation of external
 * orders, an address comparison mode, a sum limit with its own switch, several forbid flags and a
 * list of forbidden product categories.
 */
package resto.front.delivery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.config.DeliveryConfirmationAddressComparsionMode;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки подтверждения заказа на ДС
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryConfirmationSettings extends PersistedEntity {
    /**
     * The field keeps the is prefix, so its accessors are isConfirmationEnabled and
     * setConfirmationEnabled.
     */
    @DefaultBool(false)
    @Updatable
    private boolean isConfirmationEnabled;

    /**
     * Время договоренности подтверждения заказов на ДС (в минутах).
     */
    @DefaultNumber(1440)
    @Updatable
    private long confirmAllowedIntervalInMinutes;

    @DefaultBool(false)
    @Updatable
    private boolean confirmExternalOrdersAutomatically;

    /**
     * Starts at one both as the stored default and in the constructor.
     */
    @DefaultNumber(1)
    @Updatable
    private long confirmPaidOrdersCountNeeded;

    /**
     * Initialised to NO_COMPARSION in memory while the stored default is null, so the getter can
     * return null for a loaded record and callers must handle it.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private DeliveryConfirmationAddressComparsionMode addressComparsionMode = DeliveryConfirmationAddressComparsionMode.NO_COMPARSION;

    @DefaultBool(false)
    @Updatable
    private boolean sumLimitation;

    /**
     * Лимит суммы на доставку.
     */
    @DefaultNumber(0)
    @Updatable
    private BigDecimal sumLimit;

    @DefaultBool(false)
    @Updatable
    private boolean forbidForCustomerInBlackList;

    @DefaultBool(false)
    @Updatable
    private boolean forbidByDishCategory;

    @DefaultBool(false)
    @Updatable
    private boolean forbidForCityPhone;

    /**
     * Starts as an empty list; the getter hands out this live list, so edits through it change the
     * entity directly.
     */
    @Updatable
    @NotNull
    private List<ProductCategory> forbiddenCategories = new ArrayList<>();

    public DeliveryConfirmationSettings() {
        // Passes an id built from the fixed name, not a random one.
        super(Guid.named("DeliveryConfirmationSettings"));
        isConfirmationEnabled = false;
        // 60 * 24 = 1440 minutes, one day, matching the number declared on the field.
        confirmAllowedIntervalInMinutes = 60 * 24;
        confirmExternalOrdersAutomatically = false;
        sumLimitation = false;
        forbidForCustomerInBlackList = false;
        forbidByDishCategory = false;
        confirmPaidOrdersCountNeeded = 1;
        forbidForCityPhone = false;
    }

    public boolean isConfirmExternalOrdersAutomatically() {
        return confirmExternalOrdersAutomatically;
    }

    public void setConfirmExternalOrdersAutomatically(boolean confirmExternalOrdersAutomatically) {
        this.confirmExternalOrdersAutomatically = confirmExternalOrdersAutomatically;
    }

    public boolean isConfirmationEnabled() {
        return isConfirmationEnabled;
    }

    public void setConfirmationEnabled(boolean confirmationEnabled) {
        isConfirmationEnabled = confirmationEnabled;
    }

    public long getConfirmAllowedIntervalInMinutes() {
        return confirmAllowedIntervalInMinutes;
    }

    public void setConfirmAllowedIntervalInMinutes(long confirmAllowedIntervalInMinutes) {
        this.confirmAllowedIntervalInMinutes = confirmAllowedIntervalInMinutes;
    }

    public long getConfirmPaidOrdersCountNeeded() {
        return confirmPaidOrdersCountNeeded;
    }

    public void setConfirmPaidOrdersCountNeeded(long confirmPaidOrdersCountNeeded) {
        this.confirmPaidOrdersCountNeeded = confirmPaidOrdersCountNeeded;
    }

    public boolean isSumLimitation() {
        return sumLimitation;
    }

    public void setSumLimitation(boolean sumLimitation) {
        this.sumLimitation = sumLimitation;
    }

    /**
     * The constructor never assigns sumLimit, so this returns null on a new object until the
     * setter or loading gives it a value.
     */
    public BigDecimal getSumLimit() {
        return sumLimit;
    }

    public void setSumLimit(BigDecimal sumLimit) {
        this.sumLimit = sumLimit;
    }

    public boolean isForbidByDishCategory() {
        return forbidByDishCategory;
    }

    public void setForbidByDishCategory(boolean forbidByDishCategory) {
        this.forbidByDishCategory = forbidByDishCategory;
    }

    public boolean isForbidForCustomerInBlackList() {
        return forbidForCustomerInBlackList;
    }

    public void setForbidForCustomerInBlackList(boolean forbidForCustomerInBlackList) {
        this.forbidForCustomerInBlackList = forbidForCustomerInBlackList;
    }

    @NotNull
    public List<ProductCategory> getForbiddenCategories() {
        return forbiddenCategories;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to that list show up here.
     */
    public void setForbiddenCategories(@NotNull List<ProductCategory> forbiddenCategories) {
        this.forbiddenCategories = forbiddenCategories;
    }

    @Nullable
    public DeliveryConfirmationAddressComparsionMode getAddressComparsionMode() {
        return addressComparsionMode;
    }

    public void setAddressComparsionMode(@Nullable DeliveryConfirmationAddressComparsionMode addressComparsionMode) {
        this.addressComparsionMode = addressComparsionMode;
    }

    public boolean isForbidForCityPhone() {
        return forbidForCityPhone;
    }

    public void setForbidForCityPhone(boolean forbidForCityPhone) {
        this.forbidForCityPhone = forbidForCityPhone;
    }
}
