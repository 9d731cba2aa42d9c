/*
 * Holds a watchdog check's outcome: a severity, an optional message, and the id of the check,
 * which is set after construction through setCheckerId. getKey builds a CheckerIdAndSeverity that
 * leaves out the message, so results of one check at the same severity give equal keys even when
 * their messages differ. equals on the result itself compares all three fields.
 */
package resto.watchdog;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Результат проверки сторожа: серьёзность, сообщение и идентификатор проверки.
 */
@DataClass
public class CheckResult {

    /**
     * Проверка прошла без замечаний.
     */
    public static final CheckResult SUCCESS = new CheckResult(ProblemSeverity.NORMAL, null);

    private ProblemSeverity severity;

    @Nullable
    private String message;

    @Nullable
    private String checkerId;

    /**
     * Leaves every field null, including severity, so isSuccess returns false until the fields are
     * filled.
     */
    protected CheckResult() {
    }

    public CheckResult(ProblemSeverity severity, @Nullable String message) {
        this.severity = severity;
        this.message = message;
    }

    public ProblemSeverity getSeverity() {
        return severity;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getCheckerId() {
        return checkerId;
    }

    /**
     * checkerId takes part in equals, hashCode and getKey, so setting it after a result is in a
     * hash set or map changes how it is found there.
     */
    public void setCheckerId(@Nullable String checkerId) {
        this.checkerId = checkerId;
    }

    /**
     * Only NORMAL counts as success; WARNING, ERROR and FATAL do not.
     */
    public boolean isSuccess() {
        return severity == ProblemSeverity.NORMAL;
    }

    public CheckerIdAndSeverity getKey() {
        return new CheckerIdAndSeverity(checkerId, severity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes exactly, so a subclass instance never equals a plain CheckResult.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CheckResult that = (CheckResult) o;
        return severity == that.severity && Objects.equals(message, that.message) && Objects.equals(checkerId, that.checkerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, message, checkerId);
    }

    @Override
    public String toString() {
        // For example, SUCCESS with no id set prints as "[null] NORMAL: null".
        return String.format("[%s] %s: %s", checkerId, severity, message);
    }

    /**
     * Ключ для учёта повторяющихся результатов одной проверки.
     */
    public static final class CheckerIdAndSeverity {
        @Nullable
        private final String checkerId;
        private final ProblemSeverity severity;

        public CheckerIdAndSeverity(@Nullable String checkerId, ProblemSeverity severity) {
            this.checkerId = checkerId;
            this.severity = severity;
        }

        @Nullable
        public String getCheckerId() {
            return checkerId;
        }

        public ProblemSeverity getSeverity() {
            return severity;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CheckerIdAndSeverity)) {
                return false;
            }
            final CheckerIdAndSeverity that = (CheckerIdAndSeverity) o;
            // The key matches on check id and severity only, with a null id equal to another null
            // id.
            return severity == that.severity && Objects.equals(checkerId, that.checkerId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(checkerId, severity);
        }

        @Override
        public String toString() {
            // For example, a key with no id and NORMAL severity prints as "null/NORMAL".
            return checkerId + "/" + severity;
        }
    }
}
