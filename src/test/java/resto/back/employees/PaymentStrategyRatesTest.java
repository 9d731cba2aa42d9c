/*
 * Tests an employee's PaymentStrategy rates by role. The main role's rate comes from the
 * constructor. Other roles go into specification items, and the salary is kept equal across every
 * salary role. Roles are created through role, which also stores them in a map. The locator's
 * EntityManager proxy answers get calls from that map, so the strategy can resolve roles by id.
 * Validation counts a salary mismatch as one error, and a duplicate item for a role makes
 * getPayment throw RestoException.
 */
package resto.back.employees;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.RestoException;
import resto.back.employees.payroll.RoleScheduleType;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.utils.Pair;
import resto.validate.SimpleValidationInfo;

/** Ставки сотрудника по ролям: основная роль и специальные роли, оклад, даты действия и согласованность окладов. */
public class PaymentStrategyRatesTest {
    /**
     * Per test instance, filled by role and read by the proxy's get.
     */
    private final Map<Guid, Role> roles = new HashMap<>();

    /** Менеджер сущностей отдаёт роли по id; прочие вызовы ничего не делают. */
    private final ServiceLocator locator = new ServiceLocator() {
        final Object em = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class},
                (p, m, a) -> m.getName().equals("get") ? roles.get(a[1]) : m.getReturnType() == boolean.class ? false : null);

        public <T> T getService(Class<T> type) {
            // Every requested service type receives the EntityManager proxy.
            return type.cast(em);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private Role role(String name, RoleScheduleType type) {
        Role role = new Role(Guid.next(), name, name, type);
        roles.put(role.getId(), role);
        return role;
    }

    /**
     * A pair of per-hour rate and salary, the shape getPayment and getSteadyPayment return.
     */
    private static Pair<BigDecimal, BigDecimal> pay(int perHour, int salary) {
        return new Pair<>(new BigDecimal(perHour), new BigDecimal(salary));
    }

    @Test
    public void ratesByRole() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            Role cook = role("cook", RoleScheduleType.BYSESSION);
            Role waiter = role("waiter", RoleScheduleType.BYTIME);
            Role manager = role("manager", RoleScheduleType.STEADY_SALARY);
            User employee = new User(Guid.next(), "e");
            try {
                // Constructing fails with IllegalArgumentException before the user is marked as an
                // employee and given a main role.
                new PaymentStrategy(employee, new LocalDateTime(2025, 3, 1, 0, 0).toDate(), new LocalDateTime(2025, 4, 1, 0, 0).toDate(), BigDecimal.ONE, RoleScheduleType.BYSESSION);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            employee.setEmployee(true);
            employee.setMainRole(cook);
            PaymentStrategy strategy = new PaymentStrategy(employee, new LocalDateTime(2025, 3, 1, 15, 30).toDate(),
                    new LocalDateTime(2025, 4, 1, 18, 0).toDate(), new BigDecimal(100), RoleScheduleType.BYSESSION);
            // The 15:30 and 18:00 times are cut to midnight of their days.
            assertEquals(new LocalDateTime(2025, 3, 1, 0, 0).toDate(), strategy.getDateFrom());
            assertEquals(new LocalDateTime(2025, 4, 1, 0, 0).toDate(), strategy.getDateTo());

            // The main role gets the constructor's rate of 100 with a salary of 0, and an unset
            // role gives null.
            assertEquals(pay(100, 0), strategy.getPayment(cook));
            assertNull(strategy.getPayment(waiter));
            assertNull(strategy.getSteadyPayment());
            // Ставка не основной роли попадает в специальные роли, повторная задача обновляет её
            strategy.setPayment(waiter, new BigDecimal(150), BigDecimal.ZERO);
            strategy.setPayment(waiter, new BigDecimal(160), BigDecimal.ZERO);
            assertEquals(pay(160, 0), strategy.getPayment(waiter));
            // Two calls for waiter leave exactly one specification item, holding the latest rate.
            assertEquals(1, strategy.getSpecification().getItems().size());
            strategy.setPayment(cook, new BigDecimal(120), BigDecimal.ZERO);
            assertEquals(pay(120, 0), strategy.getPayment(cook));

            strategy.setPayment(manager, new BigDecimal(10), new BigDecimal(50000));
            // The steady payment is the rate pair of the role that has a salary.
            assertEquals(pay(10, 50000), strategy.getSteadyPayment());
            // Оклад одинаков для всех ролей с окладом
            strategy.setPayment(role("boss", RoleScheduleType.STEADY_SALARY), new BigDecimal(12), new BigDecimal(60000));
            // Setting boss to 60000 also moved manager from (10, 50000) to (12, 60000); the
            // per-hour rate follows along with the salary.
            assertEquals(pay(12, 60000), strategy.getPayment(manager));
            SimpleValidationInfo valid = new SimpleValidationInfo();
            strategy.validate(valid);
            assertFalse(valid.isError());
            // Adding an item directly bypasses setPayment's syncing, so chef's 70000 differs from
            // the other salaries and validation reports one error.
            strategy.getSpecification().getItems().add(new PaymentStrategySpecificationItem(role("chef", RoleScheduleType.STEADY_SALARY),
                    RoleScheduleType.STEADY_SALARY, new BigDecimal(12), new BigDecimal(70000)));
            SimpleValidationInfo invalid = new SimpleValidationInfo();
            strategy.validate(invalid);
            assertEquals(1, invalid.getErrorsList().size());

            strategy.getSpecification().getItems().add(new PaymentStrategySpecificationItem(waiter, RoleScheduleType.BYTIME, BigDecimal.ONE, BigDecimal.ZERO));
            try {
                // Waiter now has two specification items, and getPayment throws instead of picking
                // one.
                strategy.getPayment(waiter);
                fail();
            } catch (RestoException expected) {
            }
        });
    }

    @Test
    public void paymentWithoutSpecificationMainRole() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            Role cook = role("cook", RoleScheduleType.BYSESSION);
            User employee = new User(Guid.next(), "e");
            employee.setEmployee(true);
            employee.setMainRole(cook);
            PaymentStrategy strategy = new PaymentStrategy(employee, new LocalDateTime(2025, 3, 1, 0, 0).toDate(),
                    new LocalDateTime(2025, 4, 1, 0, 0).toDate(), new BigDecimal(100), RoleScheduleType.BYSESSION);
            // Спецификация без основной роли, как у загруженной из базы стратегии
            strategy.setSpecification(new PaymentStrategySpecification());
            // setPayment on the main role still works when the specification holds no item for it.
            strategy.setPayment(cook, new BigDecimal(120), BigDecimal.ZERO);
            assertEquals(pay(120, 0), strategy.getPayment(cook));
        });
    }
}
