/*
 * Persisted, root-cached group in the product tree, whose type tells whether it holds products or
 * modifiers. Its main rule is that the parent chain stays free of cycles: setParent rejects
 * self-parenting and any parent whose ancestors repeat a group, and validate reports such a repeat
 * in the stored chain. Child groups and products are fetched through the products DAO, not held in
 * fields. Visibility comes from a department filter on a root group; groups with a parent use the
 * inherited check.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.dao.ProductsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.ChoiceBinding;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"choices", "isCharacteristicGroup", "includedInMenu", "choiceGroup", "groups", "products", "dateCreated", "dateModified", "sections"})
@XmlRootElement
public class ProductGroup extends ProductTreeEntity {

    @org.jetbrains.annotations.NotNull
    @Updatable
    @NotNull
    @XmlElement
    private ProductGroupType type;

    @DefaultBool(true)
    @Updatable
    @XmlElement
    private boolean includeInReport;

    /**
     * Флаг, обозначает является ли группа корневой для сетевых товаров на разных точках
     */
    @Updatable
    @XmlElement
    @DefaultBool(false)
    private boolean isChainRoot;

    // isVisibleFor reads this only when the group has no parent.
    @Nullable
    @Updatable
    @DefaultNull
    private DepartmentFilter visibilityFilter;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductGroup() {
        type = null;
    }

    // Creates a PRODUCTS group and assigns parent directly, not through setParent, so no cycle
    // check runs here. The group is saved only when save is true.
    public ProductGroup(@Nullable ProductGroup parent, String name, @Nullable String num, boolean save) {
        super(name);
        type = ProductGroupType.PRODUCTS;
        this.parent = parent;
        this.num = num;
        if (save) {
            save();
        }
    }

    // Creates an unsaved PRODUCTS group with a known id under the given parent.
    public ProductGroup(Guid id, String name, @Nullable ProductGroup parent) {
        super(id, name);
        this.type = ProductGroupType.PRODUCTS;
        this.parent = parent;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Walks up from the stored parent, which catches a cycle that reached the chain without
        // passing through setParent. It records an error on info instead of throwing, so
        // validation can collect it with other problems.
        super.validate(info);
        List<ProductGroup> cycle = getCycleOrNull(getParent());
        if (cycle != null) {
            info.error(String.format("Cycle detected: %s (from child to parent)", cycle));
        }
    }

    @Override
    public void setParent(@Nullable ProductGroup newParent) {
        // Checked first so that self-reference gets its own message; getCycleOrNull would
        // otherwise report it as [this, this].
        if (Objects.equals(this, newParent)) {
            throw DisplayableException.error(RestoServerErrors.ProductGroup_self_reference_detected);
        }
        List<ProductGroup> cycle = getCycleOrNull(newParent);
        if (cycle != null) {

            // The user-facing message joins the group names from child to parent with arrows, for
            // example A -> B -> A. The format call adds a separate English text that names both
            // groups and the whole cycle.
            throw DisplayableException.message(RestoServerErrors.ProductGroup_cyclic_reference_detected,
                    cycle.stream()
                            .map(LocalizableNamePersistedEntity::getName)
                            .collect(Collectors.joining(" -> ")))
                    .format("Cannot set parent of %s to %s. Cycle detected: %s (from child to parent)", this, newParent, cycle);
        }
        // Reached only when the new parent chain has no repeated group.
        super.setParent(newParent);
    }

    // returns null if there is no cycle, otherwise, list contains cycle path, somewhat like [child, grandParent, child], from child to parent
    // list is guaranteed to be at least 2 elements long
    @Nullable
    private List<ProductGroup> getCycleOrNull(@Nullable ProductGroup newParent) {
        // LinkedHashSet keeps insertion order, so the returned list reads as the path walked
        // upward from this group.
        LinkedHashSet<ProductGroup> cycleDetectionSet = new LinkedHashSet<>();
        cycleDetectionSet.add(this);
        // Stops at the first group that is already in the set, which also keeps a looped chain
        // from walking forever. For example, with this = C, newParent B, B's parent A and A's
        // parent C, it adds B and A, fails on C and returns [C, B, A, C]. A loop higher up that
        // misses this group is reported too, as in [C, B, A, B]. A null newParent returns null.
        for (ProductGroup group = newParent; group != null; group = group.getParent()) {
            if (!cycleDetectionSet.add(group)) {
                List<ProductGroup> cycle = new ArrayList<>(cycleDetectionSet);
                cycle.add(group); // last element is a second occurrence of the repeated node
                return cycle;
            }
        }
        return null;
    }

    @org.jetbrains.annotations.NotNull
    public ProductGroupType getType() {
        //noinspection ConstantConditions
        return type;
    }

    public void setType(@org.jetbrains.annotations.NotNull ProductGroupType type) {
        // updating() runs before the field changes and update() after; the same pair brackets the
        // changes in setIncludeInReport and setChainRoot.
        updating();
        this.type = type;
        update();
    }

    public boolean isIncludeInReport() {
        return includeInReport;
    }

    public void setIncludeInReport(boolean includeInReport) {
        updating();
        this.includeInReport = includeInReport;
        update();
    }

    public boolean isChainRoot() {
        return isChainRoot;
    }

    public void setChainRoot(boolean chainRoot) {
        updating();
        isChainRoot = chainRoot;
        update();
    }

    public Collection<ProductGroup> getChildGroups() {
        // Asks the DAO on each call instead of reading a field on this entity.
        return RestoServiceLocator.get(ProductsDao.class).getChildGroups(this);
    }

    public Collection<Product> getChildProducts() {
        return RestoServiceLocator.get(ProductsDao.class).getChildProducts(this);
    }

    @Override
    public List<ChoiceBinding> getModifiers() {
        // Groups carry no modifier bindings. A new empty list is returned on each call, so adding
        // to it does not affect the group.
        return new ArrayList<>();
    }

    /**
     * Видимость набора.
     *
     * <p>Если {@code null}, то видимость не ограничивается фильтром.
     */
    @Nullable
    public DepartmentFilter getVisibilityFilter() {
        return visibilityFilter;
    }

    /**
     * Указывает видимость набора. Значение null указывает что видимость не ограничивается.
     */
    public void setVisibilityFilter(@Nullable DepartmentFilter visibilityFilter) {
        this.visibilityFilter = visibilityFilter;
    }

    /**
     * Видим ли набор на заданном подразделении.
     */
    @Override
    public boolean isVisibleFor(DepartmentEntity department) {
        // For example, a root whose filter rejects the department is hidden from it, and a root
        // with a null filter is visible. A child group ignores its own filter and uses the
        // inherited rule.
        return getParent() != null ? super.isVisibleFor(department)
                // ограничения фильтра проверяем только для корня
                : visibilityFilter == null || visibilityFilter.apply(department);
    }

    @Override
    protected String toStringOverride() {
        return getName() + " (" + type.name() + ')';
    }
}
