/*
 * Embeddable pair of the coupon number and series applied to an order. Both may be null, and they
 * are fixed by the constructor because there are no setters.
 */
package resto.front.order;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Купон, применённый к заказу: номер и серия.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class OrderCouponInfo {
    @Nullable
    private String number;
    @Nullable
    private String series;

    /**
     * Marked for the data-class framework. It leaves both fields null until field access fills
     * them.
     */
    @ConstructorWithoutArgs
    protected OrderCouponInfo() {
    }

    /**
     * Either value may be null.
     */
    public OrderCouponInfo(@Nullable String number, @Nullable String series) {
        this.number = number;
        this.series = series;
    }

    @Nullable
    public String getNumber() {
        return number;
    }

    @Nullable
    public String getSeries() {
        return series;
    }
}
