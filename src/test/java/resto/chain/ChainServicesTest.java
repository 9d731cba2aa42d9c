package resto.chain;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/** Сервисы сети через сервлет на запущенном сервере: подразделения, шаблоны меню, ценник, мониторинг обмена. */
public class ChainServicesTest {

    /**
     * Filled once in start() and shared by every test that needs an existing department id.
     */
    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        // Id of a department from the corporate hierarchy; the department, priceLists and
        // synchroEntity tests send it back as their department argument.
        department = success(StartedServer.admin("corporation", "getRMSCorporatedHierarchy", "<args/>")).get("department");
    }

    @Test
    public void corporation() throws Exception {
        // наименьший свободный числовой код: занятые клиентом 1, 2, 4; нечисловые не мешают
        Answer code = success(StartedServer.admin("corporation", "getDepartmentUnCode",
                "<args><clientCodes><i>1</i><i>2</i><i>A7</i><i>4</i></clientCodes></args>"));
        assertEquals("3", code.get("returnValue"));

        Answer category = success(StartedServer.admin("corporation", "createDepartmentCategory",
                "<args><departmentCategory cls=\"DepartmentCategory\" eid=\"11111111-0000-0000-0000-000000000001\">"
                        + "<name><customValue>Cafes</customValue></name></departmentCategory></args>"));
        assertEquals("Cafes", category.get("customValue"));

        // Takes whichever Corporation the entity manager returns first; with none,
        // iterator().next() throws NoSuchElementException before any call is made.
        String corporation = RestoServiceLocator.get(EntityManager.class).getAll(Corporation.class).iterator().next().getId().toString();
        Answer badGln = StartedServer.admin("corporation", "saveCorporatedEntities",
                "<args><entities><i cls=\"JurPerson\" eid=\"11111111-0000-0000-0000-000000000002\"><name>Bad GLN Ltd</name>"
                        + "<gln>123</gln><parent cls=\"Corporation\">" + corporation + "</parent></i></entities><stores/><cookingMap/></args>");
        // A GLN of "123" is a displayable error, not a system error, and the message names both
        // the bad value and the entity.
        assertEquals("DISPLAYABLE_ERROR", badGln.get("resultStatus"));
        assertEquals("Bad gln format: 123, Bad GLN Ltd", badGln.get("errorString"));
    }

    @Test
    public void menu() throws Exception {
        success(StartedServer.admin("menu", "saveOrUpdateMenuTemplate",
                "<args><menuTemplate cls=\"MenuTemplate\" eid=\"11111111-0000-0000-0000-000000000003\"><name>Summer</name>"
                        + "<comment>terrace</comment></menuTemplate></args>"));
        // The 2000 to 2100 range is wide enough to include the template saved just above.
        Answer templates = success(StartedServer.admin("menu", "getMenuTemplates",
                "<args><dateFrom>2000-01-01T00:00:00.000Z</dateFrom><dateTo>2100-01-01T00:00:00.000Z</dateTo></args>"));
        assertEquals("11111111-0000-0000-0000-000000000003", templates.get("i"));
        Answer template = success(StartedServer.admin("menu", "getMenuTemplate", "<args><templateId>11111111-0000-0000-0000-000000000003</templateId></args>"));
        assertEquals("terrace", template.get("comment"));
        // создатель шаблона - пользователь вызова
        assertTrue(template.get("userCreated").matches("[0-9a-f-]{36}"));

        // This id was never saved; an unknown template id gives SYSTEM_ERROR with the type and id
        // in the message.
        Answer missing = StartedServer.admin("menu", "getMenuTemplate", "<args><templateId>11111111-0000-0000-0000-0000000000ff</templateId></args>");
        assertEquals("SYSTEM_ERROR", missing.get("resultStatus"));
        assertEquals("Cannot find MenuTemplate with id '11111111-0000-0000-0000-0000000000ff'", missing.get("errorString"));
    }

    @Test
    public void department() throws Exception {
        Answer documents = success(StartedServer.admin("department", "getMenuChangeDocumentsByDepartmentAndDate",
                "<args><dateInterval><dateFrom>2026-01-01T00:00:00.000Z</dateFrom><dateTo>2026-12-31T00:00:00.000Z</dateTo></dateInterval>"
                        + "<departments><i>" + department + "</i></departments></args>"));
        // Empty returnValue: the department has no menu change documents for 2026.
        assertEquals("", documents.get("returnValue"));
    }

    @Test
    public void priceLists() throws Exception {
        // по ценнику на каждый известный клиенту день
        Answer known = success(StartedServer.admin("priceLists", "getPriceListUpdateByKnownRevisions",
                "<args><knownRevisionsByDates><k>2026-12-12</k><v>0</v><k>2026-12-13</k><v>0</v></knownRevisionsByDates>"
                        + "<knownDepartments><i>" + department + "</i></knownDepartments></args>"));
        // Checked on the raw body because the answer holds one update per day; on failure the body
        // is the assertion message.
        assertTrue(known.body, known.body.contains("<targetDay>2026-12-12</targetDay><updateType>DIFF</updateType>"));
        assertTrue(known.body, known.body.contains("<targetDay>2026-12-13</targetDay><updateType>DIFF</updateType>"));
        // knownRevision -1 with a null knownDay means the client holds nothing, so a FULL update
        // is expected.
        Answer update = success(StartedServer.admin("priceLists", "getPriceListUpdate",
                "<args><knownRevision>-1</knownRevision><knownDay null=\"true\"/><targetDay>2026-12-12</targetDay>"
                        + "<includeNextPrices>false</includeNextPrices><departments><i>" + department + "</i></departments>"
                        + "<products null=\"true\"/><schedules null=\"true\"/></args>"));
        assertEquals("FULL", update.get("updateType"));
        assertEquals("2026-12-12", update.get("targetDay"));
    }

    @Test
    public void synchroEntity() throws Exception {
        Answer created = success(StartedServer.admin("synchroEntity", "createSynchroEntity",
                "<args><synchroEntity cls=\"SynchroEntity\" eid=\"11111111-0000-0000-0000-000000000004\"><department>" + department
                        + "</department><status>FAILED</status><lastSendError>timeout</lastSendError><revisionFrom>3</revisionFrom>"
                        + "<revisionTo>9</revisionTo><entitiesCount>6</entitiesCount></synchroEntity></args>"));
        // The answer echoes the saved fields, so the department, status and count are compared
        // with what was sent.
        assertEquals(department, created.get("department"));
        assertEquals("FAILED", created.get("status"));
        assertEquals("6", created.get("entitiesCount"));
    }
}
