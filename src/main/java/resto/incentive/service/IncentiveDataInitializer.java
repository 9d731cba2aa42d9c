/*
 * Server start-up hook that fills in stored session revenue once. It does so when none exists yet
 * and at least one active program needs stored revenue.
 */
package resto.incentive.service;

import resto.back.employees.IncentiveCalculation;
import resto.config.ServerComponent;

public class IncentiveDataInitializer implements ServerComponent {
    private final IncentiveCalculation incentiveCalculation;
    private final IncentiveProgramService service;

    public IncentiveDataInitializer(IncentiveCalculation incentiveCalculation, IncentiveProgramService service) {
        this.incentiveCalculation = incentiveCalculation;
        this.service = service;
    }

    @Override
    public void initialize() {
        // The cheaper stored-revenue check runs first, so the program lookup is skipped whenever
        // revenue already exists.
        if (!incentiveCalculation.hasSessionRevenue() &&
                !service.findCalculableRevenuePrograms().isEmpty()) {
            incentiveCalculation.calcAndSaveSessionRevenue(null);
        }
    }
}
