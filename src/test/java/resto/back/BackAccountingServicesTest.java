package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackDocumentsServicesTest.displayable;
import static resto.back.BackDocumentsServicesTest.ok;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Сервисы счетов, движения денег, неоплаченных документов, плановых платежей и цен через сервлет на запущенном сервере. */
public class BackAccountingServicesTest {

    private static final String FROM = "<dateFrom>2026-01-01T00:00:00.000Z</dateFrom><dateTo>2027-01-01T00:00:00.000Z</dateTo>";

    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        department = BackDocumentsServicesTest.departmentId();
    }

    @Test
    public void accounts() throws Exception {
        Answer created = ok(StartedServer.admin("accounts", "createAccount", "<args><account cls=\"Account\" eid=\"7b5c1b63-0000-4000-8000-000000000001\">"
                + "<name><customValue>Second cash desk</customValue></name><type>CASH</type><code>5.99</code><description>Cash</description>"
                + "<startBalanceDate>2026-12-01T00:00:00.000Z</startBalanceDate><startBalanceSum>150</startBalanceSum></account>"
                + "<deleted>false</deleted><openingDate>2026-12-01T00:00:00.000Z</openingDate><openingBalance>150</openingBalance></args>"));
        assertTrue(created.toString(), created.get("startBalanceTransactionId").matches("[0-9a-f-]{36}"));
        Answer balances = ok(StartedServer.admin("accounts", "getAccountsBalanceForDepartments",
                "<args><dateAt>2026-12-31T00:00:00.000Z</dateAt><department><i>" + department + "</i></department></args>"));
        assertTrue(balances.toString(), balances.body.contains("<k cls=\"Account\">"));
        displayable(StartedServer.admin("accounts", "deleteRegisterRecord", "<args><id>7b5c1b63-0000-4000-8000-0000000000ff</id></args>"),
                "out of accounting period");
    }

    private static String category(String id, String name, String code) {
        return "<args><categoryByValue cls=\"CashFlowCategory\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name>"
                + "<code>" + code + "</code><type>OPERATIONAL</type></categoryByValue></args>";
    }

    @Test
    public void cashFlow() throws Exception {
        ok(StartedServer.admin("CashFlowService", "createCashFlowCategory", category("4b5c1b63-0000-4000-8000-000000000001", "Rent", "R1")));
        Answer updated = ok(StartedServer.admin("CashFlowService", "updateCashFlowCategory",
                category("4b5c1b63-0000-4000-8000-000000000001", "Rent and lease", "R1")));
        assertEquals("Rent and lease", updated.get("customValue"));
        displayable(StartedServer.admin("CashFlowService", "createCashFlowCategory",
                category("4b5c1b63-0000-4000-8000-000000000002", "Rent and lease", "R2")), "");
    }

    @Test
    public void unpaidDocuments() throws Exception {
        ok(StartedServer.admin("UnpaidDocuments", "getAllUnpaidDocuments",
                "<args>" + FROM + "<counterparty null=\"true\"/><departmentsSet null=\"true\"/><useDueDate>false</useDueDate></args>"));
        Answer answer = ok(StartedServer.admin("UnpaidDocuments", "getUnpaidInvoicesByDepartments", "<args>" + FROM
                + "<user null=\"true\"/><departmentsSet><i>" + department + "</i></departmentsSet><useDueDate>false</useDueDate></args>"));
        assertEquals("", answer.get("returnValue"));
    }

    @Test
    public void scheduledPayment() throws Exception {
        String period = "<from>2026-01-01T00:00:00.000Z</from><to>2027-01-01T00:00:00.000Z</to>";
        assertEquals("", ok(StartedServer.admin("scheduledPayment", "getScheduledPaymentsRequests",
                "<args>" + period + "<departments><i>" + department + "</i></departments></args>")).get("returnValue"));
        assertEquals("", ok(StartedServer.admin("scheduledPayment", "getScheduledPayments", "<args>" + period
                + "<type>SCHEDULED_OUTGOING_PAYMENT</type><isPaid null=\"true\"/><departments null=\"true\"/></args>")).get("returnValue"));
    }

    private static String priceCategory(String id, String name, String code) {
        return "<args><category cls=\"ClientPriceCategory\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name>"
                + "<code>" + code + "</code><defaultPricingStrategy cls=\"PercentPricingStrategy\"><percent>-10</percent>"
                + "</defaultPricingStrategy></category></args>";
    }

    @Test
    public void clientPriceCategory() throws Exception {
        Answer created = ok(StartedServer.admin("clientPriceCategory", "createCategory",
                priceCategory("2b5c1b63-0000-4000-8000-000000000001", "Staff", "11")));
        assertEquals("-10", created.get("percent"));
        assertTrue(ok(StartedServer.admin("clientPriceCategory", "generateNextCode", "<args/>")).get("returnValue").matches("\\d+"));
        displayable(StartedServer.admin("clientPriceCategory", "createCategory",
                priceCategory("2b5c1b63-0000-4000-8000-000000000002", "Staff", "12")), "Staff");
    }

    @Test
    public void pricing() throws Exception {
        ok(StartedServer.admin("pricing", "calculatePriceMarkupsForDepartment", "<args><department>" + department + "</department>"
                + "<pricingParams><products/><date>2026-12-01T00:00:00.000Z</date><customMarkupPercent>10</customMarkupPercent></pricingParams></args>"));
        assertEquals("", ok(StartedServer.admin("pricing", "calculatePricesForCategory",
                "<args><basePrices/><strategy cls=\"PercentPricingStrategy\"><percent>10</percent></strategy></args>")).get("returnValue"));
    }
}
