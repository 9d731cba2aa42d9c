/*
 * Lists supplier roles (supplier, importer, producer); the constructor ignores its localized
 * label.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SupplierType implements LocalizableName {
    SUPPLIER("Поставщик"),
    IMPORTER("Импортёр"),
    PRODUCER("Производитель");

    private SupplierType(String localizedName) {
    }
}
