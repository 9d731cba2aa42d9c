/*
 * Exercises accounting services through the servlet on the one server started for the class:
 * accounts and balances, cash-flow categories, unpaid documents, scheduled payments, client price
 * categories and pricing. Each call goes through StartedServer.admin with hand-built XML
 * arguments; success asserts a SUCCESS result status, and expected refusals are checked with
 * displayable against text. The database and the department id are shared by all tests, and
 * records are created with fixed ids.
 */
package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackDocumentsServicesTest.displayable;
import static resto.StartedServer.success;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Сервисы счетов, движения денег, неоплаченных документов, плановых платежей и цен через сервлет на запущенном сервере. */
public class BackAccountingServicesTest {

    /**
     * A one-year date range in XML, prepended to the arguments of the unpaid-document queries.
     */
    private static final String FROM = "<dateFrom>2026-01-01T00:00:00.000Z</dateFrom><dateTo>2027-01-01T00:00:00.000Z</dateTo>";

    /**
     * Set once in start and used wherever arguments name a department.
     */
    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        // Must run after the server starts, since the id is obtained from the running server
        // through BackDocumentsServicesTest.
        department = BackDocumentsServicesTest.departmentId();
    }

    @Test
    public void accounts() throws Exception {
        // Creating an account with an opening date and balance makes the server post a
        // start-balance transaction, whose id is returned.
        Answer created = success(StartedServer.admin("accounts", "createAccount", "<args><account cls=\"Account\" eid=\"7b5c1b63-0000-4000-8000-000000000001\">"
                + "<name><customValue>Second cash desk</customValue></name><type>CASH</type><code>5.99</code><description>Cash</description>"
                + "<startBalanceDate>2026-12-01T00:00:00.000Z</startBalanceDate><startBalanceSum>150</startBalanceSum></account>"
                + "<deleted>false</deleted><openingDate>2026-12-01T00:00:00.000Z</openingDate><openingBalance>150</openingBalance></args>"));
        // The id must be 36 lowercase hex digits and hyphens, the shape of a UUID string, which
        // shows the start-balance transaction was posted.
        assertTrue(created.toString(), created.get("startBalanceTransactionId").matches("[0-9a-f-]{36}"));
        Answer balances = success(StartedServer.admin("accounts", "getAccountsBalanceForDepartments",
                "<args><dateAt>2026-12-31T00:00:00.000Z</dateAt><department><i>" + department + "</i></department></args>"));
        // The balance map must contain at least one Account key for the department.
        assertTrue(balances.toString(), balances.body.contains("<k cls=\"Account\">"));
        // Deleting a register record by an id that was never created here is checked with
        // displayable against text about the accounting period.
        displayable(StartedServer.admin("accounts", "deleteRegisterRecord", "<args><id>7b5c1b63-0000-4000-8000-0000000000ff</id></args>"),
                "out of accounting period");
    }

    @Test
    public void accountStartBalanceUpdate() throws Exception {
        String id = "7b5c1b63-0000-4000-8000-000000000011";
        // The account element is left unclosed on purpose: create closes it directly, while update
        // first appends the startBalanceTransactionId child.
        String account = "<account cls=\"Account\" eid=\"" + id + "\"><name><customValue>Bank loan</customValue></name>"
                + "<type>LONG_TERM_LIABILITY</type><code>6.99</code><description>Loan</description>"
                + "<startBalanceDate>2026-12-01T00:00:00.000Z</startBalanceDate><startBalanceSum>150</startBalanceSum>";
        // The opening balance of 150 given here is what the balance check below must read back.
        Answer created = success(StartedServer.admin("accounts", "createAccount", "<args>" + account + "</account><deleted>false</deleted>"
                + "<openingDate>2026-12-01T00:00:00.000Z</openingDate><openingBalance>150</openingBalance></args>"));
        // A fresh account with an opening balance of 150 shows a balance of 150.
        assertEquals("150", balance(id));
        // тот же стартовый остаток, сохранённый редактированием счёта, не меняет остаток
        success(StartedServer.admin("accounts", "updateAccount", "<args>" + account + "<startBalanceTransactionId>"
                + created.get("startBalanceTransactionId") + "</startBalanceTransactionId></account><startBalanceSum>150</startBalanceSum>"
                + "<startBalanceDate>2026-12-01T00:00:00.000Z</startBalanceDate><startBalanceChanged>true</startBalanceChanged></args>"));
        // Any duplicate posting of the start balance would change this value.
        assertEquals("150", balance(id));
    }

    /** Остаток счёта id по всем подразделениям на конец года. */
    private static String balance(String id) throws Exception {
        // A null department asks for balances across all departments, so the result does not
        // depend on the shared department id.
        Answer balances = success(StartedServer.admin("accounts", "getAccountsBalanceForDepartments",
                "<args><dateAt>2026-12-31T00:00:00.000Z</dateAt><department null=\"true\"/></args>"));
        // Captures the text of the v element right after a key ending with the account id, so
        // "...ID</k><v cls=\"x\">150</v>" yields 150.
        Matcher matcher = Pattern.compile(id + "</k><v[^>]*>([^<]*)<").matcher(balances.body);
        // Fails with the whole answer if the account is missing from the balances.
        assertTrue(balances.toString(), matcher.find());
        return matcher.group(1);
    }

    /**
     * Builds create and update arguments for an operational cash-flow category with the given id,
     * name and code.
     */
    private static String category(String id, String name, String code) {
        return "<args><categoryByValue cls=\"CashFlowCategory\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name>"
                + "<code>" + code + "</code><type>OPERATIONAL</type></categoryByValue></args>";
    }

    @Test
    public void cashFlow() throws Exception {
        // The same id is used for the create and the update, so the update renames the existing
        // category.
        success(StartedServer.admin("CashFlowService", "createCashFlowCategory", category("4b5c1b63-0000-4000-8000-000000000001", "Rent", "R1")));
        Answer updated = success(StartedServer.admin("CashFlowService", "updateCashFlowCategory",
                category("4b5c1b63-0000-4000-8000-000000000001", "Rent and lease", "R1")));
        // The answer must carry the new name.
        assertEquals("Rent and lease", updated.get("customValue"));
        // A second category with a new id and code but the same name as the renamed one is checked
        // with displayable.
        displayable(StartedServer.admin("CashFlowService", "createCashFlowCategory",
                category("4b5c1b63-0000-4000-8000-000000000002", "Rent and lease", "R2")), "");
    }

    @Test
    public void unpaidDocuments() throws Exception {
        // Only a SUCCESS result is required for the query across all counterparties and
        // departments.
        success(StartedServer.admin("UnpaidDocuments", "getAllUnpaidDocuments",
                "<args>" + FROM + "<counterparty null=\"true\"/><departmentsSet null=\"true\"/><useDueDate>false</useDueDate></args>"));
        Answer answer = success(StartedServer.admin("UnpaidDocuments", "getUnpaidInvoicesByDepartments", "<args>" + FROM
                + "<user null=\"true\"/><departmentsSet><i>" + department + "</i></departmentsSet><useDueDate>false</useDueDate></args>"));
        // No invoices are created in this class, so the per-department list must be empty.
        assertEquals("", answer.get("returnValue"));
    }

    /**
     * Creates an account whose name, code and description all equal its type; null opening date
     * and balance mean no start-balance posting.
     */
    private static void account(String id, String type) throws Exception {
        success(StartedServer.admin("accounts", "createAccount", "<args><account cls=\"Account\" eid=\"" + id + "\"><name><customValue>" + type
                + "</customValue></name><type>" + type + "</type><code>" + type + "</code><description>" + type + "</description></account>"
                + "<deleted>false</deleted><openingDate null=\"true\"/><openingBalance null=\"true\"/></args>"));
    }

    @Test
    public void scheduledPayment() throws Exception {
        account("7b5c1b63-0000-4000-8000-000000000011", "CASH");
        account("7b5c1b63-0000-4000-8000-000000000012", "EXPENSES");
        // Fixed id of the payment request, used both to find it in the list and to generate its
        // payments.
        String request = "cb5c1b63-0000-4000-8000-000000000001";
        // The document number is sent empty, so the assertion below checks that the server assigns
        // one on save.
        Answer saved = success(StartedServer.admin("scheduledPayment", "saveScheduledPaymentRequest", "<args><paymentRequest cls=\"ScheduledPaymentRequest\" eid=\""
                + request + "\"><dateIncoming>2026-12-01T00:00:00.000Z</dateIncoming><documentNumber></documentNumber><status>NEW</status>"
                + "<name>Rent</name><start>2026-12-01T00:00:00.000Z</start><end>2027-02-28T00:00:00.000Z</end>"
                + "<period><type>DAY_OF_MONTH</type><value>5</value></period><sum>1000</sum>"
                + "<writeoffAccount>7b5c1b63-0000-4000-8000-000000000011</writeoffAccount><expenseAccount>7b5c1b63-0000-4000-8000-000000000012</expenseAccount>"
                + "<departments><i>" + department + "</i></departments></paymentRequest></args>"));
        assertFalse(saved.toString(), saved.get("documentNumber").isEmpty());
        String period = "<from>2026-01-01T00:00:00.000Z</from><to>2027-12-01T00:00:00.000Z</to>";
        // The request listing for a period covering the request must include its id.
        assertTrue(success(StartedServer.admin("scheduledPayment", "getScheduledPaymentsRequests", "<args>" + period
                + "<departments null=\"true\"/></args>")).get("returnValue").contains(request));
        // Names the one request and the department, shared by the count call and the generate
        // call.
        String requests = "<paymentRequests><i>" + request + "</i></paymentRequests><departments><i>" + department + "</i></departments>";
        // по 5-м числам с декабря по февраль
        assertEquals("3", success(StartedServer.admin("scheduledPayment", "getGenerateScheduledPaymentsCount", "<args>" + requests + "</args>")).get("returnValue"));
        success(StartedServer.admin("scheduledPayment", "generateScheduledPayments", "<args>" + requests + "</args>"));
        // Lists outgoing scheduled payments for the period, both paid and unpaid, across all
        // departments.
        Answer payments = success(StartedServer.admin("scheduledPayment", "getScheduledPayments", "<args>" + period
                + "<type>SCHEDULED_OUTGOING_PAYMENT</type><isPaid null=\"true\"/><departments null=\"true\"/></args>"));
        // Matches a due date on the fifth of each of the three months in the request's range.
        Matcher dueDates = Pattern.compile("<dueDate>(2026-12-05|2027-01-05|2027-02-05)T").matcher(payments.body);
        // Exactly three matches are required: three finds must succeed and a fourth must fail,
        // whatever their order.
        assertTrue(payments.toString(), dueDates.find() && dueDates.find() && dueDates.find() && !dueDates.find());
        // первый платёж по значению, как его шлёт клиент
        String list = payments.get("returnValue");
        // Searching from index 1 skips the opening tag of the first element at index 0 and finds
        // where the second begins.
        int next = list.indexOf("<i cls=\"ScheduledPayment\"", 1);
        // The first payment element, kept as the list returned it, with its outer i tag.
        String payment = list.substring(0, next);
        // The payment is passed by value, wrapped in a payments element.
        Answer transactions = success(StartedServer.admin("scheduledPayment", "createScheduledPaymentsTransactions",
                "<args><payments>" + payment + "</payments></args>"));
        // An empty errors element and a ScheduledPaymentTransaction result show the posting
        // succeeded; the save attempt below rewraps the same element from i to payment.
        assertTrue(transactions.toString(), transactions.body.contains("<errors></errors>")
                && transactions.body.contains("<result cls=\"ScheduledPaymentTransaction\""));
        // платёж с проводкой не меняется
        displayable(StartedServer.admin("scheduledPayment", "saveScheduledPayment", "<args>" + payment.replaceFirst("^<i ", "<payment ")
                .replaceFirst("</i>$", "</payment>") + "</args>"),
                "Scheduled payment modification not allowed: Rent");
    }

    /**
     * Builds arguments for a client price category whose default strategy is a percent of -10.
     */
    private static String priceCategory(String id, String name, String code) {
        return "<args><category cls=\"ClientPriceCategory\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name>"
                + "<code>" + code + "</code><defaultPricingStrategy cls=\"PercentPricingStrategy\"><percent>-10</percent>"
                + "</defaultPricingStrategy></category></args>";
    }

    @Test
    public void clientPriceCategory() throws Exception {
        Answer created = success(StartedServer.admin("clientPriceCategory", "createCategory",
                priceCategory("2b5c1b63-0000-4000-8000-000000000001", "Staff", "11")));
        // The percent from the strategy must come back unchanged in the answer.
        assertEquals("-10", created.get("percent"));
        // The next code must be all digits.
        assertTrue(success(StartedServer.admin("clientPriceCategory", "generateNextCode", "<args/>")).get("returnValue").matches("\\d+"));
        // A second category with a new id and code but the same name, Staff, is checked with
        // displayable against that name.
        displayable(StartedServer.admin("clientPriceCategory", "createCategory",
                priceCategory("2b5c1b63-0000-4000-8000-000000000002", "Staff", "12")), "Staff");
    }

    @Test
    public void pricing() throws Exception {
        // An empty product list is sent, so only a SUCCESS result is required.
        success(StartedServer.admin("pricing", "calculatePriceMarkupsForDepartment", "<args><department>" + department + "</department>"
                + "<pricingParams><products/><date>2026-12-01T00:00:00.000Z</date><roundRule><roundMode>MATH</roundMode><precision>0.01</precision></roundRule><customMarkupPercent>10</customMarkupPercent></pricingParams></args>"));
        // With no base prices the computed list must be empty.
        assertEquals("", success(StartedServer.admin("pricing", "calculatePricesForCategory",
                "<args><basePrices/><strategy cls=\"PercentPricingStrategy\"><percent>10</percent></strategy></args>")).get("returnValue"));
    }
}
