/*
 * Calls web-client services as admin on a started server and checks fields of each Answer. user()
 * builds the user XML with a fixed password hash, main role and EDI system, varying only the id,
 * name, login and pin. Users are created with fixed ids and pins, so the pins in different tests
 * must differ. PERIOD spans a wide range so that events logged during the run fall inside it.
 */
package resto.web;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Сервисы веб-клиента на запущенной программе: сведения о сервере, пользователи, права, журнал событий
 * и события телефонии.
 */
public class WebServicesTest {

    /**
     * Main role given to every user that user() builds.
     */
    private static final String ROLE_ADMIN = "5e5e7714-2b58-42ba-852b-535d9be94fbd";
    /** Система ЭДО по умолчанию, которую задают конструкторы пользователя. */
    private static final String EDI_SYSTEM = "2b0454db-383c-4d41-b2ca-57bff51821e9";
    /**
     * Id of the built-in system user, which cannot be deleted.
     */
    private static final String USER_SYSTEM = "cd23087e-10e2-4d0f-8ad0-8d5aeefa0785";
    private static final String PERIOD = "<fromTime>2000-01-01T00:00:00.000+00:00</fromTime><toTime>2100-01-01T00:00:00.000+00:00</toTime>";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /**
     * Values are concatenated without escaping, so they must not contain XML special characters.
     */
    private static String user(String id, String name, String login, String pin) {
        return "<args><user cls=\"User\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name><loginName>" + login
                + "</loginName><passwordHash>7c4a8d09ca3762af61e59520943dc26494f8941b</passwordHash><pin>" + pin
                + "</pin><employee>true</employee><mainRole>" + ROLE_ADMIN + "</mainRole><ediSystem>" + EDI_SYSTEM + "</ediSystem></user></args>";
    }

    @Test
    public void information() throws Exception {
        // An agent id with no recorded delta answers 0.
        Answer delta = StartedServer.admin("information", "getAgentDelta", "<args><agentId>11111111-1111-1111-1111-111111111111</agentId></args>");
        assertEquals(delta.toString(), "0", delta.get("returnValue"));
        Answer log = StartedServer.admin("information", "writeTimeDiagnosticsToServerLog", "<args><delta>5</delta><responseDuration>7</responseDuration></args>");
        assertEquals(log.toString(), "SUCCESS", log.get("resultStatus"));
    }

    @Test
    public void users() throws Exception {
        Answer created = StartedServer.admin("users", "createUser", user("22222222-0000-0000-0000-000000000011", "Anna Smirnova", "anna", "59263"));
        // User services report their outcome in a type field rather than in resultStatus.
        assertEquals(created.toString(), "SUCCESS", created.get("type"));
        // A different user with the same pin is refused with PIN_CODE_NOT_UNIQUE_ERROR.
        Answer samePin = StartedServer.admin("users", "createUser", user("22222222-0000-0000-0000-000000000012", "Oleg Smirnov", "oleg", "59263"));
        assertEquals(samePin.toString(), "PIN_CODE_NOT_UNIQUE_ERROR", samePin.get("type"));
        // Updating the same id while keeping its pin is not treated as a duplicate of itself.
        Answer renamed = StartedServer.admin("users", "updateUser", user("22222222-0000-0000-0000-000000000011", "Anna Ivanova", "anna", "59263"));
        assertEquals(renamed.toString(), "SUCCESS", renamed.get("type"));

        Answer deleted = StartedServer.admin("users", "setUserDeleted", "<args><user>22222222-0000-0000-0000-000000000011</user><deleted>true</deleted></args>");
        assertEquals(deleted.toString(), "SUCCESS", deleted.get("type"));
        Answer system = StartedServer.admin("users", "setUserDeleted", "<args><user>" + USER_SYSTEM + "</user><deleted>true</deleted></args>");
        // Deleting the system user fails, and the reason comes in errorString.
        assertTrue(system.toString(), system.get("errorString").startsWith("Cannot delete 'system' user"));
    }

