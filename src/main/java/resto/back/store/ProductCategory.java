/*
 * Persisted, root-cached product category with a localizable name, which also carries the three
 * franchise identifiers of FranchiseReplicatableEntity. Each identifier is a nullable Guid that
 * defaults to null and is written to XML under a short element name. The accessors only read and
 * write the fields and call no save or update step.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class ProductCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    @DefaultNull @XmlElement(name = "uniqueId") @Nullable
    private Guid franchiseUniqueId;

    /**
     * Deprecated but still serialized as originalId. Its accessors suppress the deprecation
     * warning because they override interface methods that read and write it.
     */
    @Deprecated @DefaultNull @XmlElement(name = "originalId")
    @Nullable private Guid franchiseOriginalId;

    @DefaultNull @XmlElement(name = "masterId")
    @Nullable private Guid franchiseMasterId;

    /**
     * Leaves every franchise identifier null and the name unset.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public ProductCategory() {
    }

    /**
     * Creates a category with a known id and name but does not save it.
     */
    public ProductCategory(Guid id, String name) {
        super(id, name);
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable final Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    @Deprecated
    public Guid getFranchiseOriginalId() {
        //noinspection deprecation
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable final Guid franchiseOriginalId) {
        //noinspection deprecation
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable final Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
