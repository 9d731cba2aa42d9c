/*
 * Checks that a role's STEADY_SALARY schedule type survives a downgrade to the older XML model and
 * the upgrade that follows. A proxied EntityManager hands back a stored Role for its id, the
 * adapter rewrites the scheduleType property of the XML in place, and the test reads that property
 * after each step.
 */
package resto.back.employees.payroll.compatibility;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.Role;

/** Тип графика роли при откате и обновлении версии: оклад в старой модели хранится как BYSESSION. */
public class RoleScheduleTypeSteadySalaryTypeTest {

    @Test
    public void upgradeRestoresSteadySalaryOfStoredRole() {
        Guid id = Guid.next();
        Role stored = new Role(id, "c", "r", RoleScheduleType.STEADY_SALARY);
        // Any get call whose second argument equals the role id returns the stored role, and every
        // other call returns null.
        EntityManager em = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class},
                (p, m, a) -> m.getName().equals("get") && id.equals(a[1]) ? stored : null);
        RoleScheduleTypeSteadySalaryType adapter = new RoleScheduleTypeSteadySalaryType(em);
        XMLValue role = XMLValue.fromOuterXml("<Role id=\"" + id + "\"><scheduleType>STEADY_SALARY</scheduleType></Role>");

        assertTrue(adapter.downgrade(role));
        assertEquals("BYSESSION", role.getProperty("scheduleType").getText());
        // The upgrade must bring back STEADY_SALARY even though the XML now holds BYSESSION; the
        // role behind the proxy is stored as STEADY_SALARY.
        assertTrue(adapter.upgrade(role));
        assertEquals("STEADY_SALARY", role.getProperty("scheduleType").getText());
    }
}
