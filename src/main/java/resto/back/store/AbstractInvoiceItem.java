/*
 * Base JPA-mapped state for one line of an incoming or outgoing store invoice: the product, amount
 * and container come from the superclass, and this class adds the owning invoice, store, price,
 * sum, discount, VAT (NDS) and delivery details. Money values derive from one another. setPrice
 * rewrites the sum as price times amount, calcPrice goes the other way from sum to price, and the
 * sum-after-discount feeds the VAT getters. The recompute methods store these derived values, so
 * whoever changes amount, sum, discount or VAT percent must call them in dependency order, sum and
 * price first, then the VAT values.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.SimpleValidationInfo;

/**
 * Общий базовый класс для всех позиций расходной и приходной накладной
 */
@MappedSuperclass
@AccessType("field")
@TableIndexes({
        // Clustered on invoice_id so that the lines of one invoice sit together and load together;
        // store gets its own index for per-store lookups.
        @TableIndex(columnNames = "invoice_id", clustered = true),
        @TableIndex(columnNames = "store")
})
public abstract class AbstractInvoiceItem<T extends AbstractInvoiceDocument> extends AbstractProductWithUnitDocumentItem implements InvoiceItem {

    /**
     * Функция, возвращающая склад приёмки/отгрузки позиции
     * <p>ВНИМАНИЕ! Если склад в инстансе документа не выставлен, функция вернёт <code>null</code>!
     */
    public static final Function<AbstractInvoiceItem, Store> FUNCTION_STORE = new Function<AbstractInvoiceItem, Store>() {
        // Suitable for Guava transforms and indexing of line collections by store.
        @Override
        public Store apply(@Nullable AbstractInvoiceItem input) {
            return input.getStore();
        }
    };

    /**
     * Имя свойства {@link #store}
     */
    public static final Property<Store> STORE = new Property<>("store");

    /**
     * Имя свойства {@link #sum}
     */
    public static final ComparableProperty<BigDecimal> SUM = new ComparableProperty<>("sum");

    /**
     * Имя свойства {@link #invoice}
     */
    public static final Property<AbstractInvoiceDocument> INVOICE = new Property<>("invoice");

    /**
     * Имя свойства {@link #discountSum}
     */
    public static final ComparableProperty<BigDecimal> DISCOUNT_SUM = new ComparableProperty<>("discountSum");

    // Owning document, typed as T so that subclasses get their concrete invoice type from
    // getInvoice without a cast.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected T invoice;

    /**
     * Склад приёмки/отгрузки
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    /**
     * Код продукта в поставке.
     */
    @Column(length = 64)
    private String code;

    /**
     * Цена за единицу товара в поставке.
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    /**
     * Цена без НДС за единицу товара в поставке.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal priceWithoutNds;

    /**
     * Единица измерения {@link #price}.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit priceUnit;

    /**
     * Стоимость позиции.
     */
    @Nullable
    private BigDecimal sum;

    /**
     * Процент НДС позиции
     */
    @DefaultNull
    @Nullable
    private BigDecimal ndsPercent;

    /**
     * Сумма без НДС; если {@code null}, рассчитывается из суммы после скидки и процента НДС
     */
    @DefaultNull
    @Nullable
    private BigDecimal sumWithoutNds;

    /**
     * Сумма скидки
     */
    @DefaultNull
    @Nullable
    private BigDecimal discountSum;

    /**
     * Фактический вес одной единицы товара в поставке.
     */
    @DefaultNull
    @Nullable
    private BigDecimal actualUnitWeight;

    /**
     * Фактическое количество товара в поставке
     */
    @DefaultNull
    @Nullable
    private BigDecimal actualAmount;

    /**
     * Продукт в системе поставщика
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product supplierProduct;

    /**
     * Номер таможенной декларации
     */
    @DefaultNull
    @Nullable
    private String customsDeclarationNumber;

    /**
     * Срок годности
     */
    @DefaultNull
    @Nullable
    private Date expireDate;

    /**
     * Комментарий
     */
    @DefaultNull
    @Nullable
    private String comment;

