package resto.config;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Настройка сервера через сервлет на запущенном сервере: залы и схемы столов, агенты, обслуживание БД,
 * мотивационные программы, лицензирование (без ключа), обратный HTTP-туннель терминала.
 */
public class ConfigServicesTest {

    /**
     * Fixed ids, because the section must refer to the group by the same id that addGroup saved.
     */
    private static final String GROUP = "11111111-0000-0000-0000-000000000008";
    private static final String SECTION = "11111111-0000-0000-0000-000000000009";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /**
     * The group must exist before the section; for an unknown groupId addRestorauntSection answers
     * false instead of failing.
     */
    private static void addSection() throws Exception {
        assertEquals("true", success(StartedServer.admin("restoSetup", "addGroup",
                "<args><group cls=\"Group\" eid=\"" + GROUP + "\"><name>Hall</name></group></args>")).get("returnValue"));
        assertEquals("true", success(StartedServer.admin("restoSetup", "addRestorauntSection", "<args><groupId>" + GROUP
                + "</groupId><restorauntSection cls=\"RestaurantSection\" eid=\"" + SECTION + "\"><name>Terrace</name></restorauntSection></args>")).get("returnValue"));
    }

    @Test
    public void restoSetupAndTablesEditor() throws Exception {
        addSection();
        // неизвестная группа: секция не добавляется
        assertEquals("false", success(StartedServer.admin("restoSetup", "addRestorauntSection", "<args><groupId>11111111-0000-0000-0000-0000000000aa"
                + "</groupId><restorauntSection cls=\"RestaurantSection\" eid=\"11111111-0000-0000-0000-0000000000ab\"><name>X</name></restorauntSection></args>")).get("returnValue"));
        // db-vendor cannot be applied to a running server; the call is rejected as a displayable
        // error even with saveToFile false.
        Answer fixed = StartedServer.admin("restoSetup", "setServerProperty",
                "<args><name>db-vendor</name><value>POSTGRES</value><applyImmediate>true</applyImmediate><saveToFile>false</saveToFile></args>");
        assertEquals("DISPLAYABLE_ERROR", fixed.get("resultStatus"));
        assertEquals("Failed to apply server settings: db-vendor", fixed.get("errorString"));

        String schema = success(StartedServer.admin("tableseditor", "createSchema",
                "<args><name>Terrace plan</name><sectionID>" + SECTION + "</sectionID></args>")).get("returnValue");
        // The copy gets its own id, and the section is then switched to the copy.
        String copy = success(StartedServer.admin("tableseditor", "createSchemaCopy",
                "<args><id>" + schema + "</id><name>Terrace copy</name></args>")).get("returnValue");
        assertNotEquals(schema, copy);
        success(StartedServer.admin("tableseditor", "setSectionSchema", "<args><sectionID>" + SECTION + "</sectionID><schemaID>" + copy + "</schemaID></args>"));
        // An unknown schema id is a SYSTEM_ERROR whose message names the entity type and the id.
        Answer missing = StartedServer.admin("tableseditor", "setSectionName", "<args><schemaID>11111111-0000-0000-0000-0000000000fd</schemaID><name>x</name></args>");
        assertEquals("SYSTEM_ERROR", missing.get("resultStatus"));
        assertEquals("Entity not found: RestaurantSectionSchema 11111111-0000-0000-0000-0000000000fd", missing.get("errorString"));
    }

    @Test
    public void agent() throws Exception {
        assertEquals("true", success(StartedServer.admin("agent", "createAgentAndTerminal",
                "<args><agentId>11111111-0000-0000-0000-000000000016</agentId><agentName>Agent A</agentName>"
                        + "<terminalId>11111111-0000-0000-0000-000000000017</terminalId><terminalName>Till 2</terminalName>"
                        + "<terminalDescription>bar</terminalDescription></args>")).get("returnValue"));
        // неизвестный агент отбрасывается до опроса
        Answer info = success(StartedServer.admin("agent", "getAgentInfo", "<args><agentIds><i>11111111-0000-0000-0000-0000000000ac</i></agentIds></args>"));
        // An empty returnValue means no info is returned for an agent id that does not exist.
        assertEquals("", info.get("returnValue"));
    }

