/*
 * Periodically finds employee schedule items that are still in the UNKNOWN state and hands them to
 * payroll processing. run() skips the work while the system is shutting down, then runs
 * processMissPenalties() inside a transaction with the current time. That method takes each
 * employee known to the schedule DAO and looks up their items by end date, from the period start
 * (inclusive) up to now. An item goes to PayrollCalculation.processUpdatedScheduleItem only if its
 * payment settings exist and use the BYSESSION schedule type.
 */
package resto.back.employees;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Периодическая задача обработки пропусков по графику сотрудников.
 */
public class EmployeesTimer implements Runnable {
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final long PERIOD = 10*60*1000; //10 минут
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override public void run() {
        // Labels the current background task in the tracker with the work it is doing.
        RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("EmployeesTimer.processMissPenalties");
        try {
            if (!RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
                LOG.info("Will not run: system is shutting down");
                return;
            }
            runInternal();
        } catch (Throwable e) {
            LOG.error.format(e, "Internal error");
        }
    }

    private static void runInternal() {
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> {
                    try {
                        final Date currentDate = new Date();
                        processMissPenalties(currentDate);
                    } catch (Throwable t) {
                        LOG.error.format(t, "Unhandled exception occurred during running employees periodic task");
                    }
                }
        );
    }

    public static void processMissPenalties(Date currentDate) {
        LOG.info(String.format("processMissPenalties(%s)", currentDate));

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EmployeeScheduleItemDao scheduleItemsDao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
        PayrollCalculation payrollCalculationService = RestoServiceLocator.get(PayrollCalculation.class);
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // The interval includes its lower bound, the period start date, and ends at currentDate.
        IntervalCriteria<Date> interval = IntervalCriteria.betweenIncludingLower(em.getPeriodStartDate(), currentDate);

        // Iterates over a separate HashSet instead of the DAO's own collection, which also removes
        // duplicate users.
        HashSet<User> employeesCopy = Sets.newHashSet(scheduleItemsDao.getEmployees());
        for (User user : employeesCopy) {
            Collection<EmployeeScheduleItem> employerScheduleItems = scheduleItemsDao.getAllByDateTo(user, interval);
            for (EmployeeScheduleItem scheduleItem : employerScheduleItems) {
                PayrollCalculationInfo paymentSettings = PayrollCalculation.getPaymentSettings(paymentTable, scheduleItem);
                // Items without payment settings are skipped, as are roles paid in other ways and
                // items whose state is already set.
                if (paymentSettings != null &&
                        paymentSettings.getScheduleType() == RoleScheduleType.BYSESSION &&
                        scheduleItem.getState() == ScheduleItemState.UNKNOWN) {
                    payrollCalculationService.processUpdatedScheduleItem(scheduleItem, currentDate, true);
                }
            }
        }
    }
}
