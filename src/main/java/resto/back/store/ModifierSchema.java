/*
 * Cached persisted entity with a localizable name, holding an optional product scale, a list of
 * choice bindings as modifiers, a splittable-product flag and three franchise replication IDs. The
 * modifiers list is created in an instance initializer, is final and is returned directly, so
 * callers edit it in place. setProductScale and setSplittableProduct wrap their assignment in
 * updating() and update(), while the franchise ID setters assign directly.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.ChoiceBinding;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ModifierSchema extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {
    @DefaultNull
    @Updatable
    @Nullable
    private ProductScale productScale;

    /**
     * Never null: the instance initializer creates it for every constructor, including the
     * implicit no-argument one.
     */
    @Updatable
    @NotNull
    private final List<ChoiceBinding> modifiers;

    @Updatable
    private boolean splittableProduct;

    /**
     * The XML element names uniqueId, originalId and masterId map to the three franchise fields.
     */
    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @XmlElement(name = "originalId")
    @DefaultNull
    @Deprecated
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    {
        modifiers = new ArrayList<>();
    }

    @NotNull
    public List<ChoiceBinding> getModifiers() {
        // Returns the field itself, not a copy, so changes through it alter this entity's list.
        return modifiers;
    }

    @Nullable
    public ProductScale getProductScale() {
        return productScale;
    }

    public void setProductScale(@Nullable ProductScale productScale) {
        // The assignment sits between updating() and update(), the same order setSplittableProduct
        // uses.
        updating();

        this.productScale = productScale;

        update();
    }

    public boolean isSplittableProduct() {
        return splittableProduct;
    }

    public void setSplittableProduct(boolean splittableProduct) {
        updating();

        this.splittableProduct = splittableProduct;

        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return this.franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return this.franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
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
