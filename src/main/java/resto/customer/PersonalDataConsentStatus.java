/*
 * Lists the consent states for personal data: unknown, given or revoked.
 */
package resto.customer;

public enum PersonalDataConsentStatus {

    UNKNOWN,
    GIVEN,
    REVOKED
    
}
