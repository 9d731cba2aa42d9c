/*
 * Modes for starting course dishes: delay-based start, delay-based finish, or on the serve cheque.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CourseDishesCookingMode {
    START_COOKING_AFTER_DELAY,
    FINISH_COOKING_AFTER_DELAY,
    BY_SERVE_CHEQUE // "Подача чека"
}
