/*
 * Validates an incentive program's configuration before a calculator is built for it, and scans
 * calculable programs for cyclic dependencies. create runs the static verify first and only then
 * hands the program to the subclass's doCreate. verify applies general rules (targets, name,
 * availability dates), then rejects combinations unsupported for the incentive type, then
 * dispatches on the compensation type to a type-specific check. Failures are raised as
 * RestoException; an empty employee list is only logged as a warning.
 */
package resto.incentive.calculator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.incentive.AmountPercent;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.incentive.SearchInfo;
import resto.incentive.SearchType;
import resto.incentive.TimeConstraintType;
import resto.incentive.service.IncentiveProgramService;
import resto.utils.log4j.RestoLogger;

public abstract class CalculatorTemplate {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected CalculatorTemplate() {
    }

    /**
     * Called only from create after verify has passed, so implementations receive programs that
     * satisfy every check below.
     */
    protected abstract IncentiveCalculator doCreate (IncentiveProgram program);

    public IncentiveCalculator create (IncentiveProgram program) {
        verify (program);
        return doCreate(program);
    }

    /**
     * Public and static, so a program can be validated without building a calculator. The first
     * switch has no default, so incentive types not listed here go straight to the
     * compensation-type checks.
     */
    public static void verify (IncentiveProgram program) {
        checkGeneralRules (program);

        CompensationType compensationType = program.getCompensationType();

        switch (program.getIncentiveType())
        {
            // Quantity with all menu is rejected here via isAllMenu; checkQuantityProgram
            // separately rejects an ALL_MENU search type.
            case COOKING_PLACE_TYPE_REVENUE:
                if (program.getDistributionType () == null)
                    throw RestoException.format ("Distribution type is not specified");
                if (program.isAllMenu() && program.getCompensationType() == CompensationType.QUANTITY)
                    throw RestoException.format ("Configuration 'Cooking place revenue + All menu + Quantity' is not supported");
                break;
            case ORDER:
                if (compensationType == CompensationType.QUANTITY)
                    throw RestoException.format ("Configuration 'Order + Quantity' is not supported");

                // The time constraint type matters only when a period is set; with no period,
                // DISH_ADDED_TO_ORDER is accepted.
                if (program.getTimeConstraintPeriod() != null &&
                         program.getTimeConstraintType() == TimeConstraintType.DISH_ADDED_TO_ORDER)
                    throw RestoException.format ("Configuration 'Order + Dish added to order time constraint' is not supported");
                break;
            case COURIER_ORDER:
                if (program.getTimeConstraintPeriod() != null &&
                         program.getTimeConstraintType() == TimeConstraintType.DISH_ADDED_TO_ORDER)
                    throw RestoException.format ("Configuration 'Courier order + Dish added to order time constraint' is not supported");
                break;
        }

        // Each compensation type with its own check is handled here; any other value reaches the
        // default and is rejected.
        switch (compensationType)
        {
            case QUANTITY:
                checkQuantityProgram (program);
                break;
            case REVENUE_LEVEL:
                checkRevenueProgram (program);
                break;
            case FIXED_PAYMENT:
                checkFixedPaymentProgram (program);
                break;
            default:
                throw RestoException.format ("Unknown type: %s", compensationType);
        }
    }

    /**
     * Проверяет на циклические зависимости между программами и поднимает исключение в случае нахождения.
     */
    public static void checkCyclicDependencies () {
        // Приводим список программ к set.
        Set<IncentiveProgram> calculablePrograms =
                new HashSet<IncentiveProgram>(RestoServiceLocator.get(IncentiveProgramService.class).findCalculablePrograms());
        // A program counts as cyclic only if it appears in the set findDependentPrograms returns
        // for it; the first such program stops the scan with an exception.
        for (IncentiveProgram program : calculablePrograms) {
            Set<IncentiveProgram> dependentPrograms = IncentiveHelper.findDependentPrograms(program);
            if(dependentPrograms.contains(program))
                throw RestoException.format("Program cyclic dependency is detected");
        }
    }

