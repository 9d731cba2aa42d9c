package resto.validate;

/**
 * Предупреждения валидации, которые клиент может подавить.
 */
public enum ValidationWarning {
    /** Цена в приходной накладной отклоняется от прайс-листа поставщика больше допустимого. */
    SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED,
    /** Дата документа изменения меню в прошлом. */
    TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST
}
