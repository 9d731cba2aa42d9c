/*
 * Immutable carrier of the organization name, address, currency, admin name and email sent when
 * registering. The public constructor fills those five fields, while the protected no-argument one
 * leaves every field null.
 */
package resto.iikobiz.registration;

import resto.db.DataClass;

@DataClass
public class IikoBizRegistrationDto {
    private final String organizationName;
    private final String address;
    private final String adminName;
    private final String email;
    private final String password;
    private final String currency;

    protected IikoBizRegistrationDto(){
        organizationName = null;
        address = null;
        currency = null;
        adminName = null;
        email = null;
        password = null;
    }

    /**
     * Argument order differs from field order: currency comes third, before adminName and email.
     * password is not a parameter and stays null here.
     */
    public IikoBizRegistrationDto(String organizationName, String address, String currency, String adminName, String email) {
        this.organizationName = organizationName;
        this.address = address;
        this.currency = currency;
        this.adminName = adminName;
        this.email = email;
        this.password = null;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getAddress() {
        return address;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
