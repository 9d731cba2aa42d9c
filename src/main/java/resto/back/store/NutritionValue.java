/*
 * Holds four nutrition amounts (energy, fiber, fat, carbohydrate) together with an optional
 * department set and product size that the amounts are tied to. It is a mutable bean: amounts
 * start at zero, each field has a getter and setter, and the department set is handed out
 * read-only. equals compares amounts numerically through DecimalUtils, and VALUE_LIST_FUNCTION
 * reduces an instance to its amounts alone.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class NutritionValue {

    /**
     * All four amounts zero, with no departments and no product size.
     */
    public final static NutritionValue ZERO = new NutritionValue(
            null, null,
            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    public static final Function<NutritionValue, List<BigDecimal>> VALUE_LIST_FUNCTION = new Function<NutritionValue, List<BigDecimal>>() {
        @Override
        public List<BigDecimal> apply(NutritionValue value) {
            // Fixed order energy, fiber, fat, carbohydrate; departments and product size are left
            // out, so the list says nothing about which scope the amounts belong to.
            return Arrays.asList(value.getEnergyAmount(), value.getFiberAmount(), value.getFatAmount(),
                    value.getCarbohydrateAmount());
        }
    };

    @Nullable
    private Set<DepartmentEntity> departments;

    @Nullable
    private ProductSize productSize;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal energyAmount = BigDecimal.ZERO;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal fiberAmount = BigDecimal.ZERO;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal fatAmount = BigDecimal.ZERO;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal carbohydrateAmount = BigDecimal.ZERO;

    public NutritionValue() {
    }

    /**
     * Stores the given references as they are; a null amount passed here replaces the zero
     * default.
     */
    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize, BigDecimal energyAmount, BigDecimal fiberAmount, BigDecimal fatAmount, BigDecimal carbohydrateAmount) {
        this.departments = departments;
        this.productSize = productSize;
        this.energyAmount = energyAmount;
        this.fiberAmount = fiberAmount;
        this.fatAmount = fatAmount;
        this.carbohydrateAmount = carbohydrateAmount;
    }

    /**
     * Leaves all four amounts at their zero defaults.
     */
    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize) {
        this.departments = departments;
        this.productSize = productSize;
    }

    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // Returns null when unset, otherwise an unmodifiable view, so the set can be replaced only
        // through setDepartments.
        return departments == null ? null : Collections.unmodifiableSet(departments);
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    public void setEnergyAmount(BigDecimal energyAmount) {
        this.energyAmount = energyAmount;
    }

    public BigDecimal getFiberAmount() {
        return fiberAmount;
    }

    public void setFiberAmount(BigDecimal fiberAmount) {
        this.fiberAmount = fiberAmount;
    }

    public BigDecimal getFatAmount() {
        return fatAmount;
    }

    public void setFatAmount(BigDecimal fatAmount) {
        this.fatAmount = fatAmount;
    }

    public BigDecimal getCarbohydrateAmount() {
        return carbohydrateAmount;
    }

    public void setCarbohydrateAmount(BigDecimal carbohydrateAmount) {
        this.carbohydrateAmount = carbohydrateAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // NutritionValue.
        if (o == null || getClass() != o.getClass()) return false;
        NutritionValue that = (NutritionValue) o;
        // Departments and product size use ordinary equals; the amounts use DecimalUtils.areEqual.
        return Objects.equals(departments, that.departments) &&
                Objects.equals(productSize, that.productSize) &&
                DecimalUtils.areEqual(energyAmount, that.energyAmount) &&
                DecimalUtils.areEqual(fiberAmount, that.fiberAmount)  &&
                DecimalUtils.areEqual(fatAmount, that.fatAmount)  &&
                DecimalUtils.areEqual(carbohydrateAmount, that.carbohydrateAmount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departments, productSize, energyAmount, fiberAmount, fatAmount, carbohydrateAmount);
    }

    @Override
    public String toString() {
        return "NutritionValue{" +
                "departments=" + departments +
                ", productSize=" + productSize +
                ", energyAmount=" + energyAmount +
                ", fiberAmount=" + fiberAmount +
                ", fatAmount=" + fatAmount +
                ", carbohydrateAmount=" + carbohydrateAmount +
                '}';
    }
}
