/*
 * Enumerates where processed entities are handled: only externally, only on the restaurant side,
 * or both.
 */
package resto.front.payment;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип обрабатываемых внешним процессингом сущностей.
 */
@DataClassEntityField
public enum PaymentProcessingType implements LocalizableName {
    EXTERNAL("Только внешний"), INTERNAL("Только на стороне ресторана"),  BOTH("Как внешний, так и на стороне ресторана");

    PaymentProcessingType(String name) {
    }
}
