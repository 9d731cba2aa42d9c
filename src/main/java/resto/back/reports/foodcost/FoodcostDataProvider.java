/*
 * Declares the data source for food-cost reports. One method fills caller-supplied lists, a map
 * and a collection with transaction records, containers and sources for a date period. The other
 * returns records for a set of ids.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSize;
import resto.db.Guid;

public interface FoodcostDataProvider {

    /**
     * Returns nothing; results come back only through the four parameter collections, so callers
     * must pass mutable ones.
     */
    void getTransactionRecords(@NotNull Date researchPeriodDateFrom, @NotNull Date researchPeriodDateTo,
                               @NotNull List<FoodcostIngredientTransactionRecord> ingredientTransactionRecords,
                               @NotNull List<FoodcostDishTransactionRecord> dishTransactionRecords,
                               @NotNull Map<Guid, ProductSize> containers,
                               @NotNull Collection<FoodcostTransactionSource> sources);

    @NotNull
    List<FoodcostIseRecord> getIseRecords(@NotNull Set<Guid> ids);
}
