package resto.back.accounting;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/** Удаление складской проводки проведённой накладной из журнала проводок вне сессии склада меняет остаток склада. */
public class RegisterStorePostingDeleteTest {

    private static final String KG = "11111111-0000-0000-0000-000000000001";
    private static final String FLOUR = "11111111-0000-0000-0000-000000000003";
    private static final String STORE = "11111111-0000-0000-0000-000000000005";
    private static final String INVOICE = "11111111-0000-0000-0000-000000000061";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start("accounting-transaction-allow-manual-store-correction", "true",
                "accounting-transaction-check-constraints-violating", "false");
    }

    private static String balance() throws Exception {
        return success(StartedServer.admin("store", "getStoreBalance", "<args><timestamp>2026-12-12T10:00:00.000Z</timestamp><store>"
                + STORE + "</store></args>")).get("returnValue");
    }

    @Test
    public void deleteStorePosting() throws Exception {
        String department = RestoServiceLocator.get(EntityManager.class).getAll(Department.class).iterator().next().getId().toString();
        success(StartedServer.admin("products", "createOrUpdateMeasureUnit", "<args><unit cls=\"MeasureUnit\" eid=\"" + KG
                + "\"><name><customValue>kg</customValue></name><fullName><customValue>kilogram</customValue></fullName>"
                + "<mainUnit>true</mainUnit><code>KG</code></unit><deleted>false</deleted></args>"));
        success(StartedServer.admin("products", "createProduct", "<args><product cls=\"Product\" eid=\"" + FLOUR + "\"><name><customValue>"
                + "Flour</customValue></name><num>P1</num><type>GOODS</type><mainUnit>" + KG + "</mainUnit></product>"
                + "<overrideFastCode>false</overrideFastCode><overrideCode>false</overrideCode></args>"));
        success(StartedServer.admin("store", "saveOrUpdateStoreInfo", "<args><storeInfo><store cls=\"Store\" eid=\"" + STORE
                + "\"><name><customValue>Main store</customValue></name><code>CS1</code><description></description><type>INVENTORY_ASSETS"
                + "</type><npeParent>" + department + "</npeParent></store><useForInternalTransfers>false</useForInternalTransfers></storeInfo></args>"));
        String user = StartedServer.admin("authorization", "getCurrentAuthInfo", "<args/>").get("user");
        success(StartedServer.admin("document", "saveOrUpdateDocument", "<args><document cls=\"IncomingInvoice\" eid=\"" + INVOICE
                + "\"><documentNumber>IN-1</documentNumber><dateIncoming>2026-12-10T09:00:00.000Z</dateIncoming><status>NEW</status><supplier>"
                + user + "</supplier><defaultStore>" + STORE + "</defaultStore><items><i cls=\"IncomingInvoiceItem\" "
                + "eid=\"11111111-0000-0000-0000-000000000062\"><num>1</num><product>" + FLOUR + "</product><amount>10</amount><amountUnit>" + KG
                + "</amountUnit><store>" + STORE + "</store><price>40</price><priceWithoutNds>40</priceWithoutNds><sum>400</sum><sumWithoutNds>400"
                + "</sumWithoutNds><invoice>" + INVOICE + "</invoice></i></items></document><suppressWarnings null=\"true\"/></args>"));
        success(StartedServer.admin("documentGroupOperation", "processDocuments",
                "<args><documentIds><k>" + INVOICE + "</k><v>INCOMING_INVOICE</v></documentIds></args>"));
        assertTrue(balance(), balance().contains("<amounts><k>" + FLOUR + "</k><v>10.000000000</v></amounts>"));

        String postings = success(StartedServer.admin("accounts", "getTransactionsByDocumentId", "<args><documentId>" + INVOICE
                + "</documentId></args>")).get("returnValue");
        String posting = postings.substring(postings.indexOf("eid=\"") + 5, postings.indexOf("eid=\"") + 41);
        success(StartedServer.admin("accounts", "deleteRegisterRecord", "<args><id>" + posting + "</id></args>"));
        assertTrue(balance(), balance().contains("<amounts></amounts>"));
    }
}
