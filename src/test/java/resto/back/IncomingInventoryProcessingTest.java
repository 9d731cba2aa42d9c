package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackProductsServicesTest.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.accounting.ChartOfAccounts;
import resto.front.CafeSetup;

/** Инвентаризация через ServicesServlet на запущенном сервере: проведение и отмена меняют остаток склада. */
public class IncomingInventoryProcessingTest {

    static final String INVOICE = "11111111-0000-0000-0000-000000000061";
    private static final String INVENTORY = "11111111-0000-0000-0000-000000000063";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static void run(String operation, String id, String type) throws Exception {
        String answer = success(StartedServer.admin("documentGroupOperation", operation,
                "<args><documentIds><k>" + id + "</k><v>" + type + "</v></documentIds></args>")).get("returnValue");
        assertTrue(answer, answer.contains("<valid>true</valid>"));
    }

    static void assertBalance(String amount) throws Exception {
        String balance = success(StartedServer.admin("store", "getStoreBalance", "<args><timestamp>2026-12-12T10:00:00.000Z</timestamp><store>"
                + STORE + "</store></args>")).get("returnValue");
        assertTrue(balance, balance.contains("<amounts><k>" + POTATO + "</k><v>" + amount + "</v></amounts>"));
    }

    /** Приходная накладная: 10 кг картофеля по 40 проведена на склад. */
    static void processedInvoice() throws Exception {
        createProducts();
        String user = StartedServer.admin("authorization", "getCurrentAuthInfo", "<args/>").get("user");
        success(StartedServer.admin("document", "saveOrUpdateDocument", "<args><document cls=\"IncomingInvoice\" eid=\"" + INVOICE
                + "\"><documentNumber>IN-1</documentNumber><dateIncoming>2026-12-10T09:00:00.000Z</dateIncoming><status>NEW</status><supplier>"
                + user + "</supplier><defaultStore>" + BackStoreServicesTest.store() + "</defaultStore><items><i cls=\"IncomingInvoiceItem\" "
                + "eid=\"11111111-0000-0000-0000-000000000062\"><num>1</num><product>" + POTATO + "</product><amount>10</amount><amountUnit>" + KG
                + "</amountUnit><store>" + STORE + "</store><price>40</price><priceWithoutNds>40</priceWithoutNds><sum>400</sum><sumWithoutNds>400"
                + "</sumWithoutNds><invoice>" + INVOICE + "</invoice></i></items></document><suppressWarnings null=\"true\"/></args>"));
        run("processDocuments", INVOICE, "INCOMING_INVOICE");
        assertBalance("10.000000000");
    }

    @Test
    public void inventory() throws Exception {
        processedInvoice();
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        String inventory = " cls=\"IncomingInventory\" eid=\"" + INVENTORY
                + "\"><documentNumber>INV-1</documentNumber><dateIncoming>2026-12-11T09:00:00.000Z</dateIncoming><status>%s</status><store>" + STORE
                + "</store><accountSurplus>" + accounts.getInventorySurplus().getId() + "</accountSurplus><accountShortage>"
                + accounts.getInventoryShortage().getId() + "</accountShortage><currentStep>2</currentStep><items><i cls=\"IncomingInventoryItem\" "
                + "eid=\"11111111-0000-0000-0000-000000000064\"><num>1</num><product>" + POTATO + "</product><amount>%s</amount><unit>" + KG
                + "</unit><count>%<s</count><status>SAVE</status><comment></comment><inventory>" + INVENTORY + "</inventory></i></items>"
                + "<itemsFirstStep/>";
        success(StartedServer.admin("document", "saveOrUpdateDocument", "<args><document" + String.format(inventory, "NEW", 6)
                + "</document><suppressWarnings null=\"true\"/></args>"));
        run("processDocuments", INVENTORY, "INCOMING_INVENTORY");
        assertBalance("6.000000000");
        // проведённая инвентаризация изменена: её проводки пересчитаны
        String changed = success(StartedServer.admin("documentGroupOperation", "updateDocuments", "<args><documents><i"
                + String.format(inventory, "PROCESSED", 7) + "</i></documents></args>")).get("returnValue");
        assertTrue(changed, changed.contains("<valid>true</valid>"));
        assertBalance("7.000000000");
        run("undoProcessDocuments", INVENTORY, "INCOMING_INVENTORY");
        assertBalance("10.000000000");
    }
}
