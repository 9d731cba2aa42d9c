package resto.back.store;

import resto.db.DataClassEntityField;

/**
 * Тип передачи блюда.
 */
@DataClassEntityField
public enum ProductTransferType {
    /** Аванс (предоплата): продукт категории «оплата» */
    ADVANCE
}
