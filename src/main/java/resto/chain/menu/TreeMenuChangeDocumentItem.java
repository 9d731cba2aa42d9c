/*
 * A persisted line of a menu-tree change document: for one product, and optionally one size,
 * across a set of departments it holds the inclusion flag, the new base price, per-price-category
 * prices and inclusion flags, the tax category and other menu attributes. getKey and the two
 * price-list key methods build identity values from departments, product and size, adding the
 * owning document's id only when that document has a schedule. validate checks that an included
 * item has a base price and then hands the prices to the static validatePrices, which reports
 * negative base prices and null or negative category prices. AllFieldsExcludeDepartmentKey copies
 * every field except the departments into the merge helper base class.
 */
package resto.chain.menu;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentItem;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.TaxCategory;
import resto.back.store.WithProductSize;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.db.ConverterGenerics;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

@DataClassEntityField
@Entity
@AccessType("field")
@TableIndexes({
        // Rows are stored clustered by owning document, so all items of one document sit together.
        @TableIndex(columnNames = {"document_id"}, clustered = true)
})
@ConverterGenerics
public class TreeMenuChangeDocumentItem extends resto.db.Entity implements DocumentItem, WithProductSize {

    // Owning document, required; getKey, the price-list key methods and toStringOverride all
    // dereference it.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TreeMenuChangeDocument document;

    // Ordinal of the item, exposed through DocumentItem's getNum/setNum; it takes no part in any
    // key.
    private int num;

    // Whole set is serialized as XML into one column; it is null only after the no-arg constructor
    // until loading or setDepartmentIfNull fills it.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "departments")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    // Defaults to true, and while true validate requires newPrice to be set.
    private boolean including = true;

    /**
     * Цена блюда в целевом ресторане (с учётом размера). Может быть null.
     */
    private BigDecimal newPrice;

    // Both constructors start this as a disabled switchable holding null;
    // AllFieldsExcludeDepartmentKey reads its raw value and enabled flag separately.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<TaxCategory> taxCategory;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CookingPlaceType cookingPlaceType;

    @DefaultBool(false)
    private Boolean isDishOfDay;

    @DefaultBool(false)
    private Boolean isFlyerProgram;

    /**
     * Цена блюда в целевом ресторане (с учётом размера) для каждой категории
     * цен, null означает отсутствие цены в соответствующей категории.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "pricesForCategories")})
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    /**
     * Флаг включения данной группы в соответствующую категорию цен. true -
     * включен, false - не включен, null - заблокирован для редактирования.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "TreeMenuChangeDocumentItem"), @Parameter(name = "fieldName", value = "includeForCategories")})
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, Boolean> includeForCategories = Maps.newHashMap();

    // Has no accessor here; only AllFieldsExcludeDepartmentKey reads it.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid containerId;

    // No-arg constructor for Hibernate; it leaves the non-null fields null, which the suppression
    // acknowledges, and the loader populates them afterwards.
    @SuppressWarnings("NullableProblems")
    protected TreeMenuChangeDocumentItem() {
        document = null;
        departments = null;
        product = null;
        taxCategory = CachedSwitchable.disabled(null); // default
    }

    public TreeMenuChangeDocumentItem(
            @org.jetbrains.annotations.NotNull
                    TreeMenuChangeDocument document,
            int num,
            @org.jetbrains.annotations.NotNull
                    Set<DepartmentEntity> departments,
            @org.jetbrains.annotations.NotNull
                    Product product,
            @Nullable
                    ProductSize productSize
    ) {
        // Each new item gets a freshly generated id.
        super(Guid.next());
        this.document = document;
        this.num = num;
        this.departments = departments;
        this.product = product;
        this.productSize = productSize;
        this.taxCategory = CachedSwitchable.disabled(null); // default
    }

    /**
     * Ключ, по которому элементы документов изменений в дереве меню
     * объединяются.
     *
     * @return ключ
     */
    public @org.jetbrains.annotations.NotNull
    TreeMenuChangeDocumentItemKey getKey() {
        // The document id goes into the key only for scheduled documents. Example: unscheduled
        // documents A and B each holding product P, size S, departments {D1} give equal keys, so
        // their items merge; if A had a schedule its key would carry A's id and differ from B's.
        return new TreeMenuChangeDocumentItemKey(
                departments, product, productSize,
                document.getSchedule() == null ? null : document.getId()
        );
    }

