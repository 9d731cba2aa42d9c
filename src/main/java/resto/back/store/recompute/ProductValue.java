/*
 * Holds an immutable triple of amount, sum and sumNds as Decimal values that Hibernate embeds into
 * an owning entity by field access. Every arithmetic method works component by component and
 * returns a new instance, so ZERO and other shared instances are never changed. AGGREGATOR and
 * VECTOR_SPACE pass the same arithmetic to generic summing code. The sum for part of the amount
 * and the cost per unit are both derived from sum and amount through the money division strategy.
 */
package resto.back.store.recompute;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.utils.Aggregator;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.math.Decimal;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class ProductValue {
    /**
     * Shared identity for addition, used as the empty value of both AGGREGATOR and VECTOR_SPACE.
     */
    public final static ProductValue ZERO = new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    public final static Aggregator<ProductValue, ProductValue> AGGREGATOR = new Aggregator<ProductValue, ProductValue>() {
        @Override
        public ProductValue aggregate(ProductValue result, ProductValue value) {
            // Goes through the BigDecimal getters and the three-argument BigDecimal constructor,
            // so each component is converted out of Decimal and back again; the argument order is
            // sum, amount, sumNds.
            return new ProductValue(result.getSum().add(value.getSum()), result.getAmount().add(value.getAmount()), result.getSumNds().add(value.getSumNds()));
        }

        @Override
        public ProductValue emptyValue() {
            return ZERO;
        }
    };

    public final static DecimalVectorSpace<ProductValue> VECTOR_SPACE = new DecimalVectorSpace<ProductValue>() {

        @NotNull
        @Override
        public ProductValue createZero() {
            return ZERO;
        }

        @Override
        public boolean isZero(ProductValue value) {
            // A value counts as zero only when all three components are zero, while areEqual below
            // relies on equals, which compares only sum and amount.
            return value.isZero();
        }

        @Override
        public int computeHashCode(ProductValue object) {
            return object.hashCode();
        }

        @Override
        public boolean areEqual(ProductValue item1, ProductValue item2) {
            return item1.equals(item2);
        }

        @Override
        public ProductValue add(ProductValue item1, ProductValue item2) {
            return item1.add(item2);
        }

        @Override
        public ProductValue subtract(ProductValue minuend, ProductValue subtrahend) {
            return minuend.subtract(subtrahend);
        }

        @Override
        public ProductValue negate(ProductValue value) {
            return value.negate();
        }

        @Override
        public ProductValue multiply(ProductValue multiplicand, BigDecimal multiplier) {
            return multiplicand.multiply(multiplier);
        }
    };

    private final boolean isZero() {
        return amount.signum() == 0 && sum.signum() == 0 && sumNds.signum() == 0;
    }

    public ProductValue negate() {
        return new ProductValue(sum.negate(), amount.negate(), sumNds.negate());
    }

    @NotNull
    @Type(type = "resto.db.hibernate.type.DecimalType")
    private final Decimal amount;

    @NotNull
    @Type(type = "resto.db.hibernate.type.DecimalType")
    private final Decimal sum;

    /**
     * Marked transient, so JPA maps no column for it, and an instance loaded by Hibernate keeps
     * the zero set in the no-argument constructor.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @Transient
    @DefaultNumber(0)
    private final Decimal sumNds;

    // Для Hibernate
    @SuppressWarnings("unused")
    protected ProductValue() {
        // The fields are final, so this constructor must give them starting values before
        // Hibernate fills the mapped ones.
        this.amount = Decimal.ZERO;
        this.sum = Decimal.ZERO;
        this.sumNds = Decimal.ZERO;
    }

    @SuppressWarnings("unused")
    public ProductValue(@NotNull BigDecimal sum, @NotNull BigDecimal amount, @NotNull BigDecimal sumNds) {
        this(Decimal.valueOf(sum), Decimal.valueOf(amount), Decimal.valueOf(sumNds));
    }

    public ProductValue(@NotNull Decimal sum, @NotNull Decimal amount, @NotNull Decimal sumNds) {
        this.amount = amount;
        this.sum = sum;
        this.sumNds = sumNds;
    }

    public ProductValue(@NotNull BigDecimal sum, @NotNull BigDecimal amount) {
        this(Decimal.valueOf(sum), Decimal.valueOf(amount));
    }

    /**
     * sumNds is left at zero.
     */
    public ProductValue(@NotNull Decimal sum, @NotNull Decimal amount) {
        this.amount = amount;
        this.sum = sum;
        sumNds = Decimal.ZERO;
    }

    /**
     * Multiplies the unit cost by the amount to get the sum, e.g. cost 2.5 and amount 4 give sum
     * 10 and amount 4, with sumNds zero.
     */
    public static ProductValue fromCostAndAmount(BigDecimal cost, BigDecimal amount) {
        return new ProductValue(cost.multiply(amount), amount);
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount.toBigDecimal();
    }

    @NotNull
    public BigDecimal getSum() {
        return sum.toBigDecimal();
    }

    @NotNull
    public BigDecimal getSumNds() {
        return sumNds.toBigDecimal();
    }

    @NotNull
    public ProductValue add(ProductValue that) {
        return new ProductValue(sum.add(that.sum), amount.add(that.amount), sumNds.add(that.sumNds));
    }

    @NotNull
    public ProductValue subtract(ProductValue that) {
        return new ProductValue(sum.subtract(that.sum), amount.subtract(that.amount), sumNds.subtract(that.sumNds));
    }

    @NotNull
    public ProductValue multiply(BigDecimal multiplier) {
        return new ProductValue(sum.multiply(multiplier), amount.multiply(multiplier), sumNds.multiply(multiplier));
    }

    @NotNull
    public ProductValue multiply(ProductValue multiplier) {
        // Multiplies matching components pairwise, e.g. sums 10 and 3 give 30; this is not scaling
        // by a single number.
        return new ProductValue(sum.multiply(multiplier.getSum()), amount.multiply(multiplier.getAmount()), sumNds.multiply(multiplier.getSumNds()));
    }

    /**
     * Если количества нет вообще, возвращает 0, иначе productAmount*sum/amount
     *
     * @param productAmount количество продукта
     * @return стоимость продукта
     */
    @NotNull
    public BigDecimal getAverageProductSum(BigDecimal productAmount) {
        // With no amount there is nothing to divide by, so zero is returned instead of dividing by
        // zero.
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // When the whole amount is asked for, the stored sum is returned as it is, without
        // multiplying and dividing through the money strategy.
        if (productAmount.compareTo(getAmount()) == 0) {
            return getSum();
        }
        // Proportional share of the sum, e.g. sum 100 over amount 4 with productAmount 1 gives
        // 1*100/4 = 25.
        return DecimalUtils.MATH_MONEY_STRATEGY.divide(productAmount.multiply(getSum()), getAmount());
    }

    @Nullable
    public BigDecimal getCost() {
        // Returns null for a zero or negative amount; otherwise the sum per unit, e.g. sum 30 and
        // amount 3 give 10.
        return getAmount().signum() > 0 ? DecimalUtils.MATH_MONEY_STRATEGY.divide(getSum(), getAmount()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductValue)) return false;
        ProductValue that = (ProductValue) o;
        // sumNds takes no part in equality, and hashCode below matches that by using only amount
        // and sum.
        return Objects.equal(sum, that.sum) && Objects.equal(amount, that.amount);
    }

    @Override
    public int hashCode() {
        return 31 * amount.hashCode() + sum.hashCode();
    }

    @Override
    public String toString() {
        // Prints as "sum/amount"; sumNds is left out.
        return sum + "/" + amount;
    }
}
