/*
 * Holds one program's computed result for one session: its sum and formula, the last revenue
 * level's name and sum, worked minutes with their total, and whether any level was reached. It
 * only stores and exposes these values through getters and setters; nothing is computed inside it.
 */
package resto.incentive.service;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.db.DataClass;
import resto.incentive.IncentiveProgram;

/**
 * Value object with information about certain program results in specific session
 */
@DataClass
public class ProgramDescription {
    /**
     * Set by the one-argument constructor or setProgram; toString reads its name, so it must be
     * non-null before toString is called.
     */
    private IncentiveProgram program;
    /**
     * Has no constructor parameter, so it stays null until setSessionEvent is called.
     */
    private CloseSessionEvent sessionEvent;

    /**
     * Program profit
     */
    private BigDecimal sum;

    /**
     * Formula used to calculate program profit
     */
    private String formula;

    private BigDecimal revenueLastLevelSum;

    /**
     * Stored as BigDecimal rather than an integer type; stays null until set.
     */
    private BigDecimal workedMinutes;

    private BigDecimal workedMinutesTotal;

    private String revenueLastLevelName;

    /**
     * Starts false, so a description reports no level reached until a caller sets it.
     */
    private boolean anyLevelReached = false;

    /**
     * Leaves every reference field null, including program, which toString needs.
     */
    public ProgramDescription() {
    }

    public ProgramDescription(IncentiveProgram program) {
        this.program = program;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(@Nullable String formula) {
        this.formula = formula;
    }

    public BigDecimal getRevenueLastLevelSum() {
        return revenueLastLevelSum;
    }

    public void setRevenueLastLevelSum(@Nullable BigDecimal revenueLastLevelSum) {
        this.revenueLastLevelSum = revenueLastLevelSum;
    }

    public String getRevenueLastLevelName() {
        return revenueLastLevelName;
    }

    public void setRevenueLastLevelName(String revenueLastLevelName) {
        this.revenueLastLevelName = revenueLastLevelName;
    }

    public IncentiveProgram getProgram() {
        return program;
    }

    public void setProgram(IncentiveProgram program) {
        this.program = program;
    }

    public BigDecimal getWorkedMinutes() {
        return workedMinutes;
    }

    public void setWorkedMinutes(BigDecimal workedMinutes) {
        this.workedMinutes = workedMinutes;
    }

    public boolean isAnyLevelReached() {
        return anyLevelReached;
    }

    public void setAnyLevelReached(boolean anyLevelReached) {
        this.anyLevelReached = anyLevelReached;
    }

    public BigDecimal getWorkedMinutesTotal() {
        return workedMinutesTotal;
    }

    public void setWorkedMinutesTotal(BigDecimal workedMinutesTotal) {
        this.workedMinutesTotal = workedMinutesTotal;
    }

    public CloseSessionEvent getSessionEvent() {
        return sessionEvent;
    }

    public void setSessionEvent(CloseSessionEvent sessionEvent) {
        this.sessionEvent = sessionEvent;
    }

    /**
     * Uses Guava's Objects.toStringHelper and prints the program by name only; the session event
     * is not included.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(ProgramDescription.class)
                .add("program", program.getName())
                .add("sum", sum)
                .add("formula", formula)
                .add("revenueLastLevelSum", revenueLastLevelSum)
                .add("workedMinutes", workedMinutes)
                .add("workedMinutesTotal", workedMinutesTotal)
                .add("revenueLastLevelName", revenueLastLevelName)
                .add("anyLevelReached", anyLevelReached)
                .toString();
    }
}
