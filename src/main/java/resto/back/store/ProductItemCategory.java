/*
 * Persisted, cached and XML-serialisable category for product items, with a code, name, short
 * name, a system flag and franchise replication ids. getDefaultCategoryId maps a product's type to
 * one of two predefined categories. Goods, dish, prepared and modifier types map to the goods
 * category, and service and rate types map to the service category. Any other type yields null and
 * logs a warning.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.Named;
import resto.utils.WithCode;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class ProductItemCategory extends PersistedEntity implements WithCode, Named, FranchiseReplicatableEntity {
    private static final Logger LOG = Logger.getLogger(ProductItemCategory.class);

    @Updatable
    @XmlElement
    @NotNull
    private String code;

    @Updatable
    @XmlElement
    @NotNull
    private String name;

    @Updatable
    @XmlElement
    @NotNull
    private String shortName;

    @XmlElement
    private boolean system;

    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Deprecated id still serialised under the XML name originalId and exposed through the
     * franchise getter and setter.
     */
    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Example: a DISH product gets the predefined goods category id, and a RATE product gets the
     * service category id.
     */
    @Nullable
    public static Guid getDefaultCategoryId(@NotNull Product product) {
        final Guid defaultCategoryId;

        switch (product.getType()) {
            case GOODS:
            case DISH:
            case PREPARED:
            case MODIFIER:
                defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId();
                break;

            case SERVICE:
            case RATE:
                defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId();
                break;

            // For a type not listed above, the method logs the product id and type and returns
            // null, so callers must handle a missing category.
            default:
                defaultCategoryId = null;
                LOG.warn(String.format("Can't map Product %s with type '%s' to product item category", product.getId(), product.getType()));
                break;
        }

        return defaultCategoryId;
    }

    @ConstructorWithoutArgs
    public ProductItemCategory() {
        this.code = null;
        this.name = null;
        this.shortName = null;
    }

    public ProductItemCategory(@NotNull Guid id,
                               @NotNull String code,
                               @NotNull String name,
                               @NotNull String shortName,
                               boolean isSystem) {
        // The id is handed to PersistedEntity; the flag is stored as given.
        super(id);
        this.code = code;
        this.name = name;
        this.shortName = shortName;
        this.system = isSystem;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        this.code = code;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getShortName() {
        return shortName;
    }

    public void setShortName(@NotNull String shortName) {
        this.shortName = shortName;
    }

    public boolean isSystem() {
        return system;
    }

    public void setIsSystem(boolean isSystem) {
        this.system = isSystem;
    }

    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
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