    public @org.jetbrains.annotations.NotNull
    PriceListItemKey getPriceListItemKey(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Same scheduling rule as getKey, but for a single department, so one item yields one
        // price-list key per department in its set.
        return new PriceListItemKey(
                department, product, productSize,
                document.getSchedule() == null ? null : document.getId()
        );
    }

    public @org.jetbrains.annotations.NotNull
    PriceListItemKey getPriceListItemKeyIgnoringSize(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Size is forced to null, so items for sizes S and M of the same product and department
        // give equal keys.
        return new PriceListItemKey(
                department, product, null,
                document.getSchedule() == null ? null : document.getId()
        );
    }


    public @org.jetbrains.annotations.NotNull
    TreeMenuChangeDocument getDocument() {
        return document;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
    }

    public @org.jetbrains.annotations.NotNull
    Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    // Stores the given set itself, not a copy; setDepartmentIfNull may later add into that same
    // set if it is empty.
    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Override
    public @org.jetbrains.annotations.NotNull
    Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public boolean isIncluding() {
        return including;
    }

    public void setIncluding(boolean including) {
        this.including = including;
    }

    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(BigDecimal newPrice) {
        this.newPrice = newPrice;
    }

    public @org.jetbrains.annotations.NotNull
    CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory) {
        this.taxCategory = taxCategory;
    }

    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public void setCookingPlaceType(CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public Boolean isDishOfDay() {
        return isDishOfDay;
    }

    public void setDishOfDay(Boolean dishOfDay) {
        isDishOfDay = dishOfDay;
    }

    public Boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    public void setFlyerProgram(Boolean flyerProgram) {
        isFlyerProgram = flyerProgram;
    }

    /**
     * Валидация цены и цен для категорий цен.
     *
     * @param info валидатор
     */
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // An included item without a base price is an error; the message is the raw condition
        // text, not a localized string.
        if (including && newPrice == null) {
            info.error("including && newPrice == null");
        }
        // Department names joined for the error messages, e.g. {Bar, Hall} becomes "Bar, Hall"
        // (order follows the set's iteration).
        final String departmentNames = departments.
                stream().
                map(CorporatedEntity::getName).
                collect(Collectors.joining(", "));
        // Errors are accumulated in info rather than thrown, so every problem is reported in one
        // pass.
        validatePrices(
                info,
                product.getName(), departmentNames,
                newPrice, pricesForCategories
        );
    }

    // Shared price check: a null base price is accepted, a negative one is an error, and zero
    // passes. Each category entry is checked independently: a null value and a negative value each
    // add their own error. Example: price -1 with {Vip: null, Staff: -5} records three errors;
    // price 0 with {Vip: 10} records none. Category errors come out in the map's iteration order.
    static void validatePrices(
            @org.jetbrains.annotations.NotNull ValidationInfo info,
            String productName,
            String departmentNames,
            @Nullable BigDecimal price,
            @org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories
    ) {
        if (price != null && price.signum() < 0) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.NegativePriceForProduct,
                    new Object[]{productName, departmentNames, price}));
        }
        for (Map.Entry<ClientPriceCategory, BigDecimal> e : pricesForCategories.entrySet()) {
            ClientPriceCategory category = e.getKey();
            BigDecimal priceForCategory = e.getValue();
            if (priceForCategory == null) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductPriceNull,
                        new Object[]{productName, departmentNames, category.getName()}));
            } else if (priceForCategory.signum() < 0) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductPriceNegative,
                        new Object[]{productName, departmentNames, category.getName(),
                                priceForCategory}));
            }
        }
    }

    /**
     * @return цена блюда в целевом ресторане (с учётом размера) для каждой
     * категории цен, null означает отсутствие цены в соответствующей категории
     */
    public @org.jetbrains.annotations.NotNull
    Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        // Read-only view over the live map, so later setPricesForCategories calls show through it.
        return Collections.unmodifiableMap(pricesForCategories);
    }

    /**
     * Установить цену блюда в целевом ресторане (с учётом размера) для каждой
     * категории цен, null означает отсутствие цены в соответствующей категории
     *
     * @param pricesForCategories карта цен по категориям
     */
    public void setPricesForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        // Contents are replaced in place because the field is final; the item keeps no reference
        // to the caller's map.
        this.pricesForCategories.clear();
        this.pricesForCategories.putAll(pricesForCategories);
    }

    /**
     * @return флаг включения данной группы в соответствующую категорию цен.
     * true - включен, false - не включен, null - заблокирован для
     * редактирования.
     */
    public @org.jetbrains.annotations.NotNull
    Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        // Read-only live view, as for the price map.
        return Collections.unmodifiableMap(includeForCategories);
    }

    /**
     * Установить флаг включения данной группы в соответствующую категорию цен.
     * true - включен, false - не включен, null - заблокирован для редактирования.
     *
     * @param includeForCategories карта флагов по категориям цен
     */
    public void setIncludeForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, Boolean> includeForCategories) {
        // Replaces contents in place, as for the price map.
        this.includeForCategories.clear();
        this.includeForCategories.putAll(includeForCategories);
    }

    /**
     * Заполняет отсутствующий или пустой список торговых предприятий.
     *
     * @param rmsDepartment заполняет пустые списки торговых предприятий единым
     *                      значением
     */
    void setDepartmentIfNull(DepartmentEntity rmsDepartment) {
        // Three cases: null becomes a new one-element set, an empty set gets the department added
        // into the existing set, and a non-empty set is left untouched.
        if (this.departments == null)
            this.departments = Sets.newHashSet(rmsDepartment);
        else
            if (this.departments.isEmpty())
                this.departments.add(rmsDepartment);
    }

    @Override
    public String toStringOverride() {
        // Calls getKey, so it needs the document to be set.
        return String.format("%s {%s newPrice=%s}", super.toStringOverride(), getKey(), newPrice);
    }

    /**
     * Реализация TreeMenuChangeDocumentItemMerged, которая учитывает все
     * поля, кроме торговых предприятий.
     */
    public static class AllFieldsExcludeDepartmentKey
        extends TreeMenuChangeDocumentItemMerged<DepartmentEntity, Product, ProductSize,
            TaxCategory, CookingPlaceType, ClientPriceCategory> {
        /**
         * A null and an empty list are passed where the department values would go, so departments
         * play no part; the tax category is split into its raw value and enabled flag, and both
         * maps are passed as the live fields.
         */
        public AllFieldsExcludeDepartmentKey(TreeMenuChangeDocumentItem treeMenuChangeDocumentItem) {
            super(null, Collections.emptyList(),
                    treeMenuChangeDocumentItem.product,
                    treeMenuChangeDocumentItem.productSize,
                    treeMenuChangeDocumentItem.including,
                    treeMenuChangeDocumentItem.newPrice,
                    treeMenuChangeDocumentItem.getTaxCategory().getRaw(),
                    treeMenuChangeDocumentItem.getTaxCategory().isEnabled(),
                    treeMenuChangeDocumentItem.cookingPlaceType,
                    treeMenuChangeDocumentItem.isDishOfDay,
                    treeMenuChangeDocumentItem.isFlyerProgram,
                    treeMenuChangeDocumentItem.pricesForCategories,
                    treeMenuChangeDocumentItem.includeForCategories,
                    treeMenuChangeDocumentItem.containerId
            );
        }
    }
}
