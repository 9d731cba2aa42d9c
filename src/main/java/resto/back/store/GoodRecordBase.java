/*
 * Mutable record that pairs a StationChart and one of its StationChartItem entries with an amount
 * and a remainder, both held as BigDecimal. The fields are protected, so subclasses can reach them
 * directly. The protected no-argument constructor leaves every field null.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class GoodRecordBase {
    protected StationChart chart;
    protected StationChartItem item;
    protected BigDecimal amount;
    protected BigDecimal remainder;

    protected GoodRecordBase() {}

    /**
     * Assigns all four values as given, without checks, so any of them may be null.
     */
    public GoodRecordBase(StationChart chart, StationChartItem item, BigDecimal amount, BigDecimal remainder) {
        this.chart = chart;
        this.item = item;
        this.amount = amount;
        this.remainder = remainder;
    }

    public StationChart getChart() {
        return chart;
    }

    public void setChart(StationChart chart) {
        this.chart = chart;
    }

    public StationChartItem getItem() {
        return item;
    }

    public void setItem(StationChartItem item) {
        this.item = item;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getRemainder() {
        return remainder;
    }

    public void setRemainder(BigDecimal remainder) {
        this.remainder = remainder;
    }

}
