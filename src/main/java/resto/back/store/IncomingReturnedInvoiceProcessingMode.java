package resto.back.store;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

/**
 * Режим обработки документа "Прочий возврат":
 * <li> как возврат блюда,
 * <li> как возврат товара поставщику.
 */
@DataClassEntityField
public enum IncomingReturnedInvoiceProcessingMode implements LocalizableName, EnumeratedAsString {
    /**
     * Stored by constant name, so renaming a constant changes what is persisted and read back.
     */
    RETURN_DISH,
    RETURN_GOOD,
    DO_NOT_RETURN;

    /**
     * Column length for the stored name; every constant name must fit in 40 characters.
     */
    public static final int MAX_LENGTH = 40;
}
