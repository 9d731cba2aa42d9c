package resto.back.store;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.Embeddable;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.Pair;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Класс описывающий коэффициенты количества блюда, приготовленного в
 * определённом количестве.
 *
 * Коэффициент количества --- это отношение количества блюда, используемого в
 * качестве итогового, к количеству заготовок, из которого он получен. Например,
 * если для приготовления двух пицц размера «Средняя» привычно использовать три
 * пиццы размера «Стандартная», то коэффициент количества для этих размеров будет равен
 * двум третьим.
 *
 * Пары «Коэффициент количества блюда» —— «Количество блюда» сгруппированы по
 * «размеру блюда» для которого они предусмотрены.
 */

@DataClassEntityField
@Embeddable
public class ProductSizeFactors implements Validatable {

    /**
     * Each inner map is keyed by the lowest amount from which its factor applies. getFactor takes
     * the entry with the greatest key not above the amount, so every inner map needs a key at zero
     * or below.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> factors = new HashMap<>();  // Пары «Коэффициент количества блюда» —— «Количество блюда» связанные с размером (должны идти в порядке возрастания «Количества блюда»)

    /**
     * Создаёт объект коэффициентов.
     */
    public ProductSizeFactors() {
    }

    /**
     * Создаёт объект коэффициентов.
     *
     * @param factors Пары «Размер блюда» --- «Коэффициент количества размера блюда».
     */
    @SafeVarargs
    public ProductSizeFactors(Pair<ProductSize, BigDecimal>... factors) {
        // Each given factor applies from amount zero, so it covers every amount. A repeated size
        // replaces the earlier pair.
        for (Pair<ProductSize, BigDecimal> entry : factors) {
            NavigableMap<BigDecimal, BigDecimal> map = new TreeMap<>();
            map.put(BigDecimal.ZERO, entry.getSecond());
            this.factors.put(entry.getFirst(), map);
        }
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        for (Map.Entry<ProductSize, NavigableMap<BigDecimal, BigDecimal>> entry : getFactors().entrySet()) {
            // Enforces that every size has a factor covering amount zero. Without one, getFactor
            // throws NullPointerException for small amounts.
            if (entry.getValue() == null)
                info.error(String.format("factors[%s] is null", entry.getKey()));
            else if (entry.getValue().floorEntry(BigDecimal.ZERO) == null)
                info.error(String.format("factors[%s][0] not set", entry.getKey()));
        }
    }

    /**
     * Восстанавливает отсутствующие коэффициенты количества блюда на основе ранее
     * актуальных значений, принимая их за значения по умолчанию.
     *
     * @param oldFactors Ранее актуальные коэффициенты
     * количества блюда.
     */
    public void restoreMissingFactors(@org.jetbrains.annotations.NotNull ProductSizeFactors oldFactors) {
        // Only sizes missing here take the old maps. Sizes already present keep their current maps
        // whole, and the copied inner maps are the same objects as in oldFactors.
        oldFactors.getFactors().forEach(factors::putIfAbsent);
    }

    /**
     * Возвращает коэффициент количества для размера, используемый при 
     * необходимости приготовить определённое количество блюда.
     *
     * Если для данного размера коэффициент количества не указан, то возвращается
     * коэффициент количества по умолчанию (в настоящее время он равен единице).
     *
     * @param productSize Размер блюда.
     * @param productAmount Количество блюда, для которого требуется расчерт
     * коэффициента.
     * @return Значения коэффициента количества для указанных размера блюда и
     * количества приготавливаемого блюда.
     * @throws NullPointerException Если для указанного количества блюда не
     * найдена строка коэффициентов.
     */
    public BigDecimal getFactor(@org.jetbrains.annotations.NotNull ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal productAmount) throws NullPointerException {
        // A size with no entry gets the default factor of one.
        NavigableMap<BigDecimal, BigDecimal> map = factors.get(productSize);
        if (map == null)
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        // The sign is ignored, so -3 looks up like 3. With {0 → 1, 5 → 0.8}, amount 3 gives 1 and
        // amount 7 gives 0.8.
        return map.floorEntry(productAmount.abs()).getValue();
    }

    @org.jetbrains.annotations.NotNull
    public Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> getFactors() {
        return factors;
    }

    public void setFactors(@org.jetbrains.annotations.NotNull Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> factors) {
        // The field is final, so entries are replaced in place. The inner maps stay shared with
        // the argument.
        this.factors.clear();
        this.factors.putAll(factors);
    }

    @org.jetbrains.annotations.NotNull
    public NavigableMap<ProductSize, SortedMap<BigDecimal, BigDecimal>> getSortedFactors() {
        // Orders sizes by ProductSize.ID_COMPARATOR so the order is stable. A null size key would
        // make this throw.
        NavigableMap<ProductSize, SortedMap<BigDecimal, BigDecimal>> sorted = new TreeMap<>(ProductSize.ID_COMPARATOR);
        sorted.putAll(factors);
        return sorted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSizeFactors that = (ProductSizeFactors) o;
        return Objects.equals(factors, that.factors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(factors);
    }

    @Override
    public String toString() {
        // Prints the sorted view so the output does not depend on hash order.
        return MoreObjects.toStringHelper(this)
                .add("factors", getSortedFactors())
                .toString();
    }
}
