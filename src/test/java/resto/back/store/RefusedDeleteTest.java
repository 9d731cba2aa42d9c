package resto.back.store;

import static org.junit.Assert.*;
import static resto.StartedServer.admin;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.accounting.AccountingTransaction;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/** Удаление складской проводки, отвергнутое слушателем (вне сессии склада), не меняет остаток склада в памяти. */
public class RefusedDeleteTest {

    private static final String KG = "11111111-0000-0000-0000-000000000001";
    private static final String FLOUR = "11111111-0000-0000-0000-000000000003";
    private static final String STORE = "11111111-0000-0000-0000-000000000005";
    private static final String INVOICE = "11111111-0000-0000-0000-000000000061";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static void assertBalance(String amount) throws Exception {
        String balance = success(admin("store", "getStoreBalance", "<args><timestamp>2026-12-12T10:00:00.000Z</timestamp><store>"
                + STORE + "</store></args>")).get("returnValue");
        assertTrue(balance, balance.contains("<amounts><k>" + FLOUR + "</k><v>" + amount + "</v></amounts>"));
    }

    @Test
    public void refusedDeleteKeepsBalance() throws Exception {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        success(admin("products", "createOrUpdateMeasureUnit", "<args><unit cls=\"MeasureUnit\" eid=\"" + KG + "\"><name><customValue>kg"
                + "</customValue></name><fullName><customValue>kilogram</customValue></fullName><mainUnit>true</mainUnit><code>KG</code></unit>"
                + "<deleted>false</deleted></args>"));
        success(admin("products", "createProduct", "<args><product cls=\"Product\" eid=\"" + FLOUR + "\"><name><customValue>Flour</customValue>"
                + "</name><num>P1</num><type>GOODS</type><mainUnit>" + KG + "</mainUnit></product><overrideFastCode>false</overrideFastCode>"
                + "<overrideCode>false</overrideCode></args>"));
        success(admin("store", "saveOrUpdateStoreInfo", "<args><storeInfo><store cls=\"Store\" eid=\"" + STORE + "\"><name><customValue>CS1"
                + "</customValue></name><code>CS1</code><description></description><type>INVENTORY_ASSETS</type><npeParent>"
                + em.getAll(Department.class).iterator().next().getId() + "</npeParent></store><useForInternalTransfers>false"
                + "</useForInternalTransfers></storeInfo></args>"));
        String user = admin("authorization", "getCurrentAuthInfo", "<args/>").get("user");
        success(admin("document", "saveOrUpdateDocument", "<args><document cls=\"IncomingInvoice\" eid=\"" + INVOICE + "\"><documentNumber>"
                + "IN-1</documentNumber><dateIncoming>2026-12-10T09:00:00.000Z</dateIncoming><status>NEW</status><supplier>" + user
                + "</supplier><defaultStore>" + STORE + "</defaultStore><items><i cls=\"IncomingInvoiceItem\" eid=\"11111111-0000-0000-0000-000000000062"
                + "\"><num>1</num><product>" + FLOUR + "</product><amount>10</amount><amountUnit>" + KG + "</amountUnit><store>" + STORE
                + "</store><price>40</price><priceWithoutNds>40</priceWithoutNds><sum>400</sum><sumWithoutNds>400</sumWithoutNds><invoice>"
                + INVOICE + "</invoice></i></items></document><suppressWarnings null=\"true\"/></args>"));
        success(admin("documentGroupOperation", "processDocuments", "<args><documentIds><k>" + INVOICE + "</k><v>INCOMING_INVOICE</v>"
                + "</documentIds></args>"));
        assertBalance("10.000000000");

        AccountingTransaction posting = em.getAll(AccountingTransaction.class).stream()
                .filter(t -> INVOICE.equals(String.valueOf(t.getDocumentId())) && t.getAccountTo().isStore()).findFirst().get();
        try {
            posting.delete();
            fail("store posting deleted outside a store session");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("closed storeSession"));
        }
        assertBalance("10.000000000");
    }
}
