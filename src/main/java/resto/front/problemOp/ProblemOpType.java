package resto.front.problemOp;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;

/**
 * Each constant carries a priority used to rank problem operations; NONE has the lowest priority,
 * 0.
 */
@DataClassEntityField
public enum ProblemOpType implements LocalizableName, LocalizableShortName, WithEnumDbString {
    NONE("Нет проблемной операции", 0, ""),
    /**
     * Удаление непроведенной операции без списания
     */
    DELETE_NEW("Удаление из заказа без списания", 1, "УиЗбС"),
    /**
     * Удаление операции со списанием
     */
    DELETE_PRINTED_WITH_WRITEOFF("Удаление позиций заказа со списанием", 2, "УПЗсС"),
    /**
     * Удаление операции без списания
     */
    DELETE_PRINTED("Удаление позиций заказа без списания", 3, "УПЗбС"),
    /**
     * Перенос в состоянии пречека
     */
    MOVE_TO_BILL("Перенос в состоянии пречека - критическая операция", 4, "ПвСП"),
    /**
     * Надбавка после пречека
     */
    INCREASE_AFTER_BILL("Надбавка после пречека", 5, "НпП"),
    /**
     * Отмена пречека
     */
    CANCEL_BILL("Отмена пречека", 6, "ОтПрч"),
    /**
     * Превышение лимита чека
     */
    EXCEED_CHEQUE_LIMIT("Превышение лимита чека", 7, "ПлЧ"),
    /**
     * Отложенная оплата топливного заказа
     */
    PET_0RDER_MOVED_TO_DRY_TABLE("Отложенная оплата топливного заказа", 3, "ОтлОплТопЗак"),
    /**
     * Превышение времени между окончанием налива и оплатой
     */
    PET_ORDER_NOT_CLOSED_TIMEOUT("Превышение времени между окончанием налива и оплатой", 3, "ПревВрОкНалОпл");

    /**
     * Only the priority is kept; the name and short name passed to the constructor are not stored
     * in any field.
     */
    private final int priority;

    /**
     * Priorities may repeat: DELETE_PRINTED and both fuel-order types share 3, so priority alone
     * does not identify a type.
     */
    ProblemOpType(String name, int priority, String shortName) {
        this.priority = priority;
    }

    /**
     * The database stores the constant name, so renaming a constant breaks rows that are already
     * saved.
     */
    @Override
    public String getEnumDbString() {
        return name();
    }

    public int getPriority() {
        return priority;
    }
}
