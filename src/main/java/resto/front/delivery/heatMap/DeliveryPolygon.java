/*
 * Holds one heat-map cell: its lower-left corner in degrees, an accumulated weight, and a counter
 * used as the divisor for averaged report types. The service adds to the weight while binning
 * deliveries and may then overwrite it with an average.
 */
package resto.front.delivery.heatMap;

import resto.db.DataClass;

@DataClass

public class DeliveryPolygon {
    /**
     * Counts only deliveries that contributed to an average; count and sum reports leave it at
     * zero.
     */
    private int deliveryAmount;
    private double weight;
    private final Double latitudeLeftDownCorner;
    private final Double longitudeLeftDownCorner;
    // weight хранит количество доставок, их сумму, среднюю сумму чека или среднее время доставки
    // смысл определяется выбранным типом отчета

    protected DeliveryPolygon() {
        this.latitudeLeftDownCorner = 0D;
        this.longitudeLeftDownCorner = 0D;
    }
    protected DeliveryPolygon(Double latitudeLeftDownCorner, Double longitudeLeftDownCorner) {
        this.latitudeLeftDownCorner = latitudeLeftDownCorner;
        this.longitudeLeftDownCorner = longitudeLeftDownCorner;
        this.deliveryAmount = 0;
        this.weight = 0D;
    }

    public int getDeliveryAmount() {
        return deliveryAmount;
    }

    public void incrementDeliveryAmount() {
        this.deliveryAmount += 1;
    }

    /**
     * Returns the weight boxed as a Double; callers compare and divide it after unboxing.
     */
    public Double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void incrementSpecialValue() {
        this.weight += 1;
    }

    public void addToSpecialValue(double additionSpecialValue) {
        this.weight += additionSpecialValue;
    }

    public Double getLatitudeLeftDownCorner() {
        return latitudeLeftDownCorner;
    }

    public Double getLongitudeLeftDownCorner() {
        return longitudeLeftDownCorner;
    }
}