    @Test
    public void permissions() throws Exception {
        // The pin differs from those in the users test so this creation does not clash; its result
        // is not checked.
        StartedServer.admin("users", "createUser", user("22222222-0000-0000-0000-000000000021", "Petr Ivanov", "petr", "73519"));
        // permissionsMap is written as alternating k and v elements, one pair per permission.
        Answer set = StartedServer.admin("permission", "setPermissionsForUser", "<args><user>22222222-0000-0000-0000-000000000021</user><permissionsMap>"
                + "<k>CAN_EDIT_CASH_BOOK</k><v>ALLOW</v><k>CAN_VIEW_CASH_BOOK</k><v>WHERE_RESPONSIBLE</v></permissionsMap></args>");
        assertEquals(set.toString(), "SUCCESS", set.get("resultStatus"));
        Answer password = StartedServer.admin("permission", "setPasswordForUser",
                "<args><user>22222222-0000-0000-0000-000000000021</user><passwordSha1Hash>8cb2237d0679ca88db6464eac60da96345513964</passwordSha1Hash></args>");
        assertEquals(password.toString(), "SUCCESS", password.get("resultStatus"));
        // новый пароль пользователя принимается при входе
        Answer asPetr = StartedServer.call("information", "getAgentDelta", "petr", "12345", "<args><agentId>11111111-1111-1111-1111-111111111111</agentId></args>");
        assertEquals(asPetr.toString(), "SUCCESS", asPetr.get("resultStatus"));

        // WHERE_RESPONSIBLE is refused for this permission, and the message comes back in
        // errorString.
        Answer wrong = StartedServer.admin("permission", "setPermissionForRole",
                "<args><role>" + ROLE_ADMIN + "</role><permission>CAN_ACCESS_MERCURY</permission><state>WHERE_RESPONSIBLE</state></args>");
        assertEquals("PermissionState.WHERE_RESPONSIBLE is only allowed for responsible permission", wrong.get("errorString"));
    }

    @Test
    public void eventsOfCalls() throws Exception {
        // Fires an incoming-call event whose callId must later appear in the events journal.
        Answer call = StartedServer.admin("Pbx", "firePbxCallIncoming", "<args><callId>call-7</callId><accountRms>101</accountRms>"
                + "<accountClient>+70000000007</accountClient><rmsSoftware>IIKO_BACK_OFFICE</rmsSoftware></args>");
        assertEquals(call.toString(), "SUCCESS", call.get("resultStatus"));
        // вызов, требующий записи изменений в БД, дожидается записи события
        Answer noSession = StartedServer.admin("events", "getCloseEventBySessionId", "<args><session>11111111-1111-1111-1111-111111111111</session></args>");
        // An unknown session has no close event, which gives an empty returnValue.
        assertEquals(noSession.toString(), "", noSession.get("returnValue"));
        // null="true" sends explicit nulls for the unused filters, so only pbxCallIncoming events
        // within PERIOD are requested.
        Answer events = StartedServer.admin("events", "getUserEventsList", "<args>" + PERIOD + "<departments null=\"true\"/>"
                + "<eventTypes><i>pbxCallIncoming</i></eventTypes><eventSeverity null=\"true\"/><fieldValues null=\"true\"/></args>");
        assertEquals(events.toString(), "SUCCESS", events.get("resultStatus"));
        assertTrue(events.body, events.body.contains("<valueString>call-7</valueString>"));

        // The element is left unclosed so that each call can append its own fields before closing
        // it.
        String preset = "<i cls=\"EventsJournalPreset\" eid=\"33333333-0000-0000-0000-000000000021\"><name><customValue>Mine</customValue></name><system>true</system>";
        Answer saved = StartedServer.admin("events", "updateEventsJournalPresets", "<args><presetsList>" + preset + "</i></presetsList></args>");
        assertEquals(saved.toString(), "SUCCESS", saved.get("resultStatus"));
        // удаление единственного системного фильтра не допускается
        Answer deleted = StartedServer.admin("events", "updateEventsJournalPresets", "<args><presetsList>" + preset + "<deleted>true</deleted></i></presetsList></args>");
        // Marking the only system preset deleted fails with DISPLAYABLE_ERROR.
        assertEquals(deleted.toString(), "DISPLAYABLE_ERROR", deleted.get("resultStatus"));
    }
}
