/*
 * Holds an embeddable, mutable pair of optional project and tender codes for a customer
 * organization. CustomerOrganizationDetailsInfo embeds it and maps its fields to columns prefixed
 * with counteragentInfo_. Equality, hashing and the text form all use both codes.
 */
package resto.front.customer;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerPublicOrganizationDetailsInfo {

    /**
     * Код проекта у организации-заказчика
     */
    @Nullable
    @DefaultNull
    private String projectCode;

    /**
     * Код лота у организации-заказчика
     */
    @Nullable
    @DefaultNull
    private String tenderCode;

    /**
     * The no-arg form leaves both codes null.
     */
    @SuppressWarnings("unused") // Используется Hibernate
    protected CustomerPublicOrganizationDetailsInfo() {
    }

    public CustomerPublicOrganizationDetailsInfo(@Nullable String projectCode, @Nullable String tenderCode) {
        this.projectCode = projectCode;
        this.tenderCode = tenderCode;
    }

    @Nullable
    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(@Nullable String projectCode) {
        this.projectCode = projectCode;
    }

    @Nullable
    public String getTenderCode() {
        return tenderCode;
    }

    public void setTenderCode(@Nullable String tenderCode) {
        this.tenderCode = tenderCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomerPublicOrganizationDetailsInfo that = (CustomerPublicOrganizationDetailsInfo) o;
        // Compares in a null-safe way, so two instances whose codes are both null are equal.
        return Objects.equal(projectCode, that.projectCode) && Objects.equal(tenderCode, that.tenderCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(projectCode, tenderCode);
    }

    @Override
    public String toString() {
        // Produces text such as CustomerPublicOrganizationDetailsInfo{projectCode=P1,
        // tenderCode=null}, starting with the simple class name and printing null values as null.
        return MoreObjects.toStringHelper(this)
                .add("projectCode", projectCode)
                .add("tenderCode", tenderCode)
                .toString();
    }
}
