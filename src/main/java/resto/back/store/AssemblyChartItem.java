package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

/**
 * Persistent row of an assembly chart; quantities are kept in base units and are rounded by the
 * assembly-chart strategy in beforeSave, so values read back may differ from what was set.
 */
@Entity
@AccessType("field")
@TableIndexes({
        // The clustered index on assemblyChart_id keeps all rows of one chart together, which
        // suits loading a chart with its items.
        @TableIndex(columnNames = "assemblyChart_id", clustered = true),
        @TableIndex(columnNames = "product")
})
public class AssemblyChartItem extends AbstractProductChartItem {

    // Maps an item to its product, for use with Guava collection transforms.
    public static final Function<AssemblyChartItem, Product> ITEM_PRODUCT_FUNCTION =
            item -> item.getProduct();

    // Property paths used to build queries; ASSEMBLY_CHART_ID reaches the id through the
    // association, so it needs no separate column.
    public static final Property<AssemblyChart> ASSEMBLY_CHART = new Property<>("assemblyChart");
    public static final Property<Guid> ASSEMBLY_CHART_ID = new Property<>("assemblyChart.id");

    /**
     * Технологическая карта прихода.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AssemblyChart assemblyChart;

    /**
     * Привязка технологической к головным складам (по умолчанию - ко всем)
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "AssemblyChartItem"),
                    @Parameter(name = "fieldName", value = "storeSpecification")})
    @DefaultNull
    private StoreSpecification storeSpecification;
    
    /**
     * Размер приходуемого "просеянного" продукта.
     * Если null, то приходуется продукт без учета размера, 
     * если не null, то приходуется конкретный размер продукта.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize productSizeSpecification;
    
    /**
     * Количество продукта на входе по технологической карте прихода без учета просеивания.
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountIn1;
    
    /**
     * Количество продукта на выходе по технологической карте прихода без учета просеивания.
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountOut1;
    
    /**
     * Количество продукта на входе по технологической карте прихода для 1 размера (просеивание).
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountIn2;
    
    /**
     * Количество продукта на выходе по технологической карте прихода для 1 размера (просеивание).
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountOut2;
    
    /**
     * Количество продукта на входе по технологической карте прихода для 2 размера (просеивание).
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountIn3;
    
    /**
     * Количество продукта на выходе по технологической карте прихода для 2 размера (просеивание).
     * Устанавливается вручную пользователем.
     * Хранится в базовых единицах измерения.
     */
    @DefaultNumber(0)
    protected BigDecimal amountOut3;

    /**
     * Количество упаковок
     * Устанавливается вручную пользователем.
     */
    @DefaultNumber(0)
    private BigDecimal packageCount;

    /**
     * Ссылка на тип упаковки
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid packageTypeId;

    /**
     * Конструктор для создания технологической карты прихода.
     *
     * @param product           продукт
     * @param amountIn          количество на входе в базовых единицах измерения
     * @param amountMiddle      количество выпущенного полуфабриката в базовых единицах измерения
     * @param amountOut         количество на выходе в базовых единицах измерения
     * @param sortWeight        индекс записи для сортировки
     */
    public AssemblyChartItem(@org.jetbrains.annotations.NotNull Product product,
                             BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut, int sortWeight) {
        // Delegates with a fresh id, the default product size, zero packages and no package type;
        // the chart stays null until setChart is called.
        this(Guid.next(), product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, amountIn, amountMiddle, amountOut, sortWeight, BigDecimal.valueOf(0), null);
    }

    /**
     * Конструктор для создания технологической карты прихода с заданным идентификатором.
     *
     * @param id                            идентификатор технологической карты прихода в учетной системе
     * @param product                       производимый полуфабрикат
     * @param productSizeSpecification      размер производимого просеянного полуфабриката
     * @param amountIn                      количество на входе в базовых единицах измерения
     * @param amountMiddle                  количество выпускаемого полуфабриката в базовых единицах измерения
     * @param amountOut                     количество на выходе в базовых единицах измерения
     * @param sortWeight                    индекс записи для сортировки
     * @param packageCount                  количество упаковок
     * @param packageTypeId                 ID типа упаковки
     */
    public AssemblyChartItem(Guid id, @org.jetbrains.annotations.NotNull Product product,
                             @Nullable ProductSize productSizeSpecification, BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut, int sortWeight,
                             BigDecimal packageCount, @Nullable Guid packageTypeId) {
        // The superclass takes amountOut before amountIn, so these arguments are not in the order
        // of this constructor's own parameters; swapping them would silently exchange input and
        // output.
        super(id, sortWeight, amountOut, amountIn, product, amountMiddle);
        this.productSizeSpecification = productSizeSpecification;
        this.packageCount = packageCount;
        this.packageTypeId = packageTypeId;
        // The item is built without a chart; getBaseAmount and getChart rely on setChart having
        // been called first.
        this.assemblyChart = null;
    }