    // Leaves the not-null fields null for the persistence layer to fill; until that happens
    // getInvoice, getPrice and getPriceWithoutNds throw IllegalStateException.
    @ConstructorWithoutArgs
    protected AbstractInvoiceItem() {
        this.invoice = null;
        this.price = null;
        this.priceWithoutNds = null;
    }

    // The superclass constructor must run first, so the null checks below follow the super call.
    protected AbstractInvoiceItem(int num, @org.jetbrains.annotations.NotNull Product product, Store store,
                                  @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                                  @Nullable MeasureUnit amountUnit, @Nullable Guid containerId,
                                  @org.jetbrains.annotations.NotNull T invoice) {
        super(num, product, amount, amountUnit, containerId);

        if (product == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "product", "resto/back/store/AbstractInvoiceItem", "<init>"));
        } else if (price == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "price", "resto/back/store/AbstractInvoiceItem", "<init>"));
        } else if (amount == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "amount", "resto/back/store/AbstractInvoiceItem", "<init>"));
        } else if (invoice == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "invoice", "resto/back/store/AbstractInvoiceItem", "<init>"));
        } else {
            // priceWithoutNds starts equal to price, as if VAT were zero;
            // recomputeAndUpdatePriceWithoutNds or setPriceWithoutNds replaces it. The sum is kept
            // as passed and may be null, and it is not derived from price here.
            this.price = price;
            this.priceWithoutNds = price;
            this.priceUnit = priceUnit;
            this.store = store;
            this.sum = sum;
            this.invoice = invoice;
        }
    }

    // Adds to the superclass checks; problems are collected in validationInfo rather than thrown,
    // so processing can report every error at once.
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        if (validationInfo == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "validationInfo", "resto/back/store/AbstractInvoiceItem", "validateBeforeProcessing"));
        } else {
            super.validateBeforeProcessing(validationInfo);

            // A null actual amount is allowed and skipped; only an explicit negative value yields
            // an error, and the message is formatted with this line's number.
            if (DecimalUtils.isNotNullAndNegative(getActualAmount())) {
                validationInfo.error(String.format(LocalizationUtil.getMessage(RestoServerErrors.PositionOfDocumentContainsNegativeAmountActuallyReceived), getNum()));
            }

        }
    }

    @org.jetbrains.annotations.NotNull
    public T getInvoice() {
        AbstractInvoiceDocument invoice = this.invoice;
        if (invoice == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getInvoice"));
        } else {
            // Unchecked cast back to T; it holds because only the constructor and persistence
            // assign the field.
            return (T) invoice;
        }
    }

    public Store getStore() {
        return this.store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getPrice() {
        BigDecimal price = this.price;
        if (price == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getPrice"));
        } else {
            return price;
        }
    }

    // Overwrites the stored sum with price times amount under the money strategy, so any manually
    // entered sum is lost. Example: price 12.50 and amount 4 give sum 50.00.
    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        if (price == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "price", "resto/back/store/AbstractInvoiceItem", "setPrice"));
        } else {
            this.price = price;
            this.sum = DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, getAmount());
        }
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceWithoutNds() {
        BigDecimal priceWithoutNds = this.priceWithoutNds;
        if (priceWithoutNds == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getPriceWithoutNds"));
        } else {
            return priceWithoutNds;
        }
    }

    // Raw field access for callers that must tell "never set" apart from a value, unlike
    // getPriceWithoutNds, which throws.
    @Nullable
    public BigDecimal getPriceWithoutNdsNullable() {
        return this.priceWithoutNds;
    }


    public void setPriceWithoutNds(@org.jetbrains.annotations.NotNull BigDecimal priceWithoutNds)
    {
        if (priceWithoutNds == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "priceWithoutNds", "resto/back/store/AbstractInvoiceItem", "setPriceWithoutNds"));

        } else {
            this.priceWithoutNds = priceWithoutNds;
        }
    }

    // Returns the unit price minus the discount share of one unit, scaled by the container count.
    // Example: price 50, discount 10, no container, amount 4 gives 50 - 10/4 = 47.5. For a zero
    // amount it returns the price unchanged, which avoids division by zero.
    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceWithoutDiscount() {
        // Without a container the amount is in base units and the factor is 1.
        BigDecimal count = getContainer() == null ? BigDecimal.ONE : getContainer().count;
        BigDecimal price = DecimalUtils.isZero(getAmount()) ? getPrice() : getPrice().subtract(
                DecimalUtils.MATH_MONEY_STRATEGY.divide(getDiscountSum().multiply(count), getAmount()));

        if (price == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getPriceWithoutDiscount"));
        } else {
            return price;
        }
    }

    // Inverse of getPriceWithoutDiscount. It adds the per-unit discount back and passes the result
    // to setPrice, which also rewrites the sum. Example: 47.5 with discount 10 and amount 4 stores
    // price 50 and sum 200.
    public void setPriceWithoutDiscount(@org.jetbrains.annotations.NotNull BigDecimal priceWithoutDiscount) {
        if (priceWithoutDiscount == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "priceWithoutDiscount", "resto/back/store/AbstractInvoiceItem", "setPriceWithoutDiscount"));

        } else {
            BigDecimal count = getContainer() == null ? BigDecimal.ONE : getContainer().count;
            setPrice(DecimalUtils.isZero(getAmount()) ? priceWithoutDiscount : priceWithoutDiscount.add(
                    DecimalUtils.MATH_MONEY_STRATEGY.divide(getDiscountSum().multiply(count), getAmount())));
        }
    }

    @Override
    @Nullable
    public MeasureUnit getPriceUnit() {
        return this.priceUnit;
    }

    public void setPriceUnit(@Nullable MeasureUnit priceUnit) {
        this.priceUnit = priceUnit;
    }

    // A null stored sum is returned as the guarded value from DecimalUtils.guardNulls instead of
    // null. Use getSumNullable to detect an unset sum.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getSum() {
        BigDecimal result = DecimalUtils.guardNulls(this.sum);
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getSum"));
        } else {
            return result;
        }
    }

    @Nullable
    public BigDecimal getSumNullable() {
        return this.sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    // An unset percent is guarded the same way as the sum, and that value feeds the StoreUtil VAT
    // formulas.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getNdsPercent() {
        BigDecimal result = DecimalUtils.guardNulls(this.ndsPercent);
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getNdsPercent"));
        } else {
            return result;
        }
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

    // An explicitly stored sum without VAT takes priority; otherwise it is computed from the sum
    // after discount and the percent on every call. Once stored, it no longer follows changes to
    // sum, discount or percent until recomputeAndUpdateNdsSum runs or it is set back to null.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getSumWithoutNds() {
        BigDecimal nds = this.sumWithoutNds != null ? this.sumWithoutNds : StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent());
        if (nds == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getSumWithoutNds"));
        } else {
            return nds;
        }
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getSumNds() {
        // The two branches mirror getSumWithoutNds, so that sum without VAT plus VAT always equals
        // the sum after discount when a stored value exists. Example: 118 after discount with 100
        // stored gives VAT 18.
        BigDecimal nds = this.sumWithoutNds != null ? getSumAfterDiscount().subtract(this.sumWithoutNds) : StoreUtil.getSumNds(getSumAfterDiscount(), getNdsPercent());
        if (nds == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getSumNds"));
        } else {
            return nds;
        }
    }

    @Nullable
    public BigDecimal getNullableSumWithoutNds() {
        return this.sumWithoutNds;
    }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) {
        this.sumWithoutNds = sumWithoutNds;
    }

    // A null discount is guarded like the sum, so the discount arithmetic in the price methods
    // works on lines without a discount.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getDiscountSum() {
        BigDecimal result = DecimalUtils.guardNulls(this.discountSum);

        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getDiscountSum"));
        } else {
            return result;
        }
    }

    public void setDiscountSum(@Nullable BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    // Basis for both VAT getters. Example: sum 200 with discount 10 gives 190.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getSumAfterDiscount() {
        BigDecimal result = getSum().subtract(getDiscountSum());
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "getSumAfterDiscount"));
        } else {
            return result;
        }
    }

    @Nullable
    public BigDecimal getActualUnitWeight() {
        return this.actualUnitWeight;
    }

    public void setActualUnitWeight(@Nullable BigDecimal actualUnitWeight) {
        this.actualUnitWeight = actualUnitWeight;
    }

    // Derives the unit price from the current sum and amount. setPrice then writes price times
    // amount back to the sum, so the sum may come back re-rounded by the money strategy.
    public void recomputeAndUpdatePriceWithSum() {
        this.setPrice(calcPrice(getAmount(), getSum(), getProduct(), this.getContainerId()));
    }

    // Stores the VAT-exclusive sum, fixing it until the next recompute. Call it after the sum,
    // discount and percent are final.
    public void recomputeAndUpdateNdsSum() {
        this.setSumWithoutNds(StoreUtil.getSumWithoutNds(getSumAfterDiscount(), getNdsPercent()));
    }

    // Applies the VAT-exclusive formula to the discounted unit price, so it depends on the current
    // price, discount, amount and container count.
    public void recomputeAndUpdatePriceWithoutNds() {
        setPriceWithoutNds(StoreUtil.getSumWithoutNds(getPriceWithoutDiscount(), getNdsPercent()));
    }

    // Static so that a price can be computed for values not yet on an entity. The sum is
    // multiplied by the container count before dividing by the amount. Example: sum 100, container
    // count 2, amount 4 gives price 50.
    @org.jetbrains.annotations.NotNull
    public static BigDecimal calcPrice(BigDecimal amount, BigDecimal sum, @Nullable Product product, @Nullable Guid containerId) {
        BigDecimal count = BigDecimal.ONE;
        // The container is looked up only when product and id are both present and the id is not
        // Guid.EMPTY. An unknown id also leaves the factor at 1.
        if (product != null && containerId != null && !Guid.EMPTY.equals(containerId)) {
            Container container = product.getContainerById(containerId);
            if (container != null) {
                count = container.count;
            }
        }

        // A null or zero amount or sum yields zero rather than an exception. DECIMAL64 limits the
        // quotient to 16 significant digits with half-even rounding, so non-terminating results
        // such as 100/3 do not throw.
        BigDecimal price = (DecimalUtils.isNullOrZero(amount) || DecimalUtils.isNullOrZero(sum)) ? BigDecimal.ZERO :
                sum.multiply(count).divide(amount, MathContext.DECIMAL64);

        if (price == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/AbstractInvoiceItem", "calcPrice"));
        } else {
            return price;
        }
    }

    @Nullable
    public BigDecimal getActualAmount() {
        return this.actualAmount;
    }

    public void setActualAmount(@Nullable BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    @Nullable
    public Product getSupplierProduct() {
        return this.supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public String getCustomsDeclarationNumber() {
        return this.customsDeclarationNumber;
    }

    public void setCustomsDeclarationNumber(@Nullable String customsDeclarationNumber) {
        this.customsDeclarationNumber = customsDeclarationNumber;
    }

    @Nullable
    public Date getExpireDate() {
        return this.expireDate;
    }

    // Stores a copy so that later changes to the caller's Date object do not alter the stored
    // expiry date.
    public void setExpireDate(@Nullable Date expireDate) {
        this.expireDate = (Date) (expireDate != null ? expireDate.clone() : null);
    }

    @Nullable
    public String getComment() {
        return this.comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    // Amount and sum are rounded by their strategies only for display; the product must be set,
    // because its name is read here.
    @Override
    protected String toStringOverride() {
        return String.format("%s[%s] product=[%s] amount=[%s] sum=[%s]",
                getClass().getSimpleName(), getId(),
                getProduct().getName(),
                DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount()),
                DecimalUtils.MATH_MONEY_STRATEGY.round(getSum())
        );
    }
}
