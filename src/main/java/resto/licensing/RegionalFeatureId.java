/*
 * Lists region-specific features, each with a fixed index and a boolean read through
 * isEnabledWhenModuleIsMissing. Only getters are declared, so both values are fixed at
 * declaration.
 */
package resto.licensing;

import resto.db.DataClass;

@DataClass
public enum RegionalFeatureId {
    MERCURY(0, true),
    ALCOHOL_DECLARATION(1, true),
    EGAIS(2, true),
    TAXATION(3, true),
    KLADR(4, true),
    ENFORCE_GDPR(5, false),
    ENFORCE_BELARUS_FISCALIZATION(6, false),
    ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE(7, false),
    ENFORCE_FZ54_PRODUCT_ITEM_CATEGORY(8, true),
    RESERVED_FOR_COUNTRY_MAPPING(9, false),
    ENFORCE_FZ54_PAYMENT_METHOD(10, true),
    ENFORCE_OUTER_ECONOMIC_ACTIVITY_NOMENCLATURE_CODE(11, true),
    ZERO_CHEQUE_FISCALIZATION(12, false),

    UAE_ADDRESSING_SYSTEM(13, false),

    GDPR_CONSENT_REQUIRED(14, false),
    GDPR_CONSENT_BY_DEFAULT(15, false),
    CASH_REGISTER_STORNING_IS_DISALLOWED(16, false),

    UZ_CASH_REGISTER_REQUIREMENTS(17, false),

    GOSCOMSTAT_PRINT_FORMS(18, true),

    IT_EINVOICE(19, false),

    DISABLE_PRINTED_BILL(20, false),

    LIMIT_USER_SETTINGS_ACCESS(21, false),

    FORBID_BUYING_FROM_CASHDESK(22, false),

    DELETE_ORDERS_USING_ZERO_PAYMENT(23, false),

    ENFORCE_FRANCE_FISCALIZATION(24, false),

    ENFORCE_UKRAINE_FISCALIZATION(25, false),

    SPLIT_BILL_BETWEEN_GUESTS(26, false),

    PREPAID_ORDERS_RETURN_SPECIFICS(27, false),

    USE_CALCULATED_PREPAY_TAX_CATEGORY(28, false),

    USE_NONFISCAL_CASH_DURING_CASH_RECONCILIATION(29, false),

    CAN_FISCALIZE_AS_DISCOUNT(30, false),
    ;
    /**
     * Every constant's index equals its position in the declaration, from 0 for MERCURY to 30 for
     * CAN_FISCALIZE_AS_DISCOUNT, so reordering constants would make index and ordinal differ.
     */
    private final int index;
    /**
     * True for nine of the thirty-one constants: MERCURY, ALCOHOL_DECLARATION, EGAIS, TAXATION,
     * KLADR, the two FZ54 entries, the outer economic activity code and GOSCOMSTAT_PRINT_FORMS.
     */
    private final boolean enabledWhenModuleIsMissing;

    RegionalFeatureId(int index, boolean enabledWhenModuleIsMissing) {
        this.index = index;
        this.enabledWhenModuleIsMissing = enabledWhenModuleIsMissing;
    }


    public int getIndex() {
        return index;
    }

    public boolean isEnabledWhenModuleIsMissing() {
        return enabledWhenModuleIsMissing;
    }
}
