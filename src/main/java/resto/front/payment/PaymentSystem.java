/*
 * Persisted payment system entity holding a localizable friendly name, activation products, a
 * replenish product, an account, an nds percentage and an external flag. As a Spring
 * InitializingBean, an instance created by Spring merges itself into the EntityManager once its
 * properties are set, while PaymentSystemFactoryBean merges a configured prototype.
 * NonCashPaymentType reads the name of its system to fill its card type name.
 */
package resto.front.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.DecimalUtils;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"device", "activationProduct"})
public class PaymentSystem extends LocalizableNamePersistedEntity implements InitializingBean {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue friendlyName;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<Product> activationProducts = new ArrayList<>();

    @Updatable
    private Product replenishProduct;

    @Updatable
    @DefaultNull
    private Account account;

    @Updatable
    @DefaultNull
    private BigDecimal ndsPercent;

    @Updatable
    @DefaultBool(false)
    private boolean external = false;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentSystem() {
    }

    // Uses an empty name and leaves friendlyName and the other fields unset.
    public PaymentSystem(Guid id) {
        super(id, "");
    }

    // Takes the friendly name from a localized message and marks the system as not external.
    public PaymentSystem(Guid guid, String name, LocalizedMessages friendlyName) {
        super(guid, name);
        this.friendlyName = new LocalizableValue(friendlyName);
        this.external = false;
    }

    public PaymentSystem(Guid guid, String name, String friendlyName, boolean external) {
        super(guid, name);
        this.friendlyName = new LocalizableValue(friendlyName);
        this.external = external;
    }

    public String getFriendlyNameLocal() {
        return friendlyName.getValue();
    }

    // Sets a custom value on the existing LocalizableValue rather than replacing it; the argument
    // may be null.
    public void setFriendlyNameLocal(@Nullable String friendlyName) {
        updating();
        this.friendlyName.setCustomValue(friendlyName);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<Product> getActivationProducts() {
        return activationProducts;
    }

    // Stores the given list reference, and the getter hands back that same list.
    public void setActivationProducts(@org.jetbrains.annotations.NotNull List<Product> activationProducts) {
        updating();
        this.activationProducts = activationProducts;
        update();
    }

    public Product getReplenishProduct() {
        return replenishProduct;
    }

    public void setReplenishProduct(Product replenishProduct) {
        updating();
        this.replenishProduct = replenishProduct;
        update();
    }

    // Spring calls this after injecting properties; the entity is merged and saved through the
    // EntityManager, and the returned instance is not kept here.
    @Override
    public void afterPropertiesSet() throws Exception {
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        updating();
        this.account = account;
        update();
    }

    // Passes the stored value through DecimalUtils.guardNulls so that callers get a non-null
    // result even when no percentage was set.
    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return DecimalUtils.guardNulls(ndsPercent);
    }

    public void setNdsPercent(BigDecimal ndsPercent) {
        updating();
        this.ndsPercent = ndsPercent;
        update();
    }

    public boolean isExternal() {
        return this.external;
    }

    public void setIsExternal(boolean isExternal) {
        updating();
        this.external = isExternal;
        update();
    }

    // Compares the name with a predefined constant using Objects.equals, so a null name does not
    // throw.
    public boolean isIikoNet() {
        return Objects.equals(getName(), PaymentSystemNames.IIKO_NET.getName());
    }
}