    @Test
    public void paymentConstraintsManager() throws Exception {
        success(StartedServer.admin("accounts", "addPaymentType", "<args><paymentType cls=\"CashPaymentType\" eid=\"11111111-0000-0000-0000-000000000023\">"
                + "<name><customValue>Cash</customValue></name><code>CASH</code><paymentGroup>CASH</paymentGroup></paymentType><LocalId null=\"true\"/></args>"));
        success(StartedServer.admin("discountType", "addDiscountType", "<args><discountType cls=\"DiscountCardType\" eid=\"11111111-0000-0000-0000-000000000024\">"
                + "<name><customValue>Staff</customValue></name></discountType></args>"));
        String pair = "<paymentType>11111111-0000-0000-0000-000000000023</paymentType><discountType>11111111-0000-0000-0000-000000000024</discountType>";
        Answer created = success(StartedServer.admin("paymentConstraintsManager", "setConstraint", "<args>" + pair + "<isUnbound>true</isUnbound></args>"));
        assertEquals("true", created.get("unbound"));
        // то же сочетание типов: обновляется прежнее ограничение
        Answer updated = success(StartedServer.admin("paymentConstraintsManager", "setConstraint", "<args>" + pair + "<isUnbound>false</isUnbound></args>"));
        assertEquals("false", updated.get("unbound"));
        // Takes the 36-character eid after the first eid=" that follows <returnValue in the create
        // answer. The update answer must carry that same id, so one constraint is kept per payment
        // and discount pair.
        String id = "eid=\"";
        int at = created.body.indexOf(id, created.body.indexOf("<returnValue")) + id.length();
        assertTrue(updated.body.contains(id + created.body.substring(at, at + 36) + "\""));
        // неизвестный тип оплаты отклоняется при чтении аргументов
        Answer unknown = StartedServer.admin("paymentConstraintsManager", "setConstraint",
                "<args><paymentType>11111111-0000-0000-0000-0000000000ee</paymentType><discountType>11111111-0000-0000-0000-000000000024</discountType><isUnbound>false</isUnbound></args>");
        // Checked on the HTTP status, because the call is refused before any service answer is
        // built.
        assertEquals(403, unknown.status);
    }

    @Test
    public void dbmaintenance() throws Exception {
        success(StartedServer.admin("dbmaintenance", "setDbMaintenanceSettings",
                "<args><backupSettings><schedule>ONE_PER_DAY</schedule><backupTime>03:30</backupTime><numberOfBackups>7</numberOfBackups></backupSettings>"
                        + "<cleanEventsSettings><daysOfWeek><i>MONDAY</i></daysOfWeek><timesOfDay><i>04:00</i></timesOfDay><isScheduleActive>true</isScheduleActive>"
                        + "<eventsDaysToStore>30</eventsDaysToStore><maxEventDaysToClean>5</maxEventDaysToClean></cleanEventsSettings></args>"));
        // The settings saved above do not turn automatic backups on here.
        Answer status = success(StartedServer.admin("dbmaintenance", "getLastBackupStatus", "<args/>"));
        // резервные копии делаются только на MSSQL
        assertEquals("false", status.get("autobackupsEnabled"));
    }

    @Test
    public void restoImageSavedAgain() throws Exception {
        // Compared verbatim on read-back, so the stored image must be returned unchanged.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        String image = "<args><imageDto><imageId>11111111-0000-0000-0000-000000000030</imageId><encodedImage>" + png
                + "</encodedImage><source>test</source></imageDto></args>";
        success(StartedServer.admin("restoSetup", "setRestoImage", image));
        // та же картинка ещё раз: она остаётся картинкой заведения
        success(StartedServer.admin("restoSetup", "setRestoImage", image));
        assertEquals(png, success(StartedServer.admin("restoSetup", "getRestoImage",
                "<args><imageId>11111111-0000-0000-0000-000000000030</imageId></args>")).get("returnValue"));
    }

