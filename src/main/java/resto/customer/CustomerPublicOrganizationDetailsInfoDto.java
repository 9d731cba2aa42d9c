/*
 * Holds the public-authority part of organization details, a project code and a contract code,
 * both optional and changeable. CustomerOrganizationDetailsInfoDto creates it from the matching
 * domain object.
 */
package resto.customer;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class CustomerPublicOrganizationDetailsInfoDto {

    /**
     * код проекта
     */
    @Nullable
    private String projectCode;
    /**
     * код государственного/муниципального контракта
     */
    @Nullable
    private String tenderCode;

    /**
     * Both codes start null.
     */
    @ConstructorWithoutArgs
    protected CustomerPublicOrganizationDetailsInfoDto() {
        this.projectCode = null;
        this.tenderCode = null;
    }

    public CustomerPublicOrganizationDetailsInfoDto(
            @Nullable String projectCode,
            @Nullable String tenderCode
    ) {
        this.projectCode = projectCode;
        this.tenderCode = tenderCode;
    }

    public
    @Nullable
    String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(@Nullable String projectCode) {
        this.projectCode = projectCode;
    }

    public
    @Nullable
    String getTenderCode() {
        return tenderCode;
    }

    public void setTenderCode(@Nullable String tenderCode) {
        this.tenderCode = tenderCode;
    }

    /**
     * Guava's MoreObjects.toStringHelper gives text such as
     * CustomerPublicOrganizationDetailsInfoDto{projectCode=P1, tenderCode=null}; null values are
     * printed rather than omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("projectCode", projectCode)
                .add("tenderCode", tenderCode)
                .toString();
    }
}
