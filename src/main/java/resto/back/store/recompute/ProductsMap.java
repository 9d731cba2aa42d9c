/*
 * Holds the product amounts for a writeoff, split into common amounts and amounts per product
 * size, and picks which of them to hand out according to a Mode. Mode.byStrategies chooses the
 * mode from a writeoff strategy and an assembly strategy. getFor fills a new AmountMap on every
 * call, from common, from common scaled by a factor, or from one size's entry. Diff compares a new
 * map with an old one on the same vector space, producing an amount diff for common and for every
 * size found on either side. withinVectorSpace copies the contents into another vector space,
 * which must happen before diffing maps built on different spaces.
 */
package resto.back.store.recompute;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffStrategy;
import resto.utils.DecimalVectorSpace;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;

public class ProductsMap {

    /**
     * Every AmountMap created here uses this space, and Diff rejects two maps whose spaces are not
     * equal.
     */
    @NotNull
    private final DecimalVectorSpace<BigDecimal> vectorSpace;
    @NotNull
    private final Mode mode;
    @NotNull
    protected final AmountMap<Product, BigDecimal> common;
    /**
     * Keys are ordered and matched by ProductSize.ID_COMPARATOR, so lookups and containsKey go by
     * that comparator rather than by ProductSize.equals.
     */
    @NotNull
    protected final Map<ProductSize, AmountMap<Product, BigDecimal>> specific = new TreeMap<>(ProductSize.ID_COMPARATOR);

    /** создаёт products-map внутри {@code vectorSpace} с режимом {@code mode}, но с common-продуктами пустыми. */
    public ProductsMap(@NotNull DecimalVectorSpace<BigDecimal> vectorSpace, @NotNull Mode mode) {
        this.vectorSpace = vectorSpace;
        this.mode = mode;
        // Both common and specific start empty, and callers fill them through the getters.
        common = AmountMap.newInstance(vectorSpace);
    }

    /** Возвращает products-map для прямого списания */
    public static ProductsMap newDirectWriteoff(@NotNull Product product) {
        // Writes off one unit of the product itself, so getFor returns {product: 1} for any size
        // or factor.
        ProductsMap productsMap = new ProductsMap(DecimalVectorSpace.DECIMALS, Mode.DIRECT);
        productsMap.common.add(product, BigDecimal.ONE);
        return productsMap;
    }

    /** Возвращает новую коллекцию products на том же векторном пространстве, что и данный {@code ProductsMap}. */
    @NotNull
    public AmountMap<Product, BigDecimal> newAmountMap() {
        return AmountMap.newInstance(vectorSpace);
    }

    /** Возвращает новую products-map на новом векторном пространстве, с тем же режимом и заполненную common-продуктами данной. */
    public ProductsMap withinVectorSpace(@NotNull DecimalVectorSpace<BigDecimal> newVectorSpace) {
        ProductsMap that = new ProductsMap(newVectorSpace, this.mode);
        that.common.addAll(this.common);
        this.specific.entrySet().forEach(e -> {
            // The target map starts with no sizes, so each size gets a new map in newVectorSpace
            // and the source maps are copied rather than shared.
            AmountMap<Product, BigDecimal> destProducts = that.specific.getOrDefault(e.getKey(), that.newAmountMap());
            destProducts.addAll(e.getValue());
            that.specific.put(e.getKey(), destProducts);
        });
        return that;
    }

    /**
     * @param productSize  нужен для выбора между common и specific, может быть NULL
     * @param amountFactor множитель для режима ASSEMBLE_WITH_FACTORS
     */
    @NotNull
    public AmountMap<Product, BigDecimal> getFor(@Nullable ProductSize productSize, @NotNull BigDecimal amountFactor) {
        // A new map is built on each call, so changing or scaling the result does not touch common
        // or specific.
        AmountMap<Product, BigDecimal> result = newAmountMap();
        switch (mode) {
            case DIRECT:
                result.addAll(common);
                break;
            case ASSEMBLE_WITH_FACTORS:
                result.addAll(common);
                // For example, common {flour: 0.2} with factor 3 gives {flour: 0.6}.
                result.multiply(amountFactor);
                break;
            case ASSEMBLE_SPECIFIC_ONLY:
                // A null size falls back to common, but a size with no entry gives an empty map
                // and common is not used.
                if (productSize == null) {
                    result.addAll(common);
                } else {
                    if (specific.containsKey(productSize)) {
                        result.addAll(specific.get(productSize));
                    }
                }
                break;
            default:
                // Reached only by a Mode constant that has no case above.
                throw new NotImplementedException(
                        String.format("Writeoff mode not implemented: %s. Available: %s", mode, Arrays.toString(Mode.values())));
        }
        return result;
    }

    @NotNull
    public Diff getDifferenceWith(@NotNull ProductsMap oldValues) {
        // This map is the new value and the argument is the old one; the Diff constructor throws
        // if their vector spaces differ.
        return new Diff(this, oldValues);
    }

