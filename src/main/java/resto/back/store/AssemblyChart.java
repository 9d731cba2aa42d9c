/*
 * Persistent recipe chart that says how much of a product one assembly yields and which component
 * items, per department and product size, go into it. Fields hold the yield, the item list, the
 * write-off strategy with its optional store specification, descriptive texts, a picture and
 * franchise replication ids. beforeSave normalizes these before persisting. getFullOut turns items
 * into an output weight, recursing into component charts found through AssemblyChartTable. The
 * static compute helpers combine the stored strategy and specification into a DIRECT or ASSEMBLE
 * decision. The products-map methods total item amounts for a department.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlElement;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.ProductsMap;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.OrderedHibernateEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.MathStrategy;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@AccessType("field")
@TableIndexes({
    // Кластерный индекс по продукту и дате начала действия технкарты
    @TableIndex(columnNames = {"product", "dateFrom"}, clustered = true)
})
public class AssemblyChart extends AbstractProductChart<AssemblyChartItem> implements CachedEntityWithItems, FranchiseReplicatableEntity, WithSavedImage {

    // Typed property keys whose string names match the fields outputComment and picture; renaming
    // either field means updating the matching string here.
    public static final Property<String> OUTPUT_COMMENT = new Property<>("outputComment");
    public static final Property<SavedImageInfo> PICTURE = new Property<>("picture");

    // Выход технкарты: количество продукта, получаемое на выходе
    @NotNull
    @DefaultNumber(1)
    private BigDecimal assembledAmount = BigDecimal.ONE;

    // Stored raw and nullable; getWriteoffStrategy substitutes DEFAULT for null. beforeSave may
    // overwrite whatever the caller set with ASSEMBLE.
    private ProductWriteoffStrategy writeoffStrategy;

    // Persisted as serialized XML through a custom Hibernate type. Null means no stores are
    // selected for direct write-off unless the base strategy is DIRECT (see
    // computeDirectWriteoffStoreSpecification).
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
        @Parameter(name = "className", value = "AssemblyChart"),
        @Parameter(name = "fieldName", value = "directWriteoffStoreSpecification")
    })
    @DefaultNull
    private StoreSpecification directWriteoffStoreSpecification;

    // Null only on instances built by the no-arg constructor until the persistence layer fills it
    // in; both public constructors set it.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy;

    // Stored as the enum constant name in a 10-character column, so any constant added to this
    // enum must have a name that fits.
    @SuppressWarnings("NullableProblems")
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private AssemblyChartVersionCompatibility versionCompatibility;


    // Список элементов техкарты

    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "assemblyChart")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = OrderedHibernateEntity.SortWeightComparator.class)
    protected List<AssemblyChartItem> items;

    // Описание технологии приготовления
    @Type(type = "text")
    @DefaultString("")
    private String technologyDescription;

    // Описание (комментарий выходного продукта)
    @Column(length = 2_000)
    @DefaultString("")
    private String description;

    // внешний вид
    @Column(length = 2_000)
    @DefaultString("")
    private String appearance;

    // Органолептические показатели (консистенция)
    @Column(length = 2_000)
    @DefaultString("")
    private String organoleptic;

    // комментарий выдачи
    @Column(length = 2_000)
    @DefaultString("")
    private String outputComment;

    // The embedded image id is mapped to a column named "picture"; getImageIds builds its result
    // from this value.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "imageId", column = @Column(name = "picture"))
    })
    private SavedImageInfo picture;

    // Exposed in XML under the element name uniqueId rather than the field name.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "uniqueId")     //Для франчайзингового ключа
    private Guid franchiseUniqueId;    //Оригинальный (изначальный) ID для франчайзингового обмена.

    @Deprecated
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "originalId")  //Оригинальный (изначальный) ID для франчайзингового обмена.
    private Guid franchiseOriginalId;

    // Exposed in XML as masterId.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;    //ID владельца сущности в контексте франчайзинговой репликации.

    // Leaves items, productSizeAssemblyStrategy and versionCompatibility null, so this instance is
    // only usable after the persistence layer populates it.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AssemblyChart() {
        super();
        this.productSizeAssemblyStrategy = null;
        this.versionCompatibility = null;
    }

    // Starts with an empty item list, the COMMON size strategy and V_7_0 compatibility.
    public AssemblyChart(Date applyingDate, Product product) {
        super(applyingDate, product);
        items = new ArrayList<>();
        this.productSizeAssemblyStrategy = ProductSizeAssemblyStrategy.COMMON;
        this.versionCompatibility = AssemblyChartVersionCompatibility.V_7_0;
    }

    // Same defaults as the other public constructor, but the caller supplies the id and the size
    // strategy.
    public AssemblyChart(Guid id, Date applyingDate, Product product, @org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        super(id, applyingDate, product);
        items = new ArrayList<>();
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
        this.versionCompatibility = AssemblyChartVersionCompatibility.V_7_0;
    }

    // Reads the raw list through tryGetSize rather than through getItems.
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public void beforeSave() {
        // The superclass hook runs first, and the item loop below then normalizes each child.
        super.beforeSave();
        description = HibernateUtil.trimComment(description);

        // при задании спецификации прямого списания меняем стратегию списания на "По ТК"
        if (directWriteoffStoreSpecification != null && !directWriteoffStoreSpecification.getPredicate().isAlwaysTrue()) {
            writeoffStrategy = ProductWriteoffStrategy.ASSEMBLE;
        }
        // для продуктов типа SERVICE и RATE устанавливаем стратегию списания "По ТК"
        if (product.getType() == ProductType.SERVICE || product.getType() == ProductType.RATE) {
            writeoffStrategy = ProductWriteoffStrategy.ASSEMBLE;
        }
        // Every item is visited, whatever department predicate it has.
        for (AssemblyChartItem item : getItems()) {
            // Outside DB mode each item gets a fresh Guid on every save, so item ids do not
            // persist from one save to the next there.
            if (!RestoServiceLocator.DB_MODE) {
                item.setId(Guid.next());
            }
            item.beforeSave();
        }
        // Rounded last with the assembly-chart math strategy, so the stored yield always has that
        // strategy's precision.
        assembledAmount = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(assembledAmount);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);
        // Goes through the getter, so a null amount counts as 1 and passes. Zero or a negative
        // value is reported to info instead of thrown.
        if (getAssembledAmount().signum() <= 0) {
            info.error("Illegal value for field assembledAmount: " + this.assembledAmount, null);
        }
    }

    public BigDecimal getAssembledAmount() {
        // Falls back to 1, matching the column default declared on the field.
        return assembledAmount != null ? assembledAmount : BigDecimal.ONE;
    }

    public void setAssembledAmount(BigDecimal assembledAmount) {
        // Zero and negative values throw; a null argument fails with a NullPointerException from
        // signum.
        if (assembledAmount.signum() <= 0)
            throw Exceptions.illegalArgument("assembled amount must be positive: %s", assembledAmount);

        this.assembledAmount = assembledAmount;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<AssemblyChartItem> getItemsForDepartmentOrBaseItems(@Nullable DepartmentEntity department) {
        // Builds a new list, so callers may change it without touching the chart. The department,
        // possibly null, goes straight to each item's predicate.
        return getItems().stream()
                .filter(item -> item.getDepartmentPredicate().isSatisfiedBy(department))
                .collect(Collectors.toList());
    }

    public BigDecimal getFullOut(@org.jetbrains.annotations.NotNull DepartmentEntity department, Date date) {
        // Если продукт весовой
        if (product.isCalculateUnitWeight()) {
            // компоненты
            Collection<AssemblyChartItem> chartItems = getItemsForDepartmentOrBaseItems(department);

            BigDecimal fullOut = BigDecimal.ZERO;

            for (AssemblyChartItem item : chartItems) {
                // если вес элемента тоже вычисляется по его технкарте
                if (item.product.isCalculateUnitWeight()) {
                    // пробуем пережевать этот полуфабрикат еще ниже
                    AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getChart(item.product, date);

                    if (assemblyChart != null)
                        fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), assemblyChart.getFullOut(department, date)));
                    else
                        fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()));

                } else
                    fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()));
            }
            return fullOut;
        } else // В противном случае выход = количество на выходе * вес единицы продукта
            return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(getAssembledAmount(), product.getUnitWeight());
    }

    // Uses only the yield and the unit weight and never looks at the items.
    public BigDecimal getFullOutByAssembledAmount() {
        return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(getAssembledAmount(), product.getUnitWeight());
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public BigDecimal getFullOut() {
        // если продукт весовой
        if (product.isCalculateUnitWeight()) {
            // компоненты
            BigDecimal fullOut = BigDecimal.ZERO;

            for (AssemblyChartItem item : getItems()) {
                fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()));
            }
            return fullOut;
        } else { // В противном случае выход = количество на выходе * вес единицы продукта
            return getFullOutByAssembledAmount();
        }
    }

    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable Store store) {
        // Passes the raw nullable writeoffStrategy, not the DEFAULT-substituted getter value, so
        // the result is always DIRECT or ASSEMBLE.
        return computeWriteoffStrategyFor(store, writeoffStrategy, directWriteoffStoreSpecification);
    }

    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable DepartmentEntity department) {
        return computeWriteoffStrategyFor(department, writeoffStrategy, directWriteoffStoreSpecification);
    }

    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategy() {
        // A null strategy is reported as DEFAULT.
        return writeoffStrategy != null ? writeoffStrategy : ProductWriteoffStrategy.DEFAULT;
    }

    public void setWriteoffStrategy(@Nullable ProductWriteoffStrategy writeoffStrategy) {
        this.writeoffStrategy = writeoffStrategy;
    }

    @Nullable
    public StoreSpecification getDirectWriteoffStoreSpecification() {
        return directWriteoffStoreSpecification;
    }

    public void setDirectWriteoffStoreSpecification(@Nullable StoreSpecification directWriteoffStoreSpecification) {
        this.directWriteoffStoreSpecification = directWriteoffStoreSpecification;
    }

    @Override
    public AssemblyChartItem addItem(Product productArg, BigDecimal amount) {
        // Uses the default product size and a new Guid.
        return addItem(Guid.next(), productArg, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, amount);
    }

    public AssemblyChartItem addItem(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull Product productArg, @Nullable ProductSize productSizeSpecification, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // The same amount fills all three amount arguments. The current item count is passed as
        // the sort position, so the new item sorts after the existing ones.
        AssemblyChartItem item = new AssemblyChartItem(
                id, productArg, productSizeSpecification,
                amount, amount, amount, getItems().size(),
                BigDecimal.ZERO, null);

        addItem(item);

        return item;
    }

    @Override
    protected List<AssemblyChartItem> getModifiableItems() {
        // Returns the live persisted list, so base-class item changes act directly on the mapped
        // collection.
        return items;
    }

    public String getOutputComment() {
        return outputComment;
    }

    public void setOutputComment(String outputComment) {
        this.outputComment = outputComment;
    }

    /**
     * Возвращает карту продуктов, которые потребуются при приготовлении продукта по текущей сборной,
     * с указанием количеств.
     *
     * @param department отделение, для которого отбираются элементы; null — без учёта отделения
     */
    public ProductsMap getProductsMap(@Nullable DepartmentEntity department) {
        // With no department the stored strategy (or DEFAULT) selects the mode. With a department
        // the computed DIRECT or ASSEMBLE decision for that department is used instead.
        ProductsMap.Mode mode = ProductsMap.Mode.byStrategies(
                department == null
                        ? getWriteoffStrategy()
                        : getWriteoffStrategyFor(department),
                getProductSizeAssemblyStrategy());
        ProductsMap result = new ProductsMap(DecimalVectorSpace.DECIMALS, mode);
        for (AssemblyChartItem item : items) {
            // A null department includes every item without consulting its predicate.
            // getItemsForDepartmentOrBaseItems behaves differently: it passes null on to the
            // predicate.
            if (department == null || item.getDepartmentPredicate().isSatisfiedBy(department)) {
                // Items without a size specification are accumulated into the common map. The rest
                // get one amount map per size, created on first use through the result's factory
                // so they share its vector space.
                if (item.getProductSizeSpecification() == null) {
                    result.getCommon().add(item.getProduct(), item.getAmountIn());
                } else {
                    Map<ProductSize, AmountMap<Product, BigDecimal>> specifics = result.getSpecific();
                    AmountMap<Product, BigDecimal> amountMap = specifics.computeIfAbsent(item.getProductSizeSpecification(), ps -> result.newAmountMap());
                    amountMap.add(item.getProduct(), item.getAmountIn());
                }
            }
        }
        return result;
    }

    /**
     * Возвращает карту продуктов, которые потребуются при приготовлении продукта по текущей сборной,
     * с указанием количеств.
     *
     * @param department отделение, для которого отбираются элементы
     * @param strategy стратегия для получения количеств при вызове getBaseAmount
     */
    public AmountMap<Product, BigDecimal> getProductsMapFor(DepartmentEntity department, MathStrategy<BigDecimal> strategy) {
        // Unlike getProductsMap, amounts come from getBaseAmount under the given strategy rather
        // than amountIn, and there is no split by product size.
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        for (AssemblyChartItem item : items) {
            if (item.getDepartmentPredicate().isSatisfiedBy(department)) {
                result.add(item.getProduct(), item.getBaseAmount(strategy));
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification getEffectiveDirectWriteoffStoreSpecification() {
        // Passes the raw fields, so a DIRECT base strategy makes the effective specification the
        // Any specification.
        return computeDirectWriteoffStoreSpecification(
                writeoffStrategy,
                directWriteoffStoreSpecification);
    }

    @org.jetbrains.annotations.NotNull
    public static ProductWriteoffStrategy computeWriteoffStrategyFor(@Nullable Store store,
                                                                     @Nullable ProductWriteoffStrategy baseWriteoffStrategy,
                                                                     @Nullable StoreSpecification directWriteoffStoreSpecification) {
        StoreSpecification effectiveDirectWriteoffStoreSpecification =
                computeDirectWriteoffStoreSpecification(baseWriteoffStrategy, directWriteoffStoreSpecification);
        // Any store satisfying the effective specification gets DIRECT, and every other store gets
        // ASSEMBLE; this helper never returns DEFAULT.
        return effectiveDirectWriteoffStoreSpecification.isSatisfiedBy(store)
                ? ProductWriteoffStrategy.DIRECT
                : ProductWriteoffStrategy.ASSEMBLE;
    }

    @org.jetbrains.annotations.NotNull
    public static ProductWriteoffStrategy computeWriteoffStrategyFor(@Nullable DepartmentEntity department,
                                                                     @Nullable ProductWriteoffStrategy baseWriteoffStrategy,
                                                                     @Nullable StoreSpecification directWriteoffStoreSpecification) {
        StoreSpecification effectiveDirectWriteoffStoreSpecification =
                computeDirectWriteoffStoreSpecification(baseWriteoffStrategy, directWriteoffStoreSpecification);
        // Same decision as the store overload, with the department tested against the
        // specification.
        return effectiveDirectWriteoffStoreSpecification.isSatisfiedBy(department)
                ? ProductWriteoffStrategy.DIRECT
                : ProductWriteoffStrategy.ASSEMBLE;
    }

    @org.jetbrains.annotations.NotNull
    public static StoreSpecification computeDirectWriteoffStoreSpecification(@Nullable ProductWriteoffStrategy baseWriteoffStrategy,
                                                                             @Nullable StoreSpecification directWriteoffStoreSpecification) {
        // A DIRECT base strategy overrides any stored specification. Otherwise the stored
        // specification is used, or the None specification when nothing is stored.
        if (baseWriteoffStrategy == ProductWriteoffStrategy.DIRECT) {
            return StoreSpecification.getAny();
        }
        return directWriteoffStoreSpecification != null
                ? directWriteoffStoreSpecification
                : StoreSpecification.getNone();
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        // Can be null despite the annotation on an instance from the no-arg constructor that has
        // not been loaded yet.
        return productSizeAssemblyStrategy;
    }

    public void setProductSizeAssemblyStrategy(@org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    @org.jetbrains.annotations.NotNull
    public AssemblyChartVersionCompatibility getVersionCompatibility() {
        return versionCompatibility;
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull AssemblyChartVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public String getTechnologyDescription() {
        return technologyDescription;
    }

    public void setTechnologyDescription(String technologyDescription) {
        this.technologyDescription = technologyDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppearance() {
        return appearance;
    }

    public void setAppearance(String appearance) {
        this.appearance = appearance;
    }

    public String getOrganoleptic() {
        return organoleptic;
    }

    public void setOrganoleptic(String organoleptic) {
        this.organoleptic = organoleptic;
    }

    public SavedImageInfo getPicture() {
        return picture;
    }

    public void setPicture(SavedImageInfo picture) {
        this.picture = picture;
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

    @Deprecated
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Deprecated
    @Override
    public boolean isDeleted() {
        // Always reports the chart as not deleted.
        return false;
    }

    @Override
    public Set<Guid> getImageIds() {
        // Derived only from picture, so this set reflects every image the chart references.
        return SavedImageUtil.makeImageIdSet(picture);
    }

}
