/*
 * Serves as an equality key for merging matching price-list change items: two items are equal when
 * every field except id and departments matches. Prices are normalized with stripTrailingZeros, so
 * a difference in scale alone does not keep items apart. The department list is a mutable copy
 * kept out of equality, so code merging items can append the departments of a duplicate to the one
 * already kept in a hash set or map. Type parameters supply the concrete department, product,
 * size, tax, cooking place and price category types.
 */
package resto.db.upgrade.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Ключ позиции приказа об изменении прайс-листа для слияния одинаковых позиций: позиции равны,
 * если совпадают все их поля, кроме id и торговых предприятий; предприятия равных позиций
 * объединяются в {@link #getDepartments()}.
 */
public abstract class TreeMenuChangeDocumentItemMerged<TDepartment, TProduct, TProductSize, TTaxCategory, TCookingPlaceType, TPriceCategory> {

    /**
     * Available to subclasses but left out of equals and hashCode, so items with different ids can
     * merge.
     */
    @Nullable
    protected final Guid id;
    /**
     * A copy kept outside equals and hashCode, so appending departments while the object sits in a
     * HashMap or HashSet does not change its hash.
     */
    protected final List<TDepartment> departments;
    private final TProduct product;
    private final TProductSize productSize;
    private final Boolean including;
    private final BigDecimal newPrice;
    private final TTaxCategory taxCategory;
    private final boolean taxCategoryEnabled;
    private final TCookingPlaceType cookingPlaceType;
    private final Boolean isDishOfDay;
    private final Boolean isFlyerProgram;
    private final Map<TPriceCategory, BigDecimal> pricesForCategories;
    private final Map<TPriceCategory, Boolean> includeForCategories;
    private final Guid containerId;

    protected TreeMenuChangeDocumentItemMerged(@Nullable Guid id, List<TDepartment> departments, TProduct product,
                                               TProductSize productSize, Boolean including, BigDecimal newPrice,
                                               TTaxCategory taxCategory, boolean taxCategoryEnabled,
                                               TCookingPlaceType cookingPlaceType, Boolean isDishOfDay, Boolean isFlyerProgram,
                                               Map<TPriceCategory, BigDecimal> pricesForCategories,
                                               Map<TPriceCategory, Boolean> includeForCategories, Guid containerId) {
        this.id = id;
        this.departments = new ArrayList<>(departments);
        this.product = product;
        this.productSize = productSize;
        this.including = including;
        // цены сравниваются без учёта масштаба: 10.0 и 10.00 - одна цена
        this.newPrice = newPrice == null ? null : newPrice.stripTrailingZeros();
        this.taxCategory = taxCategory;
        this.taxCategoryEnabled = taxCategoryEnabled;
        this.cookingPlaceType = cookingPlaceType;
        this.isDishOfDay = isDishOfDay;
        this.isFlyerProgram = isFlyerProgram;
        this.pricesForCategories = new HashMap<>();
        // Category prices are normalized the same way: {A: 5.50} and {A: 5.5} become equal maps,
        // and null prices stay as null entries, which HashMap allows.
        pricesForCategories.forEach((category, price) -> this.pricesForCategories.put(category,
                price == null ? null : price.stripTrailingZeros()));
        // Inclusion flags need no normalization and are copied as they are.
        this.includeForCategories = new HashMap<>(includeForCategories);
        this.containerId = containerId;
    }

    /** Торговые предприятия позиции (изменяемый список). */
    public List<TDepartment> getDepartments() {
        return departments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass, not instanceof, so objects of two different subclasses are never equal
        // even if every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?> that = (TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?>) o;
        // BigDecimal.equals also compares scale, which is why the constructor strips trailing
        // zeros: 10.0 and 10.00 both become 1E+1 and compare equal here.
        return taxCategoryEnabled == that.taxCategoryEnabled
                && Objects.equals(product, that.product)
                && Objects.equals(productSize, that.productSize)
                && Objects.equals(including, that.including)
                && Objects.equals(newPrice, that.newPrice)
                && Objects.equals(taxCategory, that.taxCategory)
                && Objects.equals(cookingPlaceType, that.cookingPlaceType)
                && Objects.equals(isDishOfDay, that.isDishOfDay)
                && Objects.equals(isFlyerProgram, that.isFlyerProgram)
                && Objects.equals(pricesForCategories, that.pricesForCategories)
                && Objects.equals(includeForCategories, that.includeForCategories)
                && Objects.equals(containerId, that.containerId);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal items get equal hashes; the
        // normalized prices keep BigDecimal's scale-dependent hash consistent with equals.
        return Objects.hash(product, productSize, including, newPrice, taxCategory, taxCategoryEnabled, cookingPlaceType,
                isDishOfDay, isFlyerProgram, pricesForCategories, includeForCategories, containerId);
    }
}
