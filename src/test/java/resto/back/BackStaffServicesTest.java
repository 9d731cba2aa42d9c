package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackDocumentsServicesTest.displayable;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Сервисы сотрудников, платёжных ведомостей и планирования через сервлет на запущенном сервере. */
public class BackStaffServicesTest {

    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        department = BackDocumentsServicesTest.departmentId();
    }

    @Test
    public void employees() throws Exception {
        success(StartedServer.admin("employees", "addAttendanceType", "<args><removalType cls=\"AttendanceType\" eid=\"8b5c1b63-0000-4000-8000-000000000001\">"
                + "<name><customValue>Training</customValue></name><notation><customValue>TR</customValue></notation>"
                + "<payKoeff>1</payKoeff><color>255</color></removalType></args>"));
        Answer types = success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>8b5c1b63-0000-4000-8000-000000000001</i></ids></args>"));
        assertTrue(types.toString(), types.body.contains("<customValue>Training</customValue>"));
        String period = "<dateFrom>2026-01-01T00:00:00.000Z</dateFrom><dateTo>2027-01-01T00:00:00.000Z</dateTo>";
        assertEquals("", success(StartedServer.admin("employees", "getAllAttendanceEntries",
                "<args>" + period + "<includeAll>true</includeAll></args>")).get("returnValue"));
        success(StartedServer.admin("employees", "recomputeAll", "<args>" + period + "<user null=\"true\"/></args>"));
    }

    @Test
    public void payroll() throws Exception {
        success(StartedServer.admin("document", "saveOrUpdateDocument", "<args><document cls=\"Payroll\" eid=\"ab5c1b63-0000-4000-8000-000000000011\">"
                + "<dateIncoming>2026-11-30T00:00:00.000Z</dateIncoming><documentNumber>P-11</documentNumber><status>NEW</status>"
                + "<dateFrom>2026-11-01T00:00:00.000Z</dateFrom><dateTo>2026-11-30T00:00:00.000Z</dateTo><department>" + department
                + "</department></document><suppressWarnings null=\"true\"/></args>"));
        Answer list = success(StartedServer.admin("payroll", "getBriefPayrollList", "<args/>"));
        assertTrue(list.toString(), list.body.contains("<number>P-11</number>"));
        success(StartedServer.admin("payroll", "getPayrollItems", "<args><payrollId>ab5c1b63-0000-4000-8000-000000000011</payrollId></args>"));
        success(StartedServer.admin("payroll", "getPayrollItemsForPeriod", "<args><period><dateFrom>2026-12-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2026-12-31T00:00:00.000Z</dateTo></period><department>" + department + "</department></args>"));
    }

    private static String planning(String timelineEnd) {
        return "<args><dateFrom>2026-12-01T00:00:00.000Z</dateFrom><dateToAvailability>2026-12-31T00:00:00.000Z</dateToAvailability>"
                + "<dateToTimeline>" + timelineEnd + "T00:00:00.000Z</dateToTimeline><dateToRequirements>2026-12-31T00:00:00.000Z</dateToRequirements>"
                + "<departments null=\"true\"/><roles null=\"true\"/><employees null=\"true\"/></args>";
    }

    @Test
    public void employeesPlanning() throws Exception {
        Answer report = success(StartedServer.admin("employeesPlanning", "getEmployeesPlanningReport", planning("2026-12-31")));
        assertTrue(report.toString(), report.body.contains("<employeeAvailabilitySchedules><k>"));
        displayable(StartedServer.admin("employeesPlanning", "getEmployeesPlanningReport", planning("2040-12-31")), "01.12.2031");
    }
}
