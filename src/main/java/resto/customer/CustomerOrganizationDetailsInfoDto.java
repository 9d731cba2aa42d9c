/*
 * Holds organization details for a customer: a name, several codes, a free-text address and two
 * optional nested parts, a structured full address and public authority info. It can be built
 * empty through the protected no-argument constructor, copied from the domain
 * CustomerOrganizationDetailsInfo, or assembled from already built nested DTOs.
 * CustomerDto.convert uses the copying route. Every field stays changeable through its setter.
 */
package resto.customer;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.customer.CustomerOrganizationDetailsFullAddress;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.front.customer.CustomerPublicOrganizationDetailsInfo;

@DataClass
public class CustomerOrganizationDetailsInfoDto {

    /**
     * Наименование
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;
    /**
     * код
     */
    @Nullable
    private String code;
    /**
     * код причины постановки на учет
     */
    @Nullable
    private String accountingReasonCode;
    /**
     * код получателя
     */
    @Nullable
    private String recipientCode;
    /**
     * адрес
     */
    @Nullable
    private String address;
    /**
     * полный адрес
     */
    @Nullable
    private CustomerOrganizationDetailsFullAddressDto fullAddress;
    /**
     * информация, относящаяся к публично-правовым образованиям
     */
    @Nullable
    private CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo;

    /**
     * Every field starts null here, name included, so an object made this way has no name until
     * setName runs.
     */
    @ConstructorWithoutArgs
    protected CustomerOrganizationDetailsInfoDto() {
        this.name = null;
        this.code = null;
        this.accountingReasonCode = null;
        this.recipientCode = null;
        this.address = null;
        this.fullAddress = null;
        this.publicAuthorityInfo = null;
    }

    /**
     * Copies the domain object's fields; the two nested parts are rebuilt as new DTOs rather than
     * shared, and each stays null when its source part is null, because the field is then never
     * assigned. info must be non-null, since its getters are called directly.
     */
    public CustomerOrganizationDetailsInfoDto(@org.jetbrains.annotations.NotNull CustomerOrganizationDetailsInfo info) {
        this.name = info.getName();
        this.code = info.getCode();
        this.accountingReasonCode = info.getAccountingReasonCode();
        this.recipientCode = info.getRecipientCode();
        this.address = info.getAddress();
        final CustomerOrganizationDetailsFullAddress fullAddress = info.getFullAddress();
        if (fullAddress != null) {
            // Arguments are positional, in the order post code, country, region, city, street,
            // house; they must follow the parameter order of the
            // CustomerOrganizationDetailsFullAddressDto constructor.
            this.fullAddress = new CustomerOrganizationDetailsFullAddressDto(
                    fullAddress.getPostCode(),
                    fullAddress.getCountry(),
                    fullAddress.getRegion(),
                    fullAddress.getCity(),
                    fullAddress.getStreet(),
                    fullAddress.getHouse());
        }

        final CustomerPublicOrganizationDetailsInfo publicAuthorityInfo = info.getPublicAuthorityInfo();
        if (publicAuthorityInfo != null) {
            // Only the project code and tender code are carried over, in that positional order.
            this.publicAuthorityInfo = new CustomerPublicOrganizationDetailsInfoDto(
                    publicAuthorityInfo.getProjectCode(),
                    publicAuthorityInfo.getTenderCode()
            );
        }
    }

    /**
     * The nested DTOs are stored as given, not copied, so this object and the caller share them.
     */
    public CustomerOrganizationDetailsInfoDto(@org.jetbrains.annotations.NotNull String name,
                                              @Nullable String code,
                                              @Nullable String accountingReasonCode,
                                              @Nullable String recipientCode,
                                              @Nullable String address,
                                              @Nullable CustomerOrganizationDetailsFullAddressDto fullAddress,
                                              @Nullable CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo
    ) {
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.recipientCode = recipientCode;
        this.address = address;
        this.fullAddress = fullAddress;
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    public
    @org.jetbrains.annotations.NotNull
    String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public
    @Nullable
    String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    public
    @Nullable
    String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    public
    @Nullable
    String getRecipientCode() {
        return recipientCode;
    }

    public void setRecipientCode(@Nullable String recipientCode) {
        this.recipientCode = recipientCode;
    }

    public
    @Nullable
    String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public
    @Nullable
    CustomerOrganizationDetailsFullAddressDto getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(@Nullable CustomerOrganizationDetailsFullAddressDto fullAddress) {
        this.fullAddress = fullAddress;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public
    @Nullable
    CustomerPublicOrganizationDetailsInfoDto getPublicAuthorityInfo() {
        return publicAuthorityInfo;
    }

    public void setPublicAuthorityInfo(@Nullable CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo) {
        this.publicAuthorityInfo = publicAuthorityInfo;
    }
}
