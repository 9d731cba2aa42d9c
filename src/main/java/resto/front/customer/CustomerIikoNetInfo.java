/*
 * Holds an embeddable, immutable customer iikoNet identifier, which may be absent and is persisted
 * through the GuidType Hibernate type. Equality and hashing depend only on that identifier.
 */
package resto.front.customer;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Часть информации о госте, относящаяся к iikoNet (встраиваемый объект)
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerIikoNetInfo {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid iikoNetId;

    @SuppressWarnings("unused") /* NB! Используется Hibernate */
    public CustomerIikoNetInfo() {
        iikoNetId = null;
    }

    /**
     * @param iikoNetId идентификатор гостя в iikoNet
     */
    public CustomerIikoNetInfo(@Nullable Guid iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    @Nullable
    public Guid getIikoNetId() {
        return iikoNetId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomerIikoNetInfo that = (CustomerIikoNetInfo)o;

        // Compares in a null-safe way: two instances without an identifier are equal, and such an
        // instance hashes to 0.
        if (iikoNetId != null ? !iikoNetId.equals(that.iikoNetId) : that.iikoNetId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return iikoNetId != null ? iikoNetId.hashCode() : 0;
    }
}
