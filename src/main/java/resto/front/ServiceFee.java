/*
 * Persistent extra service on a receipt that ties together an accounting account, an accrual
 * strategy, a map from discount type to the product charged for it, and a system flag. The
 * constructor seeds the map with one discount type and its product. The two static Functions
 * expose the map's keys and values for use with Guava collection utilities.
 */
package resto.front;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;

/**
 * Дополнительная услуга в чеке.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServiceFee extends LocalizableNamePersistedEntity {

    /**
     * keySet returns a live view, so later changes to the map show through the collection this
     * function returned.
     */
    public static final Function<ServiceFee, Collection<? extends DiscountType>> FUNCTION_DISCOUNTS = (sf) -> sf.getServiceByDiscountType().keySet();

    /**
     * values is also a live view and may repeat a product that is mapped from several discount
     * types.
     */
    public static final Function<ServiceFee, Collection<? extends Product>> FUNCTION_SERVICES = (sf) -> sf.getServiceByDiscountType().values();

    /**
     * Аналитический счет
     */
    @Updatable
    @NotNull
    private Account account;

    /**
     * стратегия начисления доп.услуги
     */
    @NotNull
    private ServiceFeeStrategy strategy;

    /**
     * для каждого типа скидки свое блюдо
     */
    @org.hibernate.validator.NotNull
    @Updatable
    @NotNull
    private Map<DiscountType,Product> serviceByDiscountType = new HashMap<DiscountType, Product>();

    /**
     * признак того, что доп.услуга имеет системное значение
     */
    @DefaultBool(false)
    private boolean system;

    @ConstructorWithoutArgs
    protected ServiceFee(){}

    /**
     * The map starts with exactly one entry, discountType to service; the other fields come
     * straight from the arguments.
     */
    public ServiceFee(@NotNull Guid id, @NotNull String name, @NotNull Product service, @NotNull Account account, @NotNull ServiceFeeStrategy strategy, @NotNull ServiceFeeDiscountType discountType, boolean system) {
        super(id, name);
        this.account = account;
        this.strategy = strategy;
        this.serviceByDiscountType.put(discountType, service);
        this.system = system;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@NotNull Account account) {
        updating();
        this.account = account;
        update();
    }

    @NotNull
    public ServiceFeeStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(@NotNull ServiceFeeStrategy strategy) {
        this.strategy = strategy;
    }

    @NotNull
    public Map<DiscountType, Product> getServiceByDiscountType() {
        // Returns the internal map itself, so callers that change it change this fee.
        return serviceByDiscountType;
    }

    public void setServiceByDiscountType(@NotNull Map<DiscountType, Product> serviceByDiscountType) {
        // Stores the caller's map by reference; later changes by the caller reach this fee.
        this.serviceByDiscountType = serviceByDiscountType;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

}
