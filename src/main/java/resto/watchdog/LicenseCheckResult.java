/*
 * CheckResult that also carries an optional expireSeconds value next to its severity and message.
 */
package resto.watchdog;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class LicenseCheckResult extends CheckResult {

    @Nullable
    private Integer expireSeconds;

    /**
     * Leaves every field unset; it is protected, so only subclasses and code in the same package
     * can call it.
     */
    protected LicenseCheckResult() {
    }

    public LicenseCheckResult(ProblemSeverity severity, String message) {
        super(severity, message);
    }

    /**
     * expireSeconds may be null, the same as when the two-argument constructor is used.
     */
    public LicenseCheckResult(ProblemSeverity severity, String message, @Nullable Integer expireSeconds) {
        this(severity, message);
        this.expireSeconds = expireSeconds;
    }

    @Nullable
    public Integer getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(@Nullable Integer expireSeconds) {
        this.expireSeconds = expireSeconds;
    }
}
