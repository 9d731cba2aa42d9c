/*
 * Holds one snapshot of system diagnostics: a license-expiry flag, the list of check results, two
 * optional text diagnostics, six warning flags and two overdue-attendance counts. It has no logic
 * of its own beyond storing values and printing them. An instance can be filled in two ways: field
 * by field through the no-argument constructor and the setters, or all at once through the full
 * constructor. The toString method prints every field for logs and debugging.
 */
package resto.watchdog;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Результат проверки состояния ПО.
 */
@DataClass
public class SystemDiagnosticsResult {

    /**
     * Флаг просроченности лицензии.
     */
    private boolean licenseExpired;

    /**
     * Ошибки и предупреждения сторожевого пса.
     */
    @NotNull
    private List<CheckResult> watchdogErrorsAndWarnings;

    /**
     * Данные диагностики пользователей.
     */
    @Nullable
    private String userDataDiagnostics;

    /**
     * Данные диагностики длины периода.
     */
    @Nullable
    private String periodLengthDiagnostics;

    /**
     * Флаг предупреждения по документам продажи.
     */
    private boolean warnSalesDocuments;

    /**
     * Флаг предупреждения по документам списания.
     */
    private boolean warnWriteOffDocuments;

    /**
     * Флаг отрицательных значений остатков.
     */
    private boolean warnNegativeBalance;

    /**
     * Флаг остатков ниже минимальных.
     */
    private boolean warnBalanceLessThanMin;

    /**
     * Флаг предупреждения по проданным модификаторам.
     */
    private boolean warnSoldModifiers;

    /**
     * Количество просроченных явок удалённых сотрудников.
     */
    private int overdueAttendancesOfDeletedEmployeesCount;

    /**
     * Количество просроченных явок неудалённых сотрудников.
     */
    private int overdueAttendancesOfNotDeletedEmployeesCount;

    /**
     * Флаг предупреждения о настройке НДС предоплат.
     */
    private boolean warnCafeSetupPrepayNds;

    /**
     * Starts the result list as an empty, mutable ArrayList, so an object built this way never
     * returns null from getWatchdogErrorsAndWarnings. Every other field keeps its Java default:
     * flags false, counts 0, strings null.
     */
    public SystemDiagnosticsResult() {
        this.watchdogErrorsAndWarnings = new ArrayList<>();
    }

    public SystemDiagnosticsResult(boolean licenseExpired,
                                   @NotNull List<CheckResult> watchdogErrorsAndWarnings,
                                   @Nullable String userDataDiagnostics,
                                   @Nullable String periodLengthDiagnostics,
                                   boolean warnSalesDocuments,
                                   boolean warnWriteOffDocuments,
                                   boolean warnNegativeBalance,
                                   boolean warnBalanceLessThanMin,
                                   boolean warnSoldModifiers,
                                   int overdueAttendancesOfDeletedEmployeesCount,
                                   int overdueAttendancesOfNotDeletedEmployeesCount,
                                   boolean warnCafeSetupPrepayNds) {
        this.licenseExpired = licenseExpired;
        // The list is kept by reference, not copied. Later changes made through the caller's list
        // show up in this result, and changes made here show up in the caller's list.
        this.watchdogErrorsAndWarnings = watchdogErrorsAndWarnings;
        this.userDataDiagnostics = userDataDiagnostics;
        this.periodLengthDiagnostics = periodLengthDiagnostics;
        this.warnSalesDocuments = warnSalesDocuments;
        this.warnWriteOffDocuments = warnWriteOffDocuments;
        this.warnNegativeBalance = warnNegativeBalance;
        this.warnBalanceLessThanMin = warnBalanceLessThanMin;
        this.warnSoldModifiers = warnSoldModifiers;
        // The deleted and not-deleted counts are stored separately and never summed here. A caller
        // that needs a total must add the two values itself.
        this.overdueAttendancesOfDeletedEmployeesCount = overdueAttendancesOfDeletedEmployeesCount;
        this.overdueAttendancesOfNotDeletedEmployeesCount = overdueAttendancesOfNotDeletedEmployeesCount;
        this.warnCafeSetupPrepayNds = warnCafeSetupPrepayNds;
    }

    public boolean isLicenseExpired() {
        return licenseExpired;
    }

    public void setLicenseExpired(boolean licenseExpired) {
        this.licenseExpired = licenseExpired;
    }

    /**
     * Returns the live list rather than a copy. Adding to or removing from the returned list
     * changes this result directly.
     */
    @NotNull
    public List<CheckResult> getWatchdogErrorsAndWarnings() {
        return watchdogErrorsAndWarnings;
    }