    public int size() {
        // Counts keys, not amounts, so a product listed under common and under two sizes is
        // counted three times.
        return common.getKeys().size() + specific.values().stream().mapToInt(a -> a.getKeys().size()).sum();
    }

    // getters
    @NotNull
    public Mode getMode() {
        return mode;
    }

    @NotNull
    public AmountMap<Product, BigDecimal> getCommon() {
        return common;
    }

    /**
     * Returns the live map, so edits through it change this object, its equality and its hash.
     */
    @NotNull
    public Map<ProductSize, AmountMap<Product, BigDecimal>> getSpecific() {
        return specific;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductsMap that = (ProductsMap) o;
        // vectorSpace is not compared, so two maps with the same mode and amounts on different
        // spaces are equal, even though Diff rejects that pair.
        return Objects.equals(mode, that.mode) &&
                Objects.equals(common, that.common) &&
                Objects.equals(specific, that.specific);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, common, specific);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mode", mode)
                .add("common", common)
                .add("specific", specific)
                .toString();
    }


    public enum Mode {
        DIRECT,
        ASSEMBLE_WITH_FACTORS,
        ASSEMBLE_SPECIFIC_ONLY;

        /**
         * Выбирает режим по стратегии списания и стратегии сборки размеров продукта.
         */
        public static Mode byStrategies(@Nullable ProductWriteoffStrategy writeoffStrategy,
                                        @Nullable ProductSizeAssemblyStrategy assemblyStrategy) {

            Mode mode;
            // A DIRECT writeoff strategy wins whatever the assembly strategy is; otherwise the
            // assembly strategy decides, and a null or other assembly strategy throws.
            if (writeoffStrategy == ProductWriteoffStrategy.DIRECT) {
                mode = DIRECT;
            } else if (assemblyStrategy == ProductSizeAssemblyStrategy.COMMON) {
                mode = ASSEMBLE_WITH_FACTORS;
            } else if (assemblyStrategy == ProductSizeAssemblyStrategy.SPECIFIC) {
                mode = ASSEMBLE_SPECIFIC_ONLY;
            } else {
                throw new NotImplementedException(
                        String.format("Modes combination not implemented: %s.%s, %s.%s",
                                ProductWriteoffStrategy.class.getSimpleName(), writeoffStrategy,
                                ProductSizeAssemblyStrategy.class.getSimpleName(), assemblyStrategy));
            }
            return mode;
        }
    }


    public static class Diff {
        @NotNull
        protected final Mode oldMode;
        @NotNull
        protected final Mode newMode;
        @NotNull
        protected final AmountMap.Diff<Product, BigDecimal> common;
        @NotNull
        protected final Map<ProductSize, AmountMap.Diff<Product, BigDecimal>> specific = new TreeMap<>(ProductSize.ID_COMPARATOR);

        /**
         * Computed once in the constructor from the diffs built there.
         */
        private final boolean empty;

        private Diff(ProductsMap newValue, ProductsMap oldValue) {
            if (!newValue.vectorSpace.equals(oldValue.vectorSpace)) {
                throw Exceptions.illegalArgument("Cannot compare collections on different vector spaces");
            }
            this.oldMode = oldValue.mode;
            this.newMode = newValue.mode;
            this.common = newValue.common.getDifferenceWith(oldValue.common);
            // Takes the union of both sides' sizes; a size present on one side only is compared
            // against a new empty map, so both added and removed sizes appear in specific.
            SortedSet<ProductSize> allKeys = new TreeSet<>(ProductSize.ID_COMPARATOR);
            allKeys.addAll(newValue.specific.keySet());
            allKeys.addAll(oldValue.specific.keySet());
            allKeys.forEach(ps ->
                    this.specific.put(ps,
                            newValue.specific.getOrDefault(ps, newValue.newAmountMap())
                                    .getDifferenceWith(
                                            oldValue.specific.getOrDefault(ps, oldValue.newAmountMap())
                                    )
                    )
            );
            // The diff is empty only when the mode is unchanged and every amount diff is empty; a
            // mode change alone makes it non-empty even with identical amounts.
            empty = oldMode == newMode && common.isEmpty() && specific.values().stream().allMatch(AmountMap.Diff::isEmpty);
        }

        /**
         * True whenever byStrategies picked a different mode for the old and new value.
         */
        public boolean isModeChanged() {
            return oldMode != newMode;
        }

        @NotNull
        public Mode getOldMode() {
            return oldMode;
        }

        @NotNull
        public Mode getNewMode() {
            return newMode;
        }

        @NotNull
        public AmountMap.Diff<Product, BigDecimal> getCommon() {
            return common;
        }

        @NotNull
        public Map<ProductSize, AmountMap.Diff<Product, BigDecimal>> getSpecific() {
            return specific;
        }

        public boolean isEmpty() {
            return empty;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("oldMode", oldMode)
                    .add("newMode", newMode)
                    .add("common", common)
                    .add("specific", specific)
                    .add("empty", empty)
                    .toString();
        }
    }

}