    // Returns rounded amountIn per unit of the chart's assembled amount; for example, amountIn 2.5
    // with an assembled amount of 10 gives 0.25. Throws NullPointerException if no chart has been
    // set, and what happens on a zero assembled amount depends on the given strategy.
    public @org.jetbrains.annotations.NotNull BigDecimal getBaseAmount(MathStrategy<BigDecimal> mathStrategy) {
        return mathStrategy.divide(
                DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn),
                assemblyChart.getAssembledAmount());
    }

    // Links the item to its owning chart; this is required before getBaseAmount is called.
    public void setChart(@org.jetbrains.annotations.NotNull AssemblyChart assemblyChart) {
        this.assemblyChart = assemblyChart;
    }

    @Override
    public @org.jetbrains.annotations.NotNull AssemblyChart getChart() {
        return assemblyChart;
    }

    /**
     * Возвращает предикат отделов, на которые может быть приведена конкретная технологическая карта.
     *
     * @return предикат отделов.
     */
    public @org.jetbrains.annotations.NotNull SetPredicate<DepartmentEntity> getDepartmentPredicate() {
        // With no store specification the item applies to every department.
        return storeSpecification != null ? storeSpecification.getPredicate() : SetPredicate.getAny();
    }

    /**
     * Удовлетворяет ли склад условиям этой компонентной операции.
     *
     * @param store Склад, проверяемый на пригодность.
     * @return true если склад пригоден для этой компонентной операции, иначе false.
     */
    public boolean isSatisfiedBy(@Nullable Store store) {
        // A null specification accepts any store, including a null store.
        return storeSpecification == null || storeSpecification.isSatisfiedBy(store);
    }

    /**
     * Возвращает значение поля storeSpecification.
     *
     * @return значение поля storeSpecification.
     */
    public @Nullable StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    /**
     * Устанавливает значение поля storeSpecification.
     *
     * @param storeSpecification значение поля storeSpecification.
     */
    public void setStoreSpecification(@Nullable StoreSpecification storeSpecification) {
        this.storeSpecification = storeSpecification;
    }
    
    public @Nullable ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    /**
     * Устанавливает значение поля productSizeSpecification.
     * 
     * @param productSizeSpecification значение поля productSizeSpecification.
     */
    public void setProductSizeSpecification(@Nullable ProductSize productSizeSpecification) {
        this.productSizeSpecification = productSizeSpecification;
    }
    
    // Rounds the stored quantities before persisting. amountIn, amountMiddle and amountOut are
    // rounded unconditionally, so they must not be null here. The sifting inputs are rounded only
    // when set, and the amountOut1 to amountOut3 values are left as they are.
    public void beforeSave() {
        this.amountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn);
        this.amountMiddle = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountMiddle);
        this.amountOut = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountOut);
        
        if(amountIn1 != null){
        	amountIn1 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn1);
		}
        if(amountIn2 != null){
        	amountIn2 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn2);
        }
        if(amountIn3 != null){
        	amountIn3 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn3);
        }
    }

    /**
     * Конструктор для Hibernate
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AssemblyChartItem() {
        // Hibernate fills assemblyChart after construction, so null here is only a transient
        // state.
        this.assemblyChart = null;
    }

	public BigDecimal getAmountIn1() {
		return amountIn1;
	}

	public void setAmountIn1(BigDecimal amountIn1) {
		this.amountIn1 = amountIn1;
	}

	public BigDecimal getAmountOut1() {
		return amountOut1;
	}

	public void setAmountOut1(BigDecimal amountOut1) {
		this.amountOut1 = amountOut1;
	}

	public BigDecimal getAmountIn2() {
		return amountIn2;
	}

	public void setAmountIn2(BigDecimal amountIn2) {
		this.amountIn2 = amountIn2;
	}

	public BigDecimal getAmountOut2() {
		return amountOut2;
	}

	public void setAmountOut2(BigDecimal amountOut2) {
		this.amountOut2 = amountOut2;
	}

	public BigDecimal getAmountIn3() {
		return amountIn3;
	}

	public void setAmountIn3(BigDecimal amountIn3) {
		this.amountIn3 = amountIn3;
	}

	public BigDecimal getAmountOut3() {
		return amountOut3;
	}

	public void setAmountOut3(BigDecimal amountOut3) {
		this.amountOut3 = amountOut3;
	}

    public BigDecimal getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(BigDecimal packageCount) {
        this.packageCount = packageCount;
    }

    public Guid getPackageTypeId() {
        return packageTypeId;
    }

    public void setPackageTypeId(Guid packageType) {
        this.packageTypeId = packageType;
    }

    // Bridges the generic chart setter; passing any chart that is not an AssemblyChart throws
    // ClassCastException.
    @Override
    public void setChart(@org.jetbrains.annotations.NotNull AbstractProductChart chart) {
        setChart((AssemblyChart) chart);
    }

}
