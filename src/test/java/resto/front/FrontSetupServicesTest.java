/*
 * Checks the front setup services by sending admin calls to a running server and then reading the
 * saved entities from the EntityManager in this JVM. The tests cover regions, quick labels for
 * this server's department, survey items, and server upgrade settings. The upgrade test changes
 * the current upgrade state and settings entities, and then reports two states for one terminal to
 * check that the later one replaces the first.
 */
package resto.front;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.reserve.Region;
import resto.front.survey.SurveyItem;
import resto.devices.Terminal;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.report.TerminalUpgradeStatus;
import resto.replication.ServerInstance;

/**
 * Службы настройки фронта через сервлет на запущенном сервере: регионы, быстрые метки, пункты опроса, обновление
 * сервера.
 */
public class FrontSetupServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static void assertSuccess(Answer answer) {
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
    }

    private static EntityManager em() {
        // Every lookup goes through the service locator, so entities are read from the same server
        // that handled the calls.
        return RestoServiceLocator.get(EntityManager.class);
    }

    @Test
    public void regions() throws Exception {
        assertSuccess(StartedServer.admin("regions", "updateRegions", "<args><regions>"
                + "<i cls=\"Region\" eid=\"11111111-0000-0000-0000-000000000002\"><name>North</name></i>"
                + "<i cls=\"Region\" eid=\"11111111-0000-0000-0000-000000000003\"><name>South</name></i></regions></args>"));
        // Both regions are read back by the eids that were sent, to show they were saved under
        // those ids.
        assertEquals("North", em().get(Region.class, new Guid("11111111-0000-0000-0000-000000000002")).getName());
        assertEquals("South", em().get(Region.class, new Guid("11111111-0000-0000-0000-000000000003")).getName());
    }

    @Test
    public void quickLabels() throws Exception {
        String department = em().getSingleton(ServerInstance.class).getRmsDepartment().getId().toString();
        // вторые метки того же отделения заменяют первые (первые помечаются удалёнными)
        for (String id : new String[]{"55555555-0000-0000-0000-000000000001", "55555555-0000-0000-0000-000000000002"}) {
            // Both label sets are saved for the same department, one after the other, so the
            // second save is the one that must stay active.
            assertSuccess(StartedServer.admin("products", "saveOrUpdateQuickLabels", "<args><labels><i cls=\"QuickLabels\" eid=\"" + id
                    + "\"><department>" + department + "</department><pageNames><i>Main</i></pageNames></i></labels></args>"));
        }
        // The answer is a map keyed by department, with the labels as the value.
        Answer labels = StartedServer.admin("quickLabels", "getAllNotDeletedQuickLabels", "<args><departmentList><i>" + department + "</i></departmentList></args>");
        assertSuccess(labels);
        assertTrue(labels.body, labels.get("k").endsWith(department));
        String value = labels.get("v");
        // Only the second set is left, and the first no longer shows among the labels that are not
        // deleted.
        assertTrue(value, value.contains("55555555-0000-0000-0000-000000000002") && !value.contains("55555555-0000-0000-0000-000000000001"));
    }

    @Test
    public void surveyItems() throws Exception {
        String id = "11111111-0000-0000-0000-000000000004";
        // The service takes a survey item inside an element called city, and its id as cityId.
        assertSuccess(StartedServer.admin("surveyItems", "saveSurveyItem", "<args><city cls=\"SurveyItem\" eid=\"" + id + "\"><name>Taste</name></city></args>"));
        assertSuccess(StartedServer.admin("surveyItems", "setSurveyItemDeleted", "<args><cityId>" + id + "</cityId><deleted>true</deleted></args>"));
        SurveyItem item = em().get(SurveyItem.class, new Guid(id));
        assertEquals("Taste", item.getName());
        assertTrue(item.isDeleted());

        // An eid that was never saved fails with a system error reporting that the entity was not
        // found.
        Answer missing = StartedServer.admin("surveyItems", "setSurveyItemDeleted",
                "<args><cityId>11111111-0000-0000-0000-000000000098</cityId><deleted>true</deleted></args>");
        assertEquals(missing.toString(), "SYSTEM_ERROR", missing.get("resultStatus"));
        assertTrue(missing.get("errorString").contains("Entity not found"));
    }

    private static Answer upgradeTo(String version) throws Exception {
        TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);
        // Uses the ids of the current state and settings so that the call updates those entities.
        // It sets the status to FOREGROUND, the target version to the one given and the common
        // quorum to 50.
        return StartedServer.admin("serverUpgrade", "updateUpgradeSettings", "<args><state cls=\"ServerUpgradeState\" eid=\"" + manager.getState().getId()
                + "\"><status>FOREGROUND</status></state><settings cls=\"ServerUpgradeSettings\" eid=\"" + manager.getSettings().getId()
                + "\"><targetVersion>" + version + "</targetVersion><quorumPercentCommon>50</quorumPercentCommon></settings></args>");
    }

    @Test
    public void serverUpgrade() throws Exception {
        assertSuccess(upgradeTo("99.0.0.0"));
        Answer pending = StartedServer.admin("serverUpgrade", "buildUpgradeReport", "<args/>");
        assertSuccess(pending);
        assertEquals("FOREGROUND", pending.get("status"));

        // целевая версия достигнута - сервер возвращается в IDLE
        assertSuccess(upgradeTo(Version.getCurrentVersion().getLongDescription()));
        // When the target is the running version, the report shows IDLE even though FOREGROUND was
        // just sent.
        assertEquals("IDLE", StartedServer.admin("serverUpgrade", "buildUpgradeReport", "<args/>").get("status"));

        // терминал сообщает своё состояние; новое состояние заменяет прежнее
        Terminal terminal = em().getAllCopy(Terminal.class).get(0);
        // Each entry holds a digit and a status: charAt(0) ends the eid and substring(2) is the
        // status, so "2:LOCKED_FOR_AUTO" gives an eid ending in 2 and the status LOCKED_FOR_AUTO.
        for (String state : new String[]{"1:READY_FOR_AUTO", "2:LOCKED_FOR_AUTO"}) {
            assertSuccess(StartedServer.admin("serverUpgrade", "updateTerminalUpgradeState", "<args><state cls=\"TerminalUpgradeState\" "
                    + "eid=\"abababab-0000-0000-0000-00000000000" + state.charAt(0) + "\"><terminal>" + terminal.getId() + "</terminal><status>"
                    + state.substring(2) + "</status><targetVersion>99.0.0.0</targetVersion><dateReceived>2026-12-12T09:00:00</dateReceived></state></args>"));
        }
        TerminalUpgradeState reported = RestoServiceLocator.get(TerminalStateManager.class).getTerminalUpgradeState(terminal);
        // The stored state is the second one sent, with its eid and status, so the later report
        // replaced the earlier one.
        assertEquals(new Guid("abababab-0000-0000-0000-000000000002"), reported.getId());
        assertEquals(TerminalUpgradeStatus.LOCKED_FOR_AUTO, reported.getStatus());
    }
}
