/*
 * Enumerates the two audiences a payment can be authorized for, each carrying a lowercase code
 * returned by getCode.
 */
package resto.front.payment;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PaymentAuthorizationType implements LocalizableName {
    EMPLOYEE("Сотрудники", "employee"),
    GUEST("Гости", "guest");

    private String code;

    PaymentAuthorizationType(String name, String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
