package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackProductsServicesTest.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.back.template.reports.TemplateReportItem;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/**
 * Службы склада через ServicesServlet на запущенном сервере: склады и остатки, накладные, хранилище данных,
 * шаблоны отчётов.
 */
public class BackStoreServicesTest {
    /** Параметры расчёта цен: обязательные поля (продукты и дату продажа накладной задаёт сама). */
    private static final String PRICING = "<pricingParameters><products/><date>2026-12-12T00:00:00.000Z</date>"
            + "<roundRule><roundMode>MATH</roundMode><precision>0.01</precision></roundRule></pricingParameters>";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    static String department() {
        return RestoServiceLocator.get(EntityManager.class).getAll(Department.class).iterator().next().getId().toString();
    }

    static Answer saveStore(String id, String name, String code) throws Exception {
        return StartedServer.admin("store", "saveOrUpdateStoreInfo", "<args><storeInfo><store cls=\"Store\" eid=\"" + id + "\"><name><customValue>"
                + name + "</customValue></name><code>" + code + "</code><description></description><type>INVENTORY_ASSETS</type><npeParent>"
                + department() + "</npeParent></store><useForInternalTransfers>false</useForInternalTransfers></storeInfo></args>");
    }

    /** Склад "Main store" (создаётся при первом обращении). */
    static String store() throws Exception {
        success(saveStore(STORE, "Main store", "S1"));
        return STORE;
    }

    @Test
    public void stores() throws Exception {
        createProducts();
        Answer saved = success(saveStore(STORE, "Main store", "S1"));
        assertTrue(saved.body, saved.get("returnValue").contains("<customValue>Main store</customValue>"));
        Answer balance = success(StartedServer.admin("store", "getStoreBalance", "<args><timestamp>2026-12-12T10:00:00.000Z</timestamp><store>"
                + STORE + "</store></args>"));
        assertTrue(balance.body, balance.get("returnValue").startsWith("<store>" + STORE + "</store>"));
        Answer onStore = success(StartedServer.admin("store", "getProductsOnStore", "<args>" + DATE + "<store>" + STORE + "</store></args>"));
        assertEquals("", onStore.get("returnValue"));
        error(saveStore("11111111-0000-0000-0000-000000000006", "Bar store", "S1"), "DISPLAYABLE_ERROR", "S1");
    }

    /** Новая (не проведённая) расходная накладная: 2 кг картофеля по 50 и 1 кг масла по 90 (окончания id накладной и строк). */
    public static void saveOutgoingInvoice(String invoice, String number, String item1, String item2) throws Exception {
        createProducts();
        String user = StartedServer.admin("authorization", "getCurrentAuthInfo", "<args/>").get("user");
        success(StartedServer.admin("document", "saveOrUpdateDocument", "<args><document cls=\"OutgoingInvoice\" eid=\"11111111-0000-0000-0000-0000000000" + invoice
                + "\"><documentNumber>" + number + "</documentNumber><dateIncoming>2026-12-12T09:00:00.000Z</dateIncoming><status>NEW</status><supplier>" + user
                + "</supplier><defaultStore>" + store() + "</defaultStore><items>" + outgoingItem(invoice, item1, 1, POTATO, "2", "50")
                + outgoingItem(invoice, item2, 2, OIL, "1", "90") + "</items></document><suppressWarnings null=\"true\"/></args>"));
    }

    @Test
    public void invoices() throws Exception {
        saveOutgoingInvoice("91", "OUT-1", "93", "94");
        Answer costs = success(StartedServer.admin("incomingReturnedInvoice", "getCostPricesByDocument",
                "<args><outgoingInvoiceId>11111111-0000-0000-0000-000000000091</outgoingInvoiceId></args>"));
        assertEquals("<k cls=\"Product\">" + POTATO + "</k><v cls=\"resto.back.store.recompute.ProductValue\"><amount>2.000000000</amount><sum>0</sum>"
                + "<sumNds>0</sumNds></v><k cls=\"Product\">" + OIL + "</k><v cls=\"resto.back.store.recompute.ProductValue\"><amount>1.000000000</amount>"
                + "<sum>0</sum><sumNds>0</sumNds></v>", costs.get("returnValue"));
        error(StartedServer.admin("incomingReturnedInvoice", "updateCostPrices",
                "<args><incomingReturnedInvoicesIds><i>11111111-0000-0000-0000-000000000092</i></incomingReturnedInvoicesIds></args>"),
                "SYSTEM_ERROR", "Entity not found");
        error(StartedServer.admin("outgoingInvoice", "sellByCostPrices",
                "<args><outgoingInvoiceIds><i>11111111-0000-0000-0000-000000000095</i></outgoingInvoiceIds>" + PRICING + "</args>"),
                "SYSTEM_ERROR", "Entity not found: OutgoingInvoice");
    }

