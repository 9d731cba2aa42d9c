/*
 * Three document kinds (a buyer's order, a commission contract and an agency agreement) with
 * localizable names, persisted as strings; MAX_LENGTH is 40.
 */
package resto.back.vatinvoice.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PaCompanyDocumentType implements LocalizableName, EnumeratedAsString {
    DATA_ORDER_PURCHASE, // поручение покупателя
    DATA_CONTRACT,       // договор комиссии
    DATA_CONVENTION      // агентское соглашение
    ;
    public static final int MAX_LENGTH = 40;
}