    /**
     * Replaces the list reference outright, with the same non-null precondition as the full
     * constructor. Any list previously obtained from the getter no longer belongs to this object.
     */
    public void setWatchdogErrorsAndWarnings(@NotNull List<CheckResult> watchdogErrorsAndWarnings) {
        this.watchdogErrorsAndWarnings = watchdogErrorsAndWarnings;
    }

    /**
     * Null means no user-data diagnostic text was set. This is the default after the no-argument
     * constructor, so callers must handle null before using the text.
     */
    @Nullable
    public String getUserDataDiagnostics() {
        return userDataDiagnostics;
    }

    public void setUserDataDiagnostics(@Nullable String userDataDiagnostics) {
        this.userDataDiagnostics = userDataDiagnostics;
    }

    /**
     * Like the user-data text, this is null unless explicitly set, and callers must check for null
     * before use.
     */
    @Nullable
    public String getPeriodLengthDiagnostics() {
        return periodLengthDiagnostics;
    }

    public void setPeriodLengthDiagnostics(@Nullable String periodLengthDiagnostics) {
        this.periodLengthDiagnostics = periodLengthDiagnostics;
    }

    public boolean isWarnSalesDocuments() {
        return warnSalesDocuments;
    }

    public void setWarnSalesDocuments(boolean warnSalesDocuments) {
        this.warnSalesDocuments = warnSalesDocuments;
    }

    public boolean isWarnWriteOffDocuments() {
        return warnWriteOffDocuments;
    }

    public void setWarnWriteOffDocuments(boolean warnWriteOffDocuments) {
        this.warnWriteOffDocuments = warnWriteOffDocuments;
    }

    public boolean isWarnNegativeBalance() {
        return warnNegativeBalance;
    }

    public void setWarnNegativeBalance(boolean warnNegativeBalance) {
        this.warnNegativeBalance = warnNegativeBalance;
    }

    public boolean isWarnBalanceLessThanMin() {
        return warnBalanceLessThanMin;
    }

    public void setWarnBalanceLessThanMin(boolean warnBalanceLessThanMin) {
        this.warnBalanceLessThanMin = warnBalanceLessThanMin;
    }

    public boolean isWarnSoldModifiers() {
        return warnSoldModifiers;
    }

    public void setWarnSoldModifiers(boolean warnSoldModifiers) {
        this.warnSoldModifiers = warnSoldModifiers;
    }

    /**
     * Returns the raw stored value. No range is enforced, so the value reflects whatever the last
     * constructor or setter call supplied.
     */
    public int getOverdueAttendancesOfDeletedEmployeesCount() {
        return overdueAttendancesOfDeletedEmployeesCount;
    }

    public void setOverdueAttendancesOfDeletedEmployeesCount(int overdueAttendancesOfDeletedEmployeesCount) {
        this.overdueAttendancesOfDeletedEmployeesCount = overdueAttendancesOfDeletedEmployeesCount;
    }

    public int getOverdueAttendancesOfNotDeletedEmployeesCount() {
        return overdueAttendancesOfNotDeletedEmployeesCount;
    }

    public void setOverdueAttendancesOfNotDeletedEmployeesCount(int overdueAttendancesOfNotDeletedEmployeesCount) {
        this.overdueAttendancesOfNotDeletedEmployeesCount = overdueAttendancesOfNotDeletedEmployeesCount;
    }

    public boolean isWarnCafeSetupPrepayNds() {
        return warnCafeSetupPrepayNds;
    }

    public void setWarnCafeSetupPrepayNds(boolean warnCafeSetupPrepayNds) {
        this.warnCafeSetupPrepayNds = warnCafeSetupPrepayNds;
    }

    /**
     * Prints all twelve fields in declaration order through Guava's helper. The list is rendered
     * through its own toString, and null strings print as "null". For example, a fresh instance
     * prints as SystemDiagnosticsResult{licenseExpired=false, watchdogErrorsAndWarnings=[],
     * userDataDiagnostics=null, ...}.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("licenseExpired", licenseExpired)
                .add("watchdogErrorsAndWarnings", watchdogErrorsAndWarnings)
                .add("userDataDiagnostics", userDataDiagnostics)
                .add("periodLengthDiagnostics", periodLengthDiagnostics)
                .add("warnSalesDocuments", warnSalesDocuments)
                .add("warnWriteOffDocuments", warnWriteOffDocuments)
                .add("warnNegativeBalance", warnNegativeBalance)
                .add("warnBalanceLessThanMin", warnBalanceLessThanMin)
                .add("warnSoldModifiers", warnSoldModifiers)
                .add("overdueAttendancesOfDeletedEmployeesCount", overdueAttendancesOfDeletedEmployeesCount)
                .add("overdueAttendancesOfNotDeletedEmployeesCount", overdueAttendancesOfNotDeletedEmployeesCount)
                .add("warnCafeSetupPrepayNds", warnCafeSetupPrepayNds)
                .toString();
    }
}
