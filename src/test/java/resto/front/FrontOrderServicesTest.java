package resto.front;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import luckyticket.LuckyTicketStandInServer;
import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.front.print.cheque.ChequePrintSettings;
import resto.front.print.cheque.ChequeType;

/**
 * Службы заказа через сервлет на запущенном сервере: типы скидок, скидка Lucky Ticket (её сервер - заменитель из
 * stubs/), прошлые заказы (после выгрузки заказа с фронта), источники рекламы, шаблоны чеков.
 */
public class FrontOrderServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        // One server is started for all tests, and nothing here stops it.
        StartedServer.start();
    }

    private static void assertSuccess(Answer answer) {
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
    }

    /**
     * Builds the add or update arguments with the percent fixed at 10. extra is placed inside the
     * discountType element, so callers can add fields such as serviceTypes.
     */
    private static String discountType(String id, String name, String extra) {
        return "<args><discountType cls=\"DiscountCardType\" eid=\"" + id + "\"><name><customValue>" + name
                + "</customValue></name><percent>10</percent>" + extra + "</discountType></args>";
    }

    @Test
    public void discountType() throws Exception {
        String id = "22222222-0000-0000-0000-000000000001";
        Answer added = StartedServer.admin("discountType", "addDiscountType", discountType(id, "Ten", ""));
        assertSuccess(added);
        // The answer repeats the id that was sent, and message carries the type's name.
        assertEquals(id, added.get("discountTypeId"));
        assertEquals("Ten", added.get("message"));

        Answer updated = StartedServer.admin("discountType", "updateDiscountType", discountType(id, "Twelve", ""));
        assertEquals("Twelve", updated.get("message"));
        // The first removal returns true; the second returns false because the type is already
        // removed, and restoring it returns true again.
        assertEquals("true", StartedServer.admin("discountType", "removeDiscountType", "<args><discountTypeId>" + id + "</discountTypeId></args>").get("returnValue"));
        assertEquals("false", StartedServer.admin("discountType", "removeDiscountType", "<args><discountTypeId>" + id + "</discountTypeId></args>").get("returnValue"));
        assertEquals("true", StartedServer.admin("discountType", "restoreDiscountType", "<args><discountTypeId>" + id + "</discountTypeId></args>").get("returnValue"));

        // An empty serviceTypes list is rejected as a displayable error whose text names the type.
        Answer noServiceTypes = StartedServer.admin("discountType", "addDiscountType",
                discountType("22222222-0000-0000-0000-000000000002", "None", "<serviceTypes></serviceTypes>"));
        assertEquals(noServiceTypes.toString(), "DISPLAYABLE_ERROR", noServiceTypes.get("resultStatus"));
        assertTrue(noServiceTypes.get("errorString").contains("None"));
    }

    @Test
    public void luckyTicket() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new LuckyTicketStandInServer(Files.readAllLines(Paths.get("stubs/luckyticket-cards.txt"), StandardCharsets.UTF_8)).start(port);
        // The same track data is used for both the track and the secret, which identifies card
        // 0003.
        String card = "<args><trackData cls=\"MagnetTrackData\"><track2>;0003?</track2><secret>;0003?</secret></trackData></args>";

        // No Lucky Ticket device is registered yet, so the card lookup fails with a system error.
        Answer noDevice = StartedServer.admin("lucky_ticket", "getLuckyTicketCardInfo", card);
        assertEquals(noDevice.toString(), "SYSTEM_ERROR", noDevice.get("resultStatus"));
        assertEquals("Отсутствует устройство LuckyTicket", noDevice.get("errorString"));

        assertSuccess(StartedServer.admin("discountType", "addDiscountType", "<args><discountType cls=\"LuckyTicketDiscountType\" "
                + "eid=\"22222222-0000-0000-0000-000000000021\"><name><customValue>Lucky</customValue></name></discountType></args>"));
        assertSuccess(StartedServer.admin("agent", "addDevice", "<args><device cls=\"DiscountDevice\" eid=\"66666666-0000-0000-0000-000000000001\">"
                + "<agentId>66666666-0000-0000-0000-000000000002</agentId><driver cls=\"LuckyTicketDriver\"><serverName>127.0.0.1:" + port
                + "</serverName><machinId>1</machinId><employeeId>1</employeeId></driver></device></args>"));

        Answer info = StartedServer.admin("lucky_ticket", "getLuckyTicketCardInfo", card);
        assertSuccess(info);
        assertEquals("0003", info.get("cardNumber"));
        assertEquals("10", info.get("discountPercent"));
        assertEquals("120", info.get("bonusSum"));
        assertEquals("500", info.get("discountSum"));
        assertEquals("Иванов Пётр", info.get("clientInfo"));

        Answer paid = StartedServer.admin("lucky_ticket", "processPayment", payment(";0003?", "103.6"));
        assertSuccess(paid);
        // A paid request has an empty errorCause and a non-empty serialized transaction; the body
        // is shown if either check fails.
        assertTrue(paid.body, paid.get("errorCause").isEmpty() && !paid.get("serializedTransaction").isEmpty());
        // After paying 103.6 the card is read again, and its discount sum must have dropped from
        // 500 to a value starting with 396.3.
        assertTrue(StartedServer.admin("lucky_ticket", "getLuckyTicketCardInfo", card).get("discountSum").startsWith("396.3"));
        // у карты 0005 нет депозита
        String refused = StartedServer.admin("lucky_ticket", "processPayment", payment(";0005?", "10")).get("errorCause");
        // The refusal comes back as a non-empty errorCause rather than as an error status.
        assertFalse(refused.isEmpty());
    }

    /**
     * Builds a CREDIT payment of the given amount for order number 12; the secret selects the
     * card.
     */
    private static String payment(String secret, String amount) {
        return "<args><orderInfo cls=\"LuckyTicketOrderData\"><number>12</number></orderInfo><paymentInfo cls=\"LuckyTicketPaymentItemStub\">"
                + "<trackData><secret>" + secret + "</secret></trackData><method>CREDIT</method><amount>" + amount + "</amount></paymentInfo>"
                + "<chequeInfo cls=\"LuckyTicketChequeStub\"/></args>";
    }

    @Test
    public void pastOrders() throws Exception {
        // Both uploaded events carry this same session, which ties the order to session number 1.
        String session = "<session><id>77777777-0000-0000-0000-000000000003</id><number>1</number></session>";
        // From 11:30 to 13:00, which holds the order's close time of 12:00.
        String interval = "<minCloseTime>2026-12-12T11:30:00.000Z</minCloseTime><maxCloseTime>2026-12-12T13:00:00.000Z</maxCloseTime>";
        // Before the upload, the interval holds no orders.
        assertEquals("", StartedServer.admin("pastOrders", "getPastOrdersByCloseTimeInterval", "<args>" + interval + "</args>").get("returnValue"));
        // смена, открытая на кассе, затем закрытый в ней заказ - так их выгружает фронт
        assertSuccess(StartedServer.admin("frontUpdate", "performBatchUpdate", "<args><update><i cls=\"CloseSessionEvent\" "
                + "eid=\"77777777-0000-0000-0000-000000000004\"><date>2026-12-12T11:00:00.000Z</date>" + session
                + "<sessionNumber>1</sessionNumber><openDate>2026-12-12T11:00:00.000Z</openDate></i></update></args>"));
        // Uploads a closed order of 250 paid in cash, with number 57 and a close time of 12:00.
        assertSuccess(StartedServer.admin("frontUpdate", "performBatchUpdate", "<args><update><i cls=\"OrderPaymentEvent\" "
                + "eid=\"77777777-0000-0000-0000-000000000001\"><date>2026-12-12T12:00:00.000Z</date><versionCompatibility>V_8_7"
                + "</versionCompatibility><orderId>77777777-0000-0000-0000-000000000002</orderId><orderNum>57</orderNum><orderSum>250"
                + "</orderSum><orderSumAfterDiscount>250</orderSumAfterDiscount><sumCash>250</sumCash><closeTime>2026-12-12T12:00:00.000Z"
                + "</closeTime>" + session + "</i></update></args>"));

        Answer byTime = StartedServer.admin("pastOrders", "getPastOrdersByCloseTimeInterval", "<args>" + interval + "</args>");
        assertSuccess(byTime);
        assertEquals("77777777-0000-0000-0000-000000000002", byTime.get("orderId"));
        assertEquals("2026-12-12T12:00:00.000Z", byTime.get("closeTime"));
        // The session number comes from the session sent with both events.
        assertEquals("1", byTime.get("cafeSessionNumber"));
        // A partial search for 7 finds order 57, because 7 is part of 57.
        Answer byNumber = StartedServer.admin("pastOrders", "getPastOrdersByNumber", "<args><searchNumber>7</searchNumber>"
                + interval + "<isNumberPartial>true</isNumberPartial></args>");
        assertEquals("57", byNumber.get("number"));
        // With an exact search, 7 does not match 57, so nothing is returned.
        assertEquals("", StartedServer.admin("pastOrders", "getPastOrdersByNumber", "<args><searchNumber>7</searchNumber>"
                + interval + "<isNumberPartial>false</isNumberPartial></args>").get("returnValue"));
        // A range of 200 to 300 holds the order sum of 250.
        assertEquals("57", StartedServer.admin("pastOrders", "getPastOrdersByPaymentSum", "<args><minSum>200</minSum><maxSum>300</maxSum>"
                + interval + "</args>").get("number"));
        // A range of 300 to 400 does not hold 250, so the result is empty.
        assertEquals("", StartedServer.admin("pastOrders", "getPastOrdersByPaymentSum", "<args><minSum>300</minSum><maxSum>400</maxSum>"
                + interval + "</args>").get("returnValue"));
    }

    @Test
    public void marketingSource() throws Exception {
        String id = "11111111-0000-0000-0000-000000000001";
        assertSuccess(StartedServer.admin("marketingSource", "saveMarketingSource", "<args><marketingSource cls=\"MarketingSource\" eid=\"" + id
                + "\"><name>Radio</name><attachedSources><i>fm</i><i>am</i></attachedSources></marketingSource></args>"));
        assertSuccess(StartedServer.admin("marketingSource", "setMarketingSourceDeleted",
                "<args><marketingSourceId>" + id + "</marketingSourceId><deleted>true</deleted></args>"));

        // This eid was never saved, so marking it deleted fails with a system error.
        Answer missing = StartedServer.admin("marketingSource", "setMarketingSourceDeleted",
                "<args><marketingSourceId>11111111-0000-0000-0000-000000000099</marketingSourceId><deleted>true</deleted></args>");
        assertEquals(missing.toString(), "SYSTEM_ERROR", missing.get("resultStatus"));
        assertTrue(missing.get("errorString").contains("Entity not found"));
    }

    /**
     * Wraps one template with its isMain flag. The markup is escaped so it travels as text, not as
     * XML elements.
     */
    private static String template(String id, boolean main, String name, String type) {
        return "<i><isMain>" + main + "</isMain><chequeTemplateByValue cls=\"ChequeTemplate\" eid=\"" + id + "\"><name>" + name
                + "</name><type>" + type + "</type><markup>&lt;doc/&gt;</markup></chequeTemplateByValue></i>";
    }

    @Test
    public void chequeTemplates() throws Exception {
        String settings = "<billFooter>Bye</billFooter><billHeader>Hello</billHeader><reportHeader>Report</reportHeader>";
        assertSuccess(StartedServer.admin("chequeTemplateService", "createOrUpdateTemplates", "<args><templates>"
                + template("33333333-0000-0000-0000-000000000001", true, "Bill A", "CASH")
                + template("33333333-0000-0000-0000-000000000002", false, "Service B", "SERVICE") + "</templates>" + settings + "</args>"));
        // CafeSetup is read in this JVM to check what the service stored.
        ChequePrintSettings printSettings = CafeSetup.getCafe().getChequePrintSettings();
        assertEquals("Hello", printSettings.getBillHeader());
        assertEquals("Bill A", printSettings.getMainTemplates().get(ChequeType.CASH).getName());
        // The SERVICE template was sent with isMain false, so there is no main SERVICE template.
        assertNull(printSettings.getMainTemplates().get(ChequeType.SERVICE));

        // A new eid with the name Bill A and type CASH is refused as a duplicate, and the error
        // text names Bill A.
        Answer duplicate = StartedServer.admin("chequeTemplateService", "createOrUpdateTemplates", "<args><templates>"
                + template("33333333-0000-0000-0000-000000000003", false, "Bill A", "CASH") + "</templates>" + settings + "</args>");
        assertEquals(duplicate.toString(), "DISPLAYABLE_ERROR", duplicate.get("resultStatus"));
        assertTrue(duplicate.get("errorString"), duplicate.get("errorString").contains("Bill A"));
    }
}
