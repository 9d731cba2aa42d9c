/*
 * Outcomes a registration request can report, from success to specific rejections.
 */
package resto.iikobiz.registration;

import resto.db.DataClass;

@DataClass
public enum IikoBizRegistrationStatus {
    REGISTRATION_SUCCESS,
    UNKNOWN,
    INVALID_PASSWORD_FOR_EXISTING_USER,
    UNSUPPORTED_CURRENCY,
    DUPLICATE_ORGANIZATION_NAME
}
