/*
 * Bundles the result of a price dynamics report: the per-product records in list order and the
 * minimum price observations. Both collections are stored as given and returned as they are, so
 * later changes by the caller show through.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class FoodcostPriceDynamicsData {

    @NotNull
    private final List<FoodcostPriceDynamicsRecord> records;
    @NotNull
    private final Collection<FoodcostMinPriceInfo> minPrices;

    @ConstructorWithoutArgs
    protected FoodcostPriceDynamicsData() {
        this.records = null;
        this.minPrices = null;
    }

    public FoodcostPriceDynamicsData(@NotNull List<FoodcostPriceDynamicsRecord> records, @NotNull Collection<FoodcostMinPriceInfo> minPrices) {
        this.minPrices = minPrices;
        this.records = records;
    }

    @NotNull
    public List<FoodcostPriceDynamicsRecord> getRecords() {
        return records;
    }

    @NotNull
    public Collection<FoodcostMinPriceInfo> getMinPrices() {
        return minPrices;
    }
}
