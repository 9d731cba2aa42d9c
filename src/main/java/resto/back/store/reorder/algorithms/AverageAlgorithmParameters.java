/*
 * Holds the settings of the average algorithm: the bounds of the calculation period, two day
 * counts that the algorithm adds together as the days to cover, and whether banquet orders count.
 * Dates passed to the constructor or to the setters are copied with DateUtils.copyDate. The
 * getters return the stored Date object itself.
 */
package resto.back.store.reorder.algorithms;

import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class AverageAlgorithmParameters {
    private Date calculationPeriodFrom;
    private Date calculationPeriodTo;
    /**
     * The average algorithm sums this with estimatedDays, so values of 2 and 5 give 7 days to
     * cover.
     */
    private int deliveryDays;
    private int estimatedDays;
    private boolean includeBanquetOrders;

    /**
     * Leaves both dates null, both day counts at zero and banquet orders excluded until the
     * setters are called.
     */
    public AverageAlgorithmParameters() {
    }

    public AverageAlgorithmParameters(Date calculationPeriodFrom,
                                      Date calculationPeriodTo,
                                      int deliveryDays,
                                      int estimatedDays,
                                      boolean includeBanquetOrders) {
        // The dates are copied, so later changes the caller makes to its own Date objects do not
        // alter these settings.
        this.calculationPeriodFrom = DateUtils.copyDate(calculationPeriodFrom);
        this.calculationPeriodTo = DateUtils.copyDate(calculationPeriodTo);
        this.deliveryDays = deliveryDays;
        this.estimatedDays = estimatedDays;
        this.includeBanquetOrders = includeBanquetOrders;
    }

    public Date getCalculationPeriodFrom() {
        return calculationPeriodFrom;
    }

    public void setCalculationPeriodFrom(Date calculationPeriodFrom) {
        this.calculationPeriodFrom = DateUtils.copyDate(calculationPeriodFrom);
    }

    public Date getCalculationPeriodTo() {
        return calculationPeriodTo;
    }

    public void setCalculationPeriodTo(Date calculationPeriodTo) {
        this.calculationPeriodTo = DateUtils.copyDate(calculationPeriodTo);
    }

    public int getDeliveryDays() {
        return deliveryDays;
    }

    public void setDeliveryDays(int deliveryDays) {
        this.deliveryDays = deliveryDays;
    }

    public int getEstimatedDays() {
        return estimatedDays;
    }

    public void setEstimatedDays(int estimatedDays) {
        this.estimatedDays = estimatedDays;
    }

    public boolean isIncludeBanquetOrders() {
        return includeBanquetOrders;
    }

    public void setIncludeBanquetOrders(boolean includeBanquetOrders) {
        this.includeBanquetOrders = includeBanquetOrders;

    }
}
