/*
 * Holds, as an embeddable value with field access, which external courier service a delivery was
 * handed to and the order number that service gave it. Both values may be null, and they are set
 * only through the constructor because no setters exist.
 */
package resto.front.delivery;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Данные внешней курьерской службы, которой передана доставка.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class DeliveryExternalCourierServiceData {

    /** Идентификатор внешней курьерской службы */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid ecsId;

    /** Номер заказа во внешней курьерской службе */
    @Nullable
    private String ecsOrderId;

    /**
     * JPA needs a no-argument constructor for embeddables. This one leaves both fields null until
     * they are filled by field access.
     */
    protected DeliveryExternalCourierServiceData() {
    }

    /**
     * Either argument may be null, for example an order number with no service id.
     */
    public DeliveryExternalCourierServiceData(@Nullable Guid ecsId, @Nullable String ecsOrderId) {
        this.ecsId = ecsId;
        this.ecsOrderId = ecsOrderId;
    }

    @Nullable
    public Guid getEcsId() {
        return ecsId;
    }

    @Nullable
    public String getEcsOrderId() {
        return ecsOrderId;
    }
}
