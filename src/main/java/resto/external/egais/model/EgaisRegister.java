/*
 * Lists the two EGAIS registers a document can go to, STORE and SHOP, as an enum implementing
 * LocalizableName and EnumeratedAsString.
 */
package resto.external.egais.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

/**
 * Регистр документа в ЕГАИС.
 */
@DataClassEntityField
public enum EgaisRegister implements LocalizableName, EnumeratedAsString {

    STORE,
    SHOP;

    public static final int MAX_LENGTH = 10;
}
