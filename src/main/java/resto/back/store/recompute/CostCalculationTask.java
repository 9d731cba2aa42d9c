/*
 * Holds one request to recompute cost for a store-product pair from a start date, tagged with a
 * generation number. The date is copied on the way in and on the way out, so changing a Date
 * passed in or returned later does not change the task.
 */
package resto.back.store.recompute;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;

/**
 * Задание для перерасчёта себестоимости по конкретному товару на конкретном складе, начиная с конкретной даты.
 */
public class CostCalculationTask {

    @NotNull
    private StoreProductPair storeProductPair;

    @NotNull
    private Date dateFrom;

    /**
     * Stored and returned unchanged; nothing in this class reads its value.
     */
    private int generationNumber;

    /**
     * Copying dateFrom calls getTime, so a null date fails here with NullPointerException; the
     * pair is stored without any check.
     */
    public CostCalculationTask(@NotNull StoreProductPair storeProductPair, @NotNull Date dateFrom,
            int generationNumber) {
        this.storeProductPair = storeProductPair;
        this.generationNumber = generationNumber;
        this.dateFrom = new Date(dateFrom.getTime());
    }

    @NotNull
    public StoreProductPair getStoreProductPair() {
        return storeProductPair;
    }

    public void setStoreProductPair(@NotNull StoreProductPair storeProductPair) {
        this.storeProductPair = storeProductPair;
    }

    @NotNull
    public Date getDateFrom() {
        return new Date(dateFrom.getTime());
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = new Date(dateFrom.getTime());
    }

    public int getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(int generationNumber) {
        this.generationNumber = generationNumber;
    }

    @Override
    public String toString() {
        // Prints the field values, with dateFrom in Date's default text form.
        return String
                .format("CostCalculationTask{dateFrom=%s, storeProductPair=%s, generationNumber=%d}", dateFrom,
                        storeProductPair, generationNumber);
    }
}