    //  private methods
    private static void checkGeneralRules (IncentiveProgram program) {
        // Список сотрудников или роли должны быть не нулевыми
        if (program.getEmployees() == null && program.getSelectedRoles() == null)
            throw RestoException.format("Both employee and role lists for program '%s' [%s] are null", program.getName(), program.getId());
        // Список сотрудников может быть пустым, повесим предупреждение
        if (program.getEmployeesNotNull().isEmpty()) {
            // The exception is built only so the warning carries a stack trace; it is not thrown,
            // so an empty employee list still passes validation.
            RestoException re = RestoException.format("Employee list for program '%s' [%s] is empty",
                    program.getName(), program.getId());
            LOG.warn.stacktrace(re);
        }

        // hasText rejects null, empty and whitespace-only names alike.
        if (!StringUtils.hasText(program.getName()))
            throw RestoException.format("Program name for [%s] is not specified", program.getId());

        // Checked only when an end date is set, so open-ended programs pass. The comparison is
        // strict: equal from and to dates are accepted, while from on the 10th and to on the 5th
        // is rejected.
        if (program.getAvailableToDate() != null &&
            program.getAvailableFromDate().after(program.getAvailableToDate()))
            throw RestoException.format("Date available from '%s' is after available to '%s' for program '%s' [%s]",
                    program.getAvailableFromDate(), program.getAvailableToDate(), program.getName(), program.getId());
    }

    private static void checkQuantityProgram (IncentiveProgram program) {
        SearchInfo searchInfo = program.getSearchInfo();

        Map<Object, AmountPercent> quantityMap = program.getQuantityCompensationMap();

        if (searchInfo.getSearchType() == SearchType.ALL_MENU)
            throw RestoException.format("Incentive program 'Quantity' is not allowed for 'All menu'");

        // Проверка, что все товары, для которых была найдена компенсация, не выходят за границы scope
        // список товаров должен совпадать со списком позиций для компенсации
        Set<?> elements = searchInfo.getElements();
        // Together with the next check this requires the compensated positions and the searched
        // elements to be the same set; for example elements {a, b} with keys {a} fails the second
        // check.
        if ( !elements.containsAll(quantityMap.keySet()) )
            throw RestoException.format("There are positions found that are not in product list");
        // Проверка, что для всех продуктов указана компенсация
        if ( !quantityMap.keySet().containsAll(elements) )
            throw RestoException.format("Compensation is not specified for some products");

        // Needed because an empty map with an empty element set passes both containment checks.
        if (quantityMap.isEmpty())
            throw RestoException.format("No quantity group specified");

        // Both quantity and compensation must be strictly positive for every entry; a zero in
        // either is rejected.
        for (Map.Entry<Object, AmountPercent> settings : quantityMap.entrySet()) {
            AmountPercent amountPercent = settings.getValue();

            BigDecimal amount = amountPercent.getAmount();
            if (amount.signum() <= 0)
                throw RestoException.format("Quantity must be greater than 0");

            BigDecimal compensation = amountPercent.getValue();
            if (compensation.signum() <= 0)
                throw RestoException.format("Compensation must be greater than 0");
        }
    }

    private static void checkRevenueProgram (IncentiveProgram program) {
        RevenueCalculationType revCalculationType = program.getRevenueCalculationType();

        Map<BigDecimal, BigDecimal> revenueMap = program.getRevenueCompensationMap();
        // Revenue levels must be strictly positive while compensation may be zero; an empty map
        // passes this loop without error.
        for (Map.Entry<BigDecimal, BigDecimal> settings : revenueMap.entrySet()) {
            BigDecimal revenueLevel = settings.getKey();
            if (revenueLevel == null || revenueLevel.signum() <= 0)
                throw RestoException.format("Revenue level must be greater than 0");

            BigDecimal compensation = settings.getValue();
            if (compensation == null || compensation.signum() < 0)
                throw RestoException.format("Compensation must be greater or equal 0");
        }

        // PERIOD needs both dates present; their order is not compared here.
        if (revCalculationType == RevenueCalculationType.PERIOD &&
                (program.getRevenueStartDate() == null || program.getRevenueEndDate() == null))
            throw RestoException.format("Revenue period dates are not specified");

        // MONTH calculation needs a KPI type; other calculation types skip both date and KPI
        // checks.
        if (revCalculationType == RevenueCalculationType.MONTH &&
                program.getRevenueKpiType() == null)
            throw RestoException.format("Revenue kpi type is not specified");
    }

    private static void checkFixedPaymentProgram (IncentiveProgram program) {
        BigDecimal fixedCompensation = program.getFixedCompensationValue();

        // Null and zero are both rejected, so a fixed payment is always a positive amount.
        if (fixedCompensation == null || fixedCompensation.signum() <= 0)
            throw RestoException.format("Fixed payment must be greater than 0");
    }
}
