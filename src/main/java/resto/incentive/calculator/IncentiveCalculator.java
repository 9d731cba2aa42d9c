package resto.incentive.calculator;

import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentivePayment;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationContext;
import resto.rpc.UsesDB;

/**
 * Base for calculators that turn one program's rules into a payment for one employee.
 */
public abstract class IncentiveCalculator {
    protected final IncentiveProgram program;

    // Переменная, указывающая что мы производим расчет только для того, чтобы
    // обновить расчетное значение в программе начисления.
    protected boolean updateRevenueOnly = false;

    protected IncentiveCalculator(IncentiveProgram program) {
        this.program = program;
    }

    /**
     * Returns null when the employee earns nothing under the program.
     */
    @Nullable
    public abstract IncentivePayment doCalculation(CalculationContext context, User employee);

    /**
     * Предварительная подготовка контекста расчета.
     */
    @UsesDB
    public void initContext(CalculationContext context, boolean loadDataFromDb) {}

    public IncentiveProgram getProgram() {
        return program;
    }


    /**
     * True when the calculation only refreshes the program's computed value and pays out nothing.
     */
    public boolean isUpdateRevenueOnly() {
        return updateRevenueOnly;
    }
}
