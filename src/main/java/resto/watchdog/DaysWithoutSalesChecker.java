package resto.watchdog;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationConfiguration;
import resto.watchdog.notification.NotificationConfigurationDao;

/**
 * Проверяет критическое количество дней без продаж в системе.
 */
public class DaysWithoutSalesChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ReplicationDao replicationDao;
    private final NotificationConfigurationDao notificationConfigDao;

    public DaysWithoutSalesChecker(
            @NotNull ReplicationDao replicationDao,
            @NotNull NotificationConfigurationDao notificationConfigDao,
            boolean canRunWhileStarting) {
        this.replicationDao = replicationDao;
        this.notificationConfigDao = notificationConfigDao;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        NotificationConfiguration config = notificationConfigDao.load();
        Map<DepartmentEntity, Integer> limits = config.getDaysWithoutSalesLimits();
        // No configured limits means nothing to check, and no database session is opened.
        if (limits == null || limits.isEmpty()) {
            return CheckResult.SUCCESS;
        }

        // The query runs inside a Hibernate session opened for this call, since
        // getMaxSaleDatesForDepartments uses HibernateSession.get().
        return HibernateSession.exec(() -> getDaysWithoutSalesCheckResult(limits));
    }

    private CheckResult getDaysWithoutSalesCheckResult(@NotNull Map<DepartmentEntity, Integer> limits) {
        Map<DepartmentEntity, Date> depToDate = getMaxSaleDatesForDepartments(limits);
        // Empty only when no department in limits and no department-less sale has any payment
        // event, so a system that has never sold raises no alert.
        if (depToDate.isEmpty()) {
            LOG.trace("There is no any sales in DB. Checking skipped");
            return CheckResult.SUCCESS; // продаж нет - проверка пропускается
        }

        Map<DepartmentEntity, Date> errorDeps = validateDepartments(limits, depToDate);
        if (errorDeps.isEmpty()) {
            return CheckResult.SUCCESS; // ошибок не обнаружено
        }

        StringBuilder message = new StringBuilder();
        for (Map.Entry<DepartmentEntity, Date> entry : errorDeps.entrySet()) {
            DepartmentEntity dep = entry.getKey();
            String depName = departmentToString(dep);
            // Keys in errorDeps are taken from limits lookups in validateDepartments, so this
            // lookup is non-null.
            Integer limit = limits.get(dep);
            message.append(LocalizationUtil.getMessage(
                    RestoServerResources.WATCHDOG_NO_SALES_WARNING,
                    depName,
                    DateUtils.DATETIME_FORMAT.format(entry.getValue()),
                    limit));
            message.append('\n');
        }

        // One line per overdue department; any overdue department makes the whole result an ERROR.
        return new CheckResult(ProblemSeverity.ERROR, message.toString());
    }

    /**
     * Возвращает дату последней продажи для каждого департамента из limits.
     * В список входят только те департаменты, для которых присутствует хотя бы одна продажа.
     * @param limits  Список лимитов (используется здесь только для получения списка департаментов).
     * @return  Словарь: департамент - дата последней продажи.
     */
    @NotNull
    private static Map<DepartmentEntity, Date> getMaxSaleDatesForDepartments(
            @NotNull Map<DepartmentEntity, Integer> limits) {

        // One grouped query returns, per department, the latest payment date; sales with no
        // department form their own row keyed by null. split1 runs the query over the keys in
        // chunks and joins the rows, so a large limits map does not become one oversized IN list.
        List<Object[]> rows = PropertyUtil.split1(limits.keySet(), departments -> (List<Object[]>)HibernateSession.get()
                        .createCriteria(OrderPaymentEvent.class)
                        .setProjection(Projections.projectionList()
                                .add(OrderPaymentEvent.DATE.max())
                                .add(OrderPaymentEvent.DEPARTMENT.groupBy()))
                        .add(Restrictions.or(
                                OrderPaymentEvent.DEPARTMENT.isIn(departments),
                                // также выбираются продажи без указанного департамента
                                OrderPaymentEvent.DEPARTMENT.isNull()))
                        .list());
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<DepartmentEntity, Date> result = Maps.newHashMap();
        for (Object[] row : rows) {
            result.put((DepartmentEntity)row[1], (Date)row[0]);
        }
        return result;
    }

    /**
     * Проверяет для каждого департамента дату последней продажи на предмет того, сколько дней назад она была.
     * @param limits  Лимиты (допустимые количества дней со дня последней продажи).
     * @param depToDate  Словарь дат последней продажи для каждого департамента.
     * @return  Департаменты, у которых количество дней без продаж превысило лимит, с датой последней продажи.
     */
    @NotNull
    private Map<DepartmentEntity, Date> validateDepartments(
            @NotNull Map<DepartmentEntity, Integer> limits,
            @NotNull Map<DepartmentEntity, Date> depToDate) {

        Map<DepartmentEntity, Date> result = Maps.newHashMap();
        for (Map.Entry<DepartmentEntity, Date> entry : depToDate.entrySet()) {
            // The max projection can yield a null date; such rows are ignored rather than counted
            // as expired.
            if (entry.getValue() == null) {
                continue;
            }
            DepartmentEntity depToCheck = entry.getKey();

            ServerInstance serverInstance = replicationDao.getServerInstance();
            // A null key is the row for sales without a department. On a non-chain server those
            // sales are charged to the server's own department; on a chain node they cannot be
            // attributed and are skipped.
            if (depToCheck == null && !serverInstance.getCurrentNode().isChainNode()) {
                // Если продажи без отдела и текущий сервер не сетевой, берём отдел сервера
                depToCheck = serverInstance.getRmsDepartment();
            }
            if (depToCheck == null) {
                LOG.warn.format("Sales with unspecified department found on Chain");
                continue;
            }
            Integer limit = limits.get(depToCheck);
            // Departments with a sale but no configured limit are never reported, including the
            // department substituted for null above.
            if (limit == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Days without sales limit not specified for department %s. Checking skipped.", depToCheck.toString()));
                }
                continue;
            }
            if (isExpired(entry.getValue(), limit)) {
                result.put(depToCheck, entry.getValue());
            }
        }
        return result;
    }

    private static String departmentToString(DepartmentEntity dep) {
        // A null department prints as a dash.
        return dep == null ? "-" : dep.getName();
    }
    /**
     * Проверяет условие: прошло ли время limit (в днях) со времени date
     * @param date   Дата первая (исходная).
     * @param limit  Лимит (в сутках).
     * @return  Истина, если лимит превышен.
     */
    private static boolean isExpired(Date date, int limit) {
        // Worked example: last sale at 10:00 on the 1st, limit 3, gives midnight starting the 4th.
        // The result is true once that midnight is before now, that is from 00:00 on
        // the 4th onward, so the alert fires once the limit has elapsed.
        DateTime maxAllowedDate = new DateTime(date.getTime()).plusDays(limit).withTimeAtStartOfDay();
        return maxAllowedDate.isBefore(new DateTime());
    }
}
