package resto.back;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.back.iikoCard.IikoCardService;
import resto.back.iikoCard.IikoCardSettings;
import resto.back.iikonews.IikoNewsItem;
import resto.back.iikonews.IikoNewsService;
import resto.rpc.RemoteService;

/** Сервисы документов, кэша сущностей, картинок, оповещений, новостей и карт через сервлет на запущенном сервере. */
public class BackDocumentsServicesTest {

    private static final String PAYROLL = "ab5c1b63-0000-4000-8000-000000000001";

    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        department = departmentId();
    }

    /** Id подразделения новой базы. */
    static String departmentId() throws Exception {
        Answer answer = StartedServer.admin("entities", "getEntitiesUpdate", "<args><fromRevision>-1</fromRevision>"
                + "<classNames><i>resto.chain.corporation.DepartmentEntity</i></classNames></args>");
        Matcher matcher = Pattern.compile("cls=\"Department\">([0-9a-f-]+)<").matcher(answer.body);
        assertTrue(answer.toString(), matcher.find());
        return matcher.group(1);
    }

    static void displayable(Answer answer, String message) {
        assertEquals(answer.toString(), "DISPLAYABLE_ERROR", answer.get("resultStatus"));
        assertTrue(answer.toString(), answer.get("errorString").contains(message));
    }

    private static String payroll(String id, String number, String from, String to) {
        return "<args><document cls=\"Payroll\" eid=\"" + id + "\"><dateIncoming>" + to + "T00:00:00.000Z</dateIncoming>"
                + "<documentNumber>" + number + "</documentNumber><status>NEW</status><dateFrom>" + from + "T00:00:00.000Z</dateFrom>"
                + "<dateTo>" + to + "T00:00:00.000Z</dateTo><department>" + department + "</department></document>"
                + "<suppressWarnings null=\"true\"/></args>";
    }

    private static synchronized void savePayroll() throws Exception {
        Answer saved = StartedServer.admin("document", "getDocument", "<args><docType>PAYROLL</docType><id>" + PAYROLL + "</id></args>");
        if (saved.body.contains("P-1")) {
            return;
        }
        Answer answer = success(StartedServer.admin("document", "saveOrUpdateDocument", payroll(PAYROLL, "P-1", "2026-11-01", "2026-11-30")));
        assertEquals("true", answer.get("valid"));
    }

    @Test
    public void document() throws Exception {
        savePayroll();
        assertTrue(success(StartedServer.admin("document", "getDocument",
                "<args><docType>PAYROLL</docType><id>" + PAYROLL + "</id></args>")).get("returnValue").contains("<documentNumber>P-1<"));
        Answer records = success(StartedServer.admin("document", "getIncomingDocumentsRecords", "<args><dateFrom>2026-01-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2027-01-01T00:00:00.000Z</dateTo><docType>PAYROLL</docType></args>"));
        assertTrue(records.toString(), records.get("returnValue").contains("<documentID>" + PAYROLL + "<"));
        Answer numbers = success(StartedServer.admin("document", "getNextDocumentNumbers",
                "<args><documentType>INCOMING_INVOICE</documentType><documentCount>2</documentCount></args>"));
        assertTrue(numbers.toString(), numbers.get("returnValue").matches("<i[^>]*>\\d+</i><i[^>]*>\\d+</i>"));
        // ведомость за пересекающийся период
        displayable(StartedServer.admin("document", "saveOrUpdateDocument",
                payroll("ab5c1b63-0000-4000-8000-000000000009", "P-9", "2026-11-15", "2026-12-15")), "intersection");
    }

    @Test
    public void documentGroupOperation() throws Exception {
        String id = "ab5c1b63-0000-4000-8000-000000000005";
        success(StartedServer.admin("document", "saveOrUpdateDocument", payroll(id, "P-5", "2026-08-01", "2026-08-31")));
        String ids = "<args><documentIds><k>" + id + "</k><v>PAYROLL</v></documentIds></args>";
        Answer deleted = success(StartedServer.admin("documentGroupOperation", "deleteIncomingDocuments", ids));
        assertTrue(deleted.toString(), deleted.get("returnValue").matches(".*" + id + ".*<valid>true</valid>.*<documentNumber>P-5<.*"));
        assertTrue(StartedServer.admin("document", "getDocument", "<args><docType>PAYROLL</docType><id>" + id + "</id></args>")
                .body.contains("<status>DELETED</status>"));
        Answer undeleted = success(StartedServer.admin("documentGroupOperation", "unDeleteIncomingDocuments", ids));
        assertTrue(undeleted.toString(), undeleted.get("returnValue").contains("<valid>true</valid>"));
    }

    @Test
    public void entitiesAndNews() throws Exception {
        String news = IikoNewsService.class.getAnnotation(RemoteService.class).name();
        String item = IikoNewsItem.class.getSimpleName();
        success(StartedServer.admin(news, "saveNews", "<args><iikoNewsItems>"
                + "<i cls=\"" + item + "\" eid=\"1b5c1b63-0000-4000-8000-000000000001\"><title>First</title><text>Hello</text></i>"
                + "<i cls=\"" + item + "\" eid=\"1b5c1b63-0000-4000-8000-000000000002\"><title>Second</title><text>World</text></i>"
                + "</iikoNewsItems></args>"));
        Answer byIds = success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>1b5c1b63-0000-4000-8000-000000000001</i>"
                + "<i>1b5c1b63-0000-4000-8000-000000000002</i></ids></args>"));
        assertTrue(byIds.toString(), byIds.body.contains("<title>First</title>") && byIds.body.contains("<title>Second</title>"));
        Answer update = success(StartedServer.admin("entities", "getEntitiesUpdate", "<args><fromRevision>0</fromRevision>"
                + "<classNames><i>" + IikoNewsItem.class.getName() + "</i></classNames></args>"));
        assertTrue(update.toString(), update.body.contains("1b5c1b63-0000-4000-8000-000000000002"));
        Answer wrong = StartedServer.admin("entities", "waitEntitiesUpdate",
                "<args><fromRevision>0</fromRevision><timeoutMillis>-1</timeoutMillis><classNames null=\"true\"/></args>");
        assertTrue(wrong.toString(), wrong.get("errorString").contains("Illegal parameter timeoutMillis: -1"));
    }

    @Test
    public void update() throws Exception {
        Answer answer = success(StartedServer.admin("update", "getEntitiesUpdate",
                "<args><fromRevision>0</fromRevision><timeoutMillis>10</timeoutMillis><useRawEntities null=\"true\"/></args>"));
        assertTrue(answer.toString(), Integer.parseInt(answer.get("revision")) > 0);
        assertTrue(answer.toString(), answer.body.contains("cls=\"Department\""));
    }

    @Test
    public void compositeUpdate() throws Exception {
        Answer answer = success(StartedServer.admin("compositeUpdate", "getBackOfficeNomenclatureUpdateForced",
                "<args><revision>-1</revision><department>" + department + "</department></args>"));
        assertEquals("true", answer.get("fullUpdate"));
        assertTrue(answer.toString(), Integer.parseInt(answer.get("revision")) > 0);
    }

    @Test
    public void frontCompositeUpdate() throws Exception {
        Answer answer = success(StartedServer.admin("compositeUpdate", "getFrontCompositeUpdateCached", "<args><revision>-1</revision></args>"));
        assertEquals("true", answer.get("fullUpdate"));
        assertTrue(answer.toString(), Integer.parseInt(answer.get("toRevision")) > 0);
    }

    @Test
    public void images() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        success(StartedServer.admin("images", "saveOrUpdateImage", "<args><imageDto><imageId>3b5c1b63-0000-4000-8000-000000000001</imageId>"
                + "<encodedImage>" + png + "</encodedImage><source>test</source></imageDto></args>"));
        assertEquals(png, success(StartedServer.admin("images", "loadImageAsBase64",
                "<args><imageID>3b5c1b63-0000-4000-8000-000000000001</imageID></args>")).get("returnValue"));
        assertTrue(StartedServer.admin("images", "loadImageAsBase64",
                "<args><imageID>3b5c1b63-0000-4000-8000-0000000000ff</imageID></args>").body.contains("<returnValue null=\"true\">"));
    }

    @Test
    public void notices() throws Exception {
        String notice = "<i cls=\"Notice\" eid=\"6b5c1b63-0000-4000-8000-00000000000%d\"><message>%s</message><unread>true</unread>"
                + "<importance>1</importance><date>2026-12-01T10:00:00.000Z</date><dateCreated>2026-12-01T10:00:00.000Z</dateCreated>"
                + "<dateReceived>2026-12-01T10:00:00.000Z</dateReceived><type>%s</type></i>";
        success(StartedServer.admin("notices", "saveOrUpdateNotices", "<args><notices>" + String.format(notice, 1, "Stock is low", "EVENTS")
                + String.format(notice, 2, "Analysis due", "MEDICAL_ANALYSIS") + "</notices></args>"));
        Answer answer = success(StartedServer.admin("notices", "getNoticesByRevision", "<args><revision>0</revision></args>"));
        assertTrue(answer.toString(), answer.body.contains("Stock is low") && answer.body.contains("Analysis due"));
    }

    @Test
    public void cards() throws Exception {
        String cards = IikoCardService.class.getAnnotation(RemoteService.class).name();
        success(StartedServer.admin(cards, "updateIikoCardSettings", "<args><iikoCardSettings cls=\"" + IikoCardSettings.class.getSimpleName()
                + "\" eid=\"9b5c1b63-0000-4000-8000-000000000001\"><applicablePaymentTypes/></iikoCardSettings></args>"));
        Answer byIds = success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>9b5c1b63-0000-4000-8000-000000000001</i></ids></args>"));
        assertTrue(byIds.toString(), byIds.body.contains("9b5c1b63-0000-4000-8000-000000000001"));
        success(StartedServer.admin(cards, "fireIikoCardObjectCreated", "<args><comment>card 1</comment></args>"));
    }
}
