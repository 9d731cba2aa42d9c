/*
 * Persistent, cached price-list entry that fixes the price and inclusion of one product,
 * optionally in one size, at one department for the period inherited from its
 * TreeMenuChangeDocument. The constructor takes the date limit, schedule and scheduled-document id
 * from that document, so an entry from a scheduled document carries that id in both the entity and
 * its PriceListItemKey, which keeps it apart from an unscheduled entry for the same product.
 * Per-category prices and inclusion flags live in two owned maps. Setters replace them wholesale,
 * and readers get unmodifiable views or copies without deleted categories. validate checks the
 * main price against the inclusion flag before running the shared price checks.
 */
package resto.chain.menu;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.TaxCategory;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.dao.DocumentBasedTimeTableItem;
import resto.chain.menu.dao.PriceListTable;
import resto.db.ConverterGenerics;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.ProductHelper;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationInfo;

/**
 * Запись в прайс-листе.
 */

@Entity
@AccessType("field")
@RootCachedEntity(loader = PriceListTable.PriceListItemLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"dateTo", "department"}, clustered = true)
})
@DependsOn(TreeMenuChangeDocument.class)
@ConverterGenerics
public class PriceListItem
        extends DocumentBasedTimeTableItem<TreeMenuChangeDocument, PriceListItemKey>
        implements Departmentable, WithProductSize {

    // Typed property names for queries on this entity; each string must match the field name
    // declared below.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Product> PRODUCT = new Property<>("product");
    public static final Property<ProductSize> PRODUCT_SIZE = new Property<>("productSize");
    public static final Property<Boolean> INCLUDED = new Property<>("included");
    public static final Property<Guid> SCHEDULED_DOCUMENT = new Property<>("scheduledDocument");


    // Guava Function from an entry to its department id; it goes through getDepartment, so an
    // entry without a department throws IllegalStateException.
    public static final Function<PriceListItem, Guid> FUNCTION_DEPARTMENT_ID = new Function<PriceListItem, Guid>() {
        @Override
        public Guid apply(@org.jetbrains.annotations.NotNull PriceListItem item) {
            return item.getDepartment().getId();
        }
    };

    // Goes through getProduct, so it throws IllegalStateException when no product is set.
    public static final Function<PriceListItem, Product> FUNCTION_PRODUCT = new Function<PriceListItem, Product>() {
        @Override
        public Product apply(@org.jetbrains.annotations.NotNull PriceListItem item) {
            return item.getProduct();
        }
    };

    // Upper bound of the validity period, copied from the creating document; it is null only in
    // the no-argument instance, where getDateToLimit throws.
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateToLimit;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    // Null means no specific size; isDefaultSize counts that as default only when the product has
    // no scale.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    // Id of the creating document when that document is scheduled, otherwise null; it is part of
    // the key and drives isScheduled.
    @Column(name = "scheduledDocument")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid scheduledDocument;

    // Read-only value the database computes from the scheduled document's schedule column; with no
    // scheduled document the subquery matches no row and the value is null. The constructor sets
    // it directly from the document, so a new, unsaved entry already has it.
    @Formula("(SELECT tmcd.schedule FROM TreeMenuChangeDocument tmcd WHERE tmcd.id = scheduledDocument)")
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "schedule")})
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;

    // Stays null for an excluded entry, because the constructor stores a price only when included
    // is true.
    private BigDecimal price;

    private boolean included;

    // The map is final and never reassigned, so the setters clear and refill this same instance.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "pricesForCategories")})
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "PriceListItem"), @Parameter(name = "fieldName", value = "includeForCategories")})
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, Boolean> includeForCategories = Maps.newHashMap();

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<TaxCategory> taxCategory;

    // Boxed, with a false database default; isFlyerProgram turns null into false, while
    // isDishOfDay returns the stored Boolean unchanged, which can be null.
    @DefaultBool(false)
    private Boolean isDishOfDay;

    @DefaultBool(false)
    private Boolean isFlyerProgram;

    // Clones the entry under its own id, then swaps in category maps that hold only non-deleted
    // categories, each a fresh HashMap.
    public PriceListItem copyWithoutDeletedCategories() {
        final PriceListItem itemCopy = (PriceListItem) deepClone(getId());
        itemCopy.setIncludeForCategories(getIncludeForCategoriesNotDeleted());
        itemCopy.setPricesForCategories(getPricesForCategoriesNotDeleted());
        return itemCopy;
    }

    // No-argument form for persistence; the required references stay null, so the guarding getters
    // throw and getKey returns null until they are loaded.
    protected PriceListItem() {
        department = null;
        product = null;
        dateToLimit = null;
        taxCategory = CachedSwitchable.disabled(null);
    }

    // Example: included=false with price 120 stores a null price, so the entry passes the
    // excluded-price check in validate. Null category maps leave the owned maps empty. Non-null
    // ones are copied in entry by entry, so later changes to the caller's maps do not reach this
    // entry.
    public PriceListItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument document,
                         Date dateFrom,
                         @org.jetbrains.annotations.NotNull DepartmentEntity department,
                         @org.jetbrains.annotations.NotNull Product product,
                         @Nullable ProductSize productSize,
                         BigDecimal price,
                         boolean included,
                         @Nullable Map<ClientPriceCategory, BigDecimal> pricesForCategories,
                         @Nullable Map<ClientPriceCategory, Boolean> includeForCategories,
                         @org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory,
                         Boolean isDishOfDay,
                         Boolean isFlyerProgram) {
        super(document, dateFrom);

        this.dateToLimit = document.getDateToLimit();
        this.department = department;
        this.product = product;
        this.productSize = productSize;
        this.scheduledDocument = document.isScheduled() ? document.getId() : null;
        this.schedule = document.getSchedule();
        
        if(included) {
            this.price = price;
        }

        this.included = included;

        if (pricesForCategories != null) {
            this.pricesForCategories.putAll(pricesForCategories);
        }
        if (includeForCategories != null) {
            this.includeForCategories.putAll(includeForCategories);
        }
        this.taxCategory = taxCategory;
        this.isDishOfDay = isDishOfDay;
        this.isFlyerProgram = isFlyerProgram;
    }

    public int getItemsCount() {
        return 0;
    }

    // Builds a new key on every call from department, product, size and scheduled-document id; it
    // returns null while product or department is unset.
    @Override
    public PriceListItemKey getKey() {
        if (product == null || department == null) return null;
        return new PriceListItemKey(department, product, productSize, scheduledDocument == null ? null : scheduledDocument);
    }

    // Treats a null result from ProductSizeKey.of as an illegal state instead of passing null on.
    @org.jetbrains.annotations.NotNull
    public ProductSizeKey getProductSizeKey() {
        final ProductSizeKey key = ProductSizeKey.of(product, productSize);

        if (key == null) {
            throw new IllegalStateException();
        }

        return key;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        final Date dateToLimit = this.dateToLimit;

        if (dateToLimit == null) {
            throw new IllegalStateException();
        }

        return dateToLimit;
    }

    public void setDateToLimit(@org.jetbrains.annotations.NotNull Date dateToLimit) {
        this.dateToLimit = DateUtils.copyDateNotNull(dateToLimit);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        final DepartmentEntity department = this.department;

        if (department == null) {
            throw new IllegalStateException();
        }

        return department;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        final Product product = this.product;

        if (product == null) {
            throw new IllegalStateException();
        }

        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    // With no scale, only an entry without a size is default. With a scale, a missing size or no
    // active sizes of that scale gives false. The default is the scale's own default when it is
    // active, otherwise the first active size in ProductHelper's order. Example: sizes S, M and L,
    // default M inactive, S and L active: S becomes the default, so an entry sized S returns true
    // and one sized L returns false.
    public boolean isDefaultSize() {
        final ProductScale scale = product.getProductScale();

        if (scale == null) {
            return productSize == null;
        }

        if (productSize == null) {
            return false;
        }

        final Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product)
                .stream()
                .filter(productSize -> Objects.equals(productSize.getProductScale(), scale))
                .collect(Collectors.toList());

        if (activeProductSizes.isEmpty()) {
            return false;
        }

        ProductSize defaultProductSize = scale.getDefaultProductSize();

        if (defaultProductSize == null || !activeProductSizes.contains(defaultProductSize)) {
            defaultProductSize = activeProductSizes.iterator().next();
        }

        return Objects.equals(productSize, defaultProductSize);
    }

    // True exactly when the entry came from a scheduled document.
    public boolean isScheduled() {
        return scheduledDocument != null;
    }

    @Nullable
    public Guid getScheduledDocument() {
        return scheduledDocument;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean isIncluded() {
        return included;
    }

    // The view tracks the live map, so later setter calls show through a view returned earlier;
    // changes go only through setPricesForCategories.
    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return Collections.unmodifiableMap(pricesForCategories);
    }

    // Clears before copying, so the entry ends up with exactly the given entries.
    public void setPricesForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        this.pricesForCategories.clear();
        this.pricesForCategories.putAll(pricesForCategories);
    }

    // Maps.filterEntries returns a live filtered view, so its entries are copied into a new
    // HashMap; the caller gets a detached, mutable map.
    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategoriesNotDeleted() {
        final Map<ClientPriceCategory, BigDecimal> result = Maps.filterEntries(pricesForCategories,
                (entry) -> !entry.getKey().isDeleted());

        return new HashMap<>(result);
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        return Collections.unmodifiableMap(includeForCategories);
    }

    public void setIncludeForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, Boolean> includeForCategories) {
        this.includeForCategories.clear();
        this.includeForCategories.putAll(includeForCategories);
    }

    // Same filtering as getPricesForCategoriesNotDeleted, applied to the inclusion flags.
    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategoriesNotDeleted() {
        final Map<ClientPriceCategory, Boolean> result = Maps.filterEntries(includeForCategories,
                (entry) -> !entry.getKey().isDeleted());

        return new HashMap<>(result);
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        final CachedSwitchable<TaxCategory> taxCategory = this.taxCategory;

        if (taxCategory == null) {
            throw new IllegalStateException();
        }

        return taxCategory;
    }

    public Boolean isDishOfDay() {
        return isDishOfDay;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram == null ? false : isFlyerProgram;
    }

    // Inherited checks run first. Then an excluded entry that still has a price is reported with
    // its product name and price. Last, the main and per-category prices go to the shared
    // TreeMenuChangeDocumentItem check, along with the product and department names.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);

        if (!isIncluded() && (getPrice() != null)) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ToEliminateProductPriceIsNotEmpty, product.getName(), getPrice()));
        }

        TreeMenuChangeDocumentItem.validatePrices(info, product.getName(), this.department.getName(), this.price, this.pricesForCategories);
    }
}
