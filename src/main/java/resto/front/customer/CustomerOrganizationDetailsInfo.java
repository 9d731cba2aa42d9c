/*
 * Holds a customer's organization details as an embeddable, mutable object: name, code, accounting
 * reason code, recipient code, a plain address, a structured full address and optional
 * public-authority details. Every field is nullable and has a setter. equals, hashCode and
 * toString each cover all seven fields. Both nested objects are embedded in the same row, and
 * attribute overrides rename the public-authority columns.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerOrganizationDetailsInfo {

    /**
     * This column length applies to name, code, accounting reason code and address; recipientCode
     * declares no length.
     */
    public static final int MAX_COUNTERAGENT_LENGTH = 4000;

    /**
     * Имя организации
     */
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @Nullable
    private String name;

    /**
     * Код организации
     */
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @Nullable
    private String code;

    /**
     * Код причины постановки на учет
     */
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @Nullable
    private String accountingReasonCode;

    /**
     * Код получателя
     */
    @DefaultNull
    @Nullable
    private String recipientCode;

    /**
     * Адрес организации
     */
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @Nullable
    private String address;

    /**
     * Адрес организации в НОВОМ формате
     */
    @DefaultNull
    @Embedded
    @Nullable
    private CustomerOrganizationDetailsFullAddress fullAddress;

    /**
     * Данные о партнере, если таковой является организацией-заказчиком
     */
    @DefaultNull
    @AttributeOverrides({
            // Stores the nested projectCode and tenderCode under the column names
            // counteragentInfo_projectCode and counteragentInfo_tenderCode in the table that
            // embeds this object.
            @AttributeOverride(name = "projectCode", column = @Column(name = "counteragentInfo_projectCode")),
            @AttributeOverride(name = "tenderCode", column = @Column(name = "counteragentInfo_tenderCode"))
    })
    @Embedded
    @Nullable
    private CustomerPublicOrganizationDetailsInfo publicAuthorityInfo;

    /**
     * The no-arg form leaves every field null.
     */
    @SuppressWarnings("unused") // Используется Hibernate
    protected CustomerOrganizationDetailsInfo() {
    }

    /**
     * Keeps the nested objects by reference, so later changes made through their setters show up
     * in this object's equals, hashCode and toString.
     */
    public CustomerOrganizationDetailsInfo(
            @Nullable String name, @Nullable String code, @Nullable String accountingReasonCode, @Nullable String recipientCode,
            @Nullable String address, @Nullable CustomerOrganizationDetailsFullAddress fullAddress,
            @Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.recipientCode = recipientCode;
        this.address = address;
        this.fullAddress = fullAddress;
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setRecipientCode(@Nullable String recipientCode) {
        this.recipientCode = recipientCode;
    }

    @Nullable
    public String getRecipientCode() {
        return recipientCode;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @Nullable
    public CustomerOrganizationDetailsFullAddress getFullAddress() {
        return fullAddress;
    }

    /**
     * Replaces the whole structured address, and null removes it. The plain address string is left
     * unchanged.
     */
    public void setFullAddress(@Nullable CustomerOrganizationDetailsFullAddress newFullAddress) {
        this.fullAddress = newFullAddress;
    }

    @Nullable
    public CustomerPublicOrganizationDetailsInfo getPublicAuthorityInfo() {
        return publicAuthorityInfo;
    }

    public void setPublicAuthorityInfo(@Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrganizationDetailsInfo that = (CustomerOrganizationDetailsInfo) o;
        // Compares field by field in a null-safe way. The nested objects are compared through
        // their own equals, which for publicAuthorityInfo means matching project and tender codes.
        return Objects.equal(name, that.name) && Objects.equal(code, that.code) && Objects
                .equal(accountingReasonCode, that.accountingReasonCode) && Objects.equal(recipientCode, that.recipientCode) && Objects
                       .equal(address, that.address) && Objects.equal(fullAddress, that.fullAddress) && Objects.equal(publicAuthorityInfo, that.publicAuthorityInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, so equal instances share a hash.
        return Objects.hashCode(name, code, accountingReasonCode, recipientCode, address,
                                fullAddress, publicAuthorityInfo);
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a missing name prints as name='null'. Nested
        // objects appear through their own toString.
        return "CustomerOrganizationDetailsInfo{" + "name='" + name + '\'' + ", code='" + code + '\'' +
               ", accountingReasonCode='" + accountingReasonCode + '\'' + ", recipientCode='" + recipientCode +
               '\'' + ", address='" + address + '\'' + ", fullAddress=" + fullAddress + ", publicAuthorityInfo=" +
               publicAuthorityInfo + '}';
    }
}