    /** Id администратора новой базы (строка таблицы entity). */
    private static String admin() throws Exception {
        // Reads the new database directly through the db-user-connection-url system property. The
        // login is matched inside the serialized entity xml, and the test fails if no admin row
        // exists.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             ResultSet row = connection.createStatement().executeQuery("SELECT id FROM entity WHERE type = 'User' AND xml LIKE '%<loginName>admin</loginName>%'")) {
            assertTrue(row.next());
            return row.getString(1);
        }
    }

    @Test
    public void incentive() throws Exception {
        // A program with no name and no employee or role lists is rejected. The pattern accepts
        // any name text inside the quotes.
        Answer noName = StartedServer.admin("incentive", "saveOrUpdate",
                "<args><program cls=\"IncentiveProgram\" eid=\"11111111-0000-0000-0000-00000000001a\"><incentiveType>ORDER</incentiveType></program></args>");
        assertEquals("SYSTEM_ERROR", noName.get("resultStatus"));
        assertTrue(noName.get("errorString"), noName.get("errorString").matches("Both employee and role lists for program '.*' \\[11111111-0000-0000-0000-00000000001a\\] are null"));
        // A valid program needs at least one list; here employees holds the admin and
        // selectedRoles is empty.
        success(StartedServer.admin("incentive", "saveOrUpdate", "<args><program cls=\"IncentiveProgram\" eid=\"11111111-0000-0000-0000-00000000001b\">"
                + "<name><customValue>Order bonus</customValue></name><active>true</active><employees><i>" + admin() + "</i></employees><selectedRoles/>"
                + "<availableFrom>2026-12-01T00:00:00.000Z</availableFrom><incentiveType>ORDER</incentiveType><calculationType>FIXED</calculationType>"
                + "<compensationType>FIXED_PAYMENT</compensationType><fixedCompensationValue>50</fixedCompensationValue><distributionType>EVERYONE</distributionType>"
                + "</program></args>"));
        assertEquals("11111111-0000-0000-0000-00000000001b", success(StartedServer.admin("incentive", "getPrograms", "<args/>")).get("i"));
        Answer descriptions = success(StartedServer.admin("incentive", "getProgramDescriptions", "<args><employee>" + admin() + "</employee>"
                + "<intervals><i><dateFrom>2026-12-01T00:00:00.000Z</dateFrom><dateTo>2026-12-31T00:00:00.000Z</dateTo></i></intervals></args>"));
        // The description for the requested interval starts at availableFrom.
        assertEquals("2026-12-01T00:00:00.000Z", descriptions.get("dateFrom"));
    }

    @Test
    public void licensing() throws Exception {
        Answer state = success(StartedServer.admin("licensing", "getLicensingState", "<args/>"));
        // No license key is installed in the test server, so the status is MISSED.
        assertEquals("MISSED", state.get("licenseStatus"));
        // без лицензии подключение модуля отклоняется
        Answer connections = success(StartedServer.admin("licensing", "getConnections",
                "<args><connections><i><connectionId>11111111-0000-0000-0000-00000000000b</connectionId><moduleId>100</moduleId>"
                        + "<tag>t</tag></i></connections></args>"));
        assertEquals("UNLICENSED", connections.get("type"));
        assertEquals("100", connections.get("rejectedModuleId"));
    }

    @Test
    public void httpReverseTunnelProxy() throws Exception {
        // A 50 ms wait with no queued request returns a null returnValue instead of blocking.
        Answer idle = success(StartedServer.admin("httpReverseTunnelProxyService", "waitHttpRequest", "<args><timeoutMillis>50</timeoutMillis></args>"));
        assertTrue(idle.body, idle.body.contains("<returnValue null=\"true\">"));
        // A response for a request id that was never issued is a SYSTEM_ERROR. The check uses
        // startsWith because the message continues past this text.
        Answer unexpected = StartedServer.admin("httpReverseTunnelProxyService", "reportHttpResponse",
                "<args><httpResponse><requestId>11111111-0000-0000-0000-00000000000c</requestId><httpStatus>200</httpStatus><headers/>"
                        + "<body>ok</body></httpResponse></args>");
        assertEquals("SYSTEM_ERROR", unexpected.get("resultStatus"));
        assertTrue(unexpected.get("errorString"), unexpected.get("errorString").startsWith("Response to request 11111111-0000-0000-0000-00000000000c was not expected from proxy"));
    }
}
