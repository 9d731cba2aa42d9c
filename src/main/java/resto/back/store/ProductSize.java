/*
 * A cached, persisted size of a dish that belongs to one ProductScale and carries a sort priority,
 * a localizable short name and the franchise replication identifiers. ID_COMPARATOR orders sizes
 * by their scale's id, then by priority, then by their own id. An object made by the protected
 * no-argument constructor returns null from the @NotNull getProductScale and getShortName.
 */
package resto.back.store;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

/**
 * Класс «размер блюда».
 */

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductSize extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Keeps the sizes of one scale together and sorts them by priority; for example, priorities 1
     * and 2 in the same scale come out as 1, then 2. The id breaks ties, so two different sizes
     * never compare as equal, which a TreeMap keyed by this comparator relies on. A size whose
     * scale is null throws here.
     */
    public static final Comparator<ProductSize> ID_COMPARATOR = Comparator.<ProductSize, Guid> comparing(productSize -> productSize.getProductScale().getId())
            .thenComparing(ProductSize::getPriority)
            .thenComparing(ProductSize::getId);

    @NotNull
    private final ProductScale productScale;

    /**
     * Mutable sort order within the scale and the second key of ID_COMPARATOR.
     */
    @Updatable
    private int priority;

    @Updatable
    @NotNull
    private LocalizableValue shortName;

    /**
     * These three ids are written to XML as uniqueId, originalId and masterId rather than under
     * the field names.
     */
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

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductSize() {
        productScale = null;
        shortName = null;
    }

    /**
     * Создает объект размера блюда.
     *
     * @param id ID размера блюда.
     * @param productScale Шкала размеров.
     * @param priority Показатель сортировки.
     * @param name Название размера блюда.
     * @param shortName Короткое название размера блюда.
     */
    public ProductSize(@NotNull Guid id, @NotNull ProductScale productScale, int priority, @NotNull String name, @NotNull String shortName) {
        // The full name goes to the superclass, while the short name is wrapped into a
        // LocalizableValue here.
        super(id, name);
        this.productScale = productScale;
        this.priority = priority;
        this.shortName = new LocalizableValue(shortName);
    }

    @NotNull
    public ProductScale getProductScale() {
        return productScale;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @NotNull
    public LocalizableValue getShortName() {
        return shortName;
    }

    public void setShortName(@NotNull LocalizableValue shortName) {
        this.shortName = shortName;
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

    @Override
    protected String toStringOverride() {
        // Produces the default description followed by text such as 'Pizza: 2. Medium (M)', which
        // is the scale name, priority, name and short name.
        return String.format("%s '%s: %d. %s (%s)'", super.defaultToString(), getProductScale().getName(), getPriority(), getName(), getShortName().getValue());
    }
}
