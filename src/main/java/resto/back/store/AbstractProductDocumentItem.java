/*
 * Holds the line number, product and amount that document lines share, stored through Hibernate
 * field access. Only the argument-taking constructor assigns a fresh Guid through super.
 * validateBeforeProcessing reports a negative amount as an error that carries the line number.
 * equals and hashCode compare the fields returned by ReflectionUtil.getAllFields by value, so two
 * lines match only when those field values match.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

/**
 * Строка документа, содержащая информацию о продукте.
 */
@DataClass
@MappedSuperclass
@AccessType("field")
public abstract class AbstractProductDocumentItem extends Entity implements ProductDocumentItem {
    /**
     * Свойство для сравнение по товару
     */
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    /**
     * Свойство для сравнения по количеству
     */
    public static final ComparableProperty<BigDecimal> AMOUNT = new ComparableProperty<BigDecimal>("amount");

    /**
     * Номер по порядку строки в документе
     */
    private int num;
    /**
     * Номер по порядку строки в документе
     *
     * @return номер в документе
     */
    @Override
    public int getNum() {
        return num;
    }
    /**
     * Установка номера по порядку строки в документе
     */
    @Override
    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Продукт
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;
    /**
     * @return продукт
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }
    /**
     * Установка продукта
     * @param product продукт
     */
    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    /**
     * Количество
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @SuppressWarnings("NullableProblems")
    private BigDecimal amount;
    /**
     * @return количество
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmount() {
        return amount;
    }
    /**
     * Установка количества
     * @param amount количество
     */
    @Override
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Конструктор без аргументов
     */
    @ConstructorWithoutArgs
    protected AbstractProductDocumentItem() {
        // Both fields marked not null start out null here, so getProduct and getAmount return null
        // until the setters or the persistence layer assign them.
        product = null;
        amount = null;
    }

    /**
     * Конструктор
     * @param num порядковый номер строки в документе
     * @param product продукт
     * @param amount количество
     */
    protected AbstractProductDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // A new Guid is generated only on this path; the no-argument constructor passes no id to
        // super.
        super(Guid.next());
        this.num = num;
        this.product = product;
        this.amount = amount;
    }

    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        // Only the line's own amount is checked here, while validateAmountNotNegative takes the
        // amount as a parameter so code in this package can check other amounts with the same
        // message.
        validateAmountNotNegative(getAmount(), validationInfo);
    }

    void validateAmountNotNegative(@org.jetbrains.annotations.NotNull BigDecimal amountToValidate,
            @org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        if (DecimalUtils.isNotNullAndNegative(amountToValidate)) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerResources.Document_negative_amount, getNum()));
        }
    }

    @Override
    public boolean equals(Object o) {
        // The same field list and the same true flag are used here and in hashCode, which keeps
        // equal lines hashing alike; changing one without the other would break hash-based
        // collections.
        return ReflectionUtil.byValueEqual(this, o, ReflectionUtil.getAllFields(this), true);
    }

    @Override
    public int hashCode() {
        return ReflectionUtil.byValueHashCode(this, ReflectionUtil.getAllFields(this), true);
    }

    @Override
    protected String toStringOverride() {
        // The amount is rounded with MATH_AMOUNT_STRATEGY only for this text and the stored value
        // stays unchanged; getProduct().getName() needs the product to be set.
        return String.format("%s[%s] product=[%s] amount=[%s]",
            getClass().getSimpleName(), getId(), getProduct().getName(), DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount())
        );
    }
}
