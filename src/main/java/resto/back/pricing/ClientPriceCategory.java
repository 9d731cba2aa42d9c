/*
 * Persisted, cached price category that a price list can be tied to. It holds a code, a flag for
 * whether it may be assigned by hand, and a default pricing strategy such as a fixed delta or a
 * percentage. The name and id are handled by the superclass constructor. It also stores two
 * nullable franchise replication identifiers. AbstractPriceBuilder passes an instance as
 * priceCategory to PricingService.getPricesForCategory when it prices from a price list.
 */
package resto.back.pricing;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

/**
 * Ценовая категория. Позволяет ассоциировать со списком цен на продукты набор дополнительных настроек.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ClientPriceCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Код ценовой категории
     * */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;
    /**
     * Признак возможности назначения данной ценовой категории вручную
     * */
    @Updatable
    private boolean assignableManually;
    /**
     * Стратегия изменения цены, используемая по-дефолту
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PricingStrategy defaultPricingStrategy;

    /**
     * Both franchise identifiers start as null and change only through their setters; nothing in
     * this class derives them.
     */
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Leaves code and the default strategy null, so both must be set before getCode or
     * getDefaultPricingStrategy can be relied on to return non-null.
     */
    @ConstructorWithoutArgs
    public ClientPriceCategory() {
        code = null;
        defaultPricingStrategy = null;
    }

    /**
     * Despite its name, percentPricingStrategy takes any PricingStrategy and becomes the default
     * strategy.
     */
    public ClientPriceCategory(@org.jetbrains.annotations.NotNull Guid id,
                               @org.jetbrains.annotations.NotNull String name,
                               @org.jetbrains.annotations.NotNull String code,
                               @org.jetbrains.annotations.NotNull PricingStrategy percentPricingStrategy) {
        super(id, name);

        this.code = code;
        defaultPricingStrategy = percentPricingStrategy;
    }

    /**
     * Generates a fresh id with Guid.next() and accepts only a PercentPricingStrategy, whereas the
     * id-taking constructor accepts any strategy.
     */
    public ClientPriceCategory(@org.jetbrains.annotations.NotNull String name,
                               @org.jetbrains.annotations.NotNull String code,
                               @org.jetbrains.annotations.NotNull PercentPricingStrategy percentPricingStrategy) {
        this(Guid.next(), name, code, percentPricingStrategy);
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@org.jetbrains.annotations.NotNull String code) {
        this.code = code;
    }

    @org.jetbrains.annotations.NotNull
    public PricingStrategy getDefaultPricingStrategy() {
        return defaultPricingStrategy;
    }

    public void setDefaultPricingStrategy(@org.jetbrains.annotations.NotNull PricingStrategy defaultPricingStrategy) {
        this.defaultPricingStrategy = defaultPricingStrategy;
    }

    public boolean isAssignableManually() {
        return assignableManually;
    }

    public void setAssignableManually(boolean assignableManually) {
        this.assignableManually = assignableManually;
    }

    /**
     * Always returns null, and the matching setter discards its argument, so only the unique and
     * master ids are stored.
     */
    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return null;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