    @Test
    public void sellByCostPrices() throws Exception {
        saveOutgoingInvoice("96", "OUT-2", "97", "98");
        Answer sold = success(StartedServer.admin("outgoingInvoice", "sellByCostPrices",
                "<args><outgoingInvoiceIds><i>11111111-0000-0000-0000-000000000096</i></outgoingInvoiceIds>" + PRICING + "</args>"));
        assertEquals(sold.body, "true", sold.get("valid"));
        // остатков нет - себестоимость 0: цены строк 50 и 90 пересчитаны в 0
        String doc = success(StartedServer.admin("document", "getDocument",
                "<args><docType>OUTGOING_INVOICE</docType><id>11111111-0000-0000-0000-000000000096</id></args>")).body;
        assertTrue(doc, doc.contains("<recalculateSumByCost>true</recalculateSumByCost>") && doc.contains("<price>0.00</price>"));
        assertFalse(doc, doc.contains("<price>50") || doc.contains("<price>90"));
    }

    private static String outgoingItem(String invoice, String id, int num, String product, String amount, String price) {
        String sum = new java.math.BigDecimal(amount).multiply(new java.math.BigDecimal(price)).toString();
        return "<i cls=\"OutgoingInvoiceItem\" eid=\"11111111-0000-0000-0000-0000000000" + id + "\"><num>" + num + "</num><product>" + product
                + "</product><amountFactor>1</amountFactor><amount>" + amount + "</amount><store>" + STORE + "</store><price>" + price + "</price><priceWithoutNds>" + price
                + "</priceWithoutNds><sum>" + sum + "</sum><sumWithoutNds>" + sum + "</sumWithoutNds><invoice>11111111-0000-0000-0000-0000000000" + invoice + "</invoice></i>";
    }

    @Test
    public void storage() throws Exception {
        String id = success(StartedServer.admin("storage", "save", "<args><uri>test/one</uri><data>aGVsbG8=</data></args>")).get("returnValue");
        Answer loaded = success(StartedServer.admin("storage", "load", "<args><uri>test/one</uri></args>"));
        assertTrue(loaded.body, loaded.get("returnValue").startsWith("<id>" + id + "</id><uri>test/one</uri><data>aGVsbG8=</data>"));
        Answer info = success(StartedServer.admin("storage", "loadInfo", "<args><uri>test/one</uri></args>"));
        assertTrue(info.body, info.get("returnValue").contains("<data null=\"true\">"));
        success(StartedServer.admin("storage", "delete", "<args><uri>test/one</uri></args>"));
        assertTrue(success(StartedServer.admin("storage", "load", "<args><uri>test/one</uri></args>")).body.contains("<returnValue null=\"true\">"));
        error(StartedServer.admin("storage", "save", "<args><uri>test/two</uri><data>not base64!</data></args>"), "SYSTEM_ERROR", "");
    }

    @Test
    public void templateReports() throws Exception {
        String item = "<templateReportItem cls=\"TemplateReportItem\" eid=\"11111111-0000-0000-0000-000000000030\"><name><customValue>My report"
                + "</customValue></name><data>&lt;layout/&gt;</data><version>1</version><modelTypes><i>OLAP</i></modelTypes></templateReportItem>";
        success(StartedServer.admin("templateReports", "createTemplateReportItem", "<args>" + item + "</args>"));
        success(StartedServer.admin("templateReports", "updateTemplateReportItem", "<args>" + item.replace("<version>1", "<version>2") + "</args>"));
        success(StartedServer.admin("templateReports", "setDeletedTemplateReportItem",
                "<args><templateReportItem>11111111-0000-0000-0000-000000000030</templateReportItem><deleted>true</deleted></args>"));
        TemplateReportItem saved = RestoServiceLocator.get(EntityManager.class).get(TemplateReportItem.class, new Guid("11111111-0000-0000-0000-000000000030"));
        assertEquals(2, saved.getVersion());
        assertTrue(saved.isDeleted());
    }
}
