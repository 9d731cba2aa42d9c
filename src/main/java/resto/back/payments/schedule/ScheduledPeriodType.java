/*
 * Lists the five ways a scheduled payment can repeat, each with a Russian label and a periodical
 * flag that is false only for SINGLE_TIME.
 */
package resto.back.payments.schedule;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип периода выполнения запланированного платежа
 */
@DataClassEntityField
public enum ScheduledPeriodType implements LocalizableName {

    SINGLE_TIME("Единоразово", false),
    DAY_OF_WEEK("В определенный день недели", true),
    DAY_OF_MONTH("В определенный день месяца", true),
    EVERY_N_DAYS("Через определенное кол-во дней", true),
    EVERY_N_MONTHS("Через определенное кол-во месяцев", true),

    ;

    /**
     * Признак периодичности
     */
    private boolean periodical;

    /**
     * Only the flag is stored; the label is not kept on the constant.
     */
    ScheduledPeriodType(final String name, final boolean periodical) {
        this.periodical = periodical;
    }

    @SuppressWarnings("unused")
    public boolean isPeriodical() {
        return periodical;
    }

}
