/*
 * Enumerates whether an operation is fiscal, non-fiscal or has no payment, each constant given a
 * Russian display name.
 */
package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * Тип фискальной операции.
 */
@DataClass
public enum FiscalOperationType implements LocalizableName {
    FISCAL("Фискальный"),
    NOT_FISCAL("Не фискальный"),
    NO_PAYMENT("(без оплаты)");

    FiscalOperationType(final String name) {
    
    }
}
