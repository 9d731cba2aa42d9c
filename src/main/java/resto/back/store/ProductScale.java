/*
 * Cached persisted entity with a localizable name, an optional default product size and three
 * franchise replication ids. validate adds an error when the default size belongs to a scale with
 * a different id, and does nothing when no default size is set. The franchise ids default to null
 * and are exposed through getters and setters that serialize as uniqueId, originalId and masterId
 * XML elements.
 */
package resto.back.store;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductScale extends LocalizableNamePersistedEntity implements Validatable, FranchiseReplicatableEntity {

    /**
     * Optional; when set, validate requires its scale to have this scale's id.
     */
    @Updatable
    @Nullable
    private ProductSize defaultProductSize;

    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Deprecated but still read and written by its getter and setter.
     */
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductScale() {
    }

    public ProductScale(Guid id, @NotNull String name) {
        super(id, name);
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        if (getDefaultProductSize() != null) {
            // Ids are compared with Objects.equals; example: a size whose scale has id X, checked
            // on a scale with id Y, reports an error naming both the size and its scale.
            if (!Objects.equals(getDefaultProductSize().getProductScale().getId(), getId())) {
                info.error(String.format("defaultProductSize %s belongs to other scale: %s",
                        getDefaultProductSize(),
                        getDefaultProductSize().getProductScale()));
            }
        }
    }

    @Nullable
    public ProductSize getDefaultProductSize() {
        return defaultProductSize;
    }

    public void setDefaultProductSize(@Nullable ProductSize defaultProductSize) {
        this.defaultProductSize = defaultProductSize;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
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
