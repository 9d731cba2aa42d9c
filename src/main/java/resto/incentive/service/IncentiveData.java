/*
 * Bundles one incentive program with the calculator, department and data selector used for it,
 * plus two lists of session data and calculation contexts. The four constructor values are fixed
 * for the life of the object. The two lists stay null until their setters are called, so a reader
 * must expect null before the caller has filled them.
 */
package resto.incentive.service;

import java.util.List;

import resto.chain.corporation.DepartmentEntity;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.strategy.DataSelector;

public class IncentiveData {
    private final IncentiveProgram program;
    private final IncentiveCalculator calculator;
    private final DepartmentEntity department;
    private final DataSelector strategy;
    /**
     * Filled after construction through the setter and returned as the same list object, so
     * changes made by the caller through either reference are seen by both.
     */
    private List<SessionData> sessionDataList;
    private List<CalculationContext> contexts;

    public IncentiveData(
            IncentiveProgram program,
            IncentiveCalculator calculator,
            DepartmentEntity department,
            DataSelector strategy) {
        this.program = program;
        this.calculator = calculator;
        this.department = department;
        this.strategy = strategy;
    }

    public IncentiveCalculator getCalculator() {
        return calculator;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public DataSelector getStrategy() {
        return strategy;
    }

    public List<SessionData> getSessionDataList() {
        return sessionDataList;
    }

    public void setSessionDataList(List<SessionData> sessionDataList) {
        this.sessionDataList = sessionDataList;
    }

    public List<CalculationContext> getContexts() {
        return contexts;
    }

    public void setContexts(List<CalculationContext> contexts) {
        this.contexts = contexts;
    }

    public IncentiveProgram getProgram() {
        return program;
    }

    /**
     * Mixes the program hash with the department hash, for example 31 * 7 + 5 = 222 for hashes 7
     * and 5. It throws NullPointerException if either was constructed as null.
     */
    @Override
    public int hashCode() {
        int result = program.hashCode();
        result = 31 * result + department.hashCode();
        return result;
    }

    /**
     * Shows only the program name, so two instances for the same program but different departments
     * print identically.
     */
    @Override
    public String toString() {
        return program.getName();
    }
}
