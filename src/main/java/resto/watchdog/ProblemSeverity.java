package resto.watchdog;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * Серьёзность проблемы, найденной проверкой; значения идут по возрастанию серьёзности.
 */
@DataClass
public enum ProblemSeverity implements LocalizableName {
    NORMAL(0),
    WARNING(1),
    ERROR(2),
    FATAL(3);

    /**
     * Priority rises with severity, from NORMAL 0 to FATAL 3, and currently equals the ordinal.
     */
    private final int priority;

    ProblemSeverity(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
