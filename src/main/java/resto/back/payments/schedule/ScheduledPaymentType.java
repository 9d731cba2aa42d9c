/*
 * Distinguishes scheduled incoming payments from scheduled outgoing ones; each constant is
 * declared with a Russian label.
 */
package resto.back.payments.schedule;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип запланированного платежа
 */
@DataClassEntityField
public enum ScheduledPaymentType implements LocalizableName {

    SCHEDULED_INCOMING_PAYMENT("Запланированное поступление"),
    SCHEDULED_OUTGOING_PAYMENT("Запланированный платеж"),

    ;

    ScheduledPaymentType(final String name) {

    }

}
