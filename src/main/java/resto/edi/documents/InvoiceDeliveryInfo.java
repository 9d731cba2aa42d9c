/*
 * Keeps the shipment details for an invoice: the estimated delivery and shipping dates, the
 * origin, the destination and free transport text. It is a JPA embeddable value, so its fields are
 * stored as columns of the owning entity. All fields are optional and start null.
 */
package resto.edi.documents;

import java.util.Date;

import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
public class InvoiceDeliveryInfo {

    @Nullable
    private Date estimatedDeliveryDate;

    @Nullable
    private Date shippingDate;

    @Nullable
    private String shipFrom;

    @Nullable
    private String shipTo;

    @Nullable
    private String transportInfo;

    @Nullable
    public Date getEstimatedDeliveryDate() {
        return estimatedDeliveryDate;
    }

    /**
     * Stores a clone, so later changes to the caller's Date do not affect this value. Null is kept
     * as null.
     */
    public void setEstimatedDeliveryDate(@Nullable Date estimatedDeliveryDate) {
        this.estimatedDeliveryDate = (Date) (estimatedDeliveryDate != null ? estimatedDeliveryDate.clone() : null);
    }

    @Nullable
    public Date getShippingDate() {
        return shippingDate;
    }

    /**
     * Same copying as the estimated date: the stored Date is a clone of the one passed in, and
     * null stays null.
     */
    public void setShippingDate(@Nullable Date shippingDate) {
        this.shippingDate = (Date) (shippingDate != null ? shippingDate.clone() : null);
    }

    @Nullable
    public String getShipFrom() {
        return shipFrom;
    }

    public void setShipFrom(@Nullable String shipFrom) {
        this.shipFrom = shipFrom;
    }

    @Nullable
    public String getShipTo() {
        return shipTo;
    }

    public void setShipTo(@Nullable String shipTo) {
        this.shipTo = shipTo;
    }

    @Nullable
    public String getTransportInfo() {
        return transportInfo;
    }

    public void setTransportInfo(@Nullable String transportInfo) {
        this.transportInfo = transportInfo;
    }

}
