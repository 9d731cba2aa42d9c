/*
 * Pairs a list of FoodcostWhatIfRecord with a list of FoodcostWhatIfDishRecord. The constructor
 * stores the list references as passed, and getters return them unchanged, so later edits to
 * either list show through this object.
 */
package resto.back.reports.foodcost;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class FoodcostWhatIfData {

    @NotNull
    private final List<FoodcostWhatIfRecord> records;
    @NotNull
    private final List<FoodcostWhatIfDishRecord> dishRecords;

    @ConstructorWithoutArgs
    protected FoodcostWhatIfData(){
        this.records = null;
        this.dishRecords = null;
    }

    public FoodcostWhatIfData(@NotNull List<FoodcostWhatIfRecord> records,
                              @NotNull List<FoodcostWhatIfDishRecord> dishRecords) {
        this.records = records;
        this.dishRecords = dishRecords;
    }

    @NotNull
    public List<FoodcostWhatIfRecord> getRecords() {
        return records;
    }

    @NotNull
    public List<FoodcostWhatIfDishRecord> getDishRecords() {
        return dishRecords;
    }

}
