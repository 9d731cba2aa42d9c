package resto.back;

import static org.junit.Assert.*;
import static resto.back.BackProductsServicesTest.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;

/**
 * Службы продаж через ServicesServlet на запущенном сервере: кассовые смены, резервы, авторизация, счета-фактуры.
 */
public class BackSalesServicesTest {

    private static final String SESSION = "<session><id>11111111-0000-0000-0000-000000000060</id><number>5</number></session>";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void sessions() throws Exception {
        // новый документ закрытия смены: номер смены, счета недостачи и излишков по умолчанию
        Answer document = success(StartedServer.admin("sessions", "getClosedSessionDocument", "<args>" + SESSION + "</args>"));
        String body = document.body.substring(document.body.indexOf("<returnValue") + "<returnValue".length(), document.body.indexOf("</returnValue>"));
        assertTrue(body, body.contains("<documentNumber>5</documentNumber>"));
        assertTrue(body, body.contains("<accountShortage>"));
        Answer status = success(StartedServer.admin("sessions", "saveClosedSessionDocument",
                "<args><document" + body + "</document><withProcessing>false</withProcessing></args>"));
        assertEquals("UNACCEPTED", status.get("returnValue"));
        assertEquals("false", success(StartedServer.admin("sessions", "canAcceptSession",
                "<args><sessionId>11111111-0000-0000-0000-000000000060</sessionId></args>")).get("returnValue"));
        // второй документ той же смены не сохраняется
        String other = body.replaceFirst("eid=\"[^\"]+\"", "eid=\"11111111-0000-0000-0000-000000000062\"");
        error(StartedServer.admin("sessions", "saveClosedSessionDocument", "<args><document" + other + "</document><withProcessing>false</withProcessing></args>"),
                "DISPLAYABLE_ERROR", "5");
    }

    @Test
    public void reserves() throws Exception {
        Answer reserves = success(StartedServer.admin("reserves", "getReservesAndDeliveries", "<args><dateFrom>2026-12-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2026-12-31T00:00:00.000Z</dateTo><departments><i>" + BackStoreServicesTest.department() + "</i></departments></args>"));
        assertEquals("", reserves.get("returnValue"));
    }

    @Test
    public void authorization() throws Exception {
        assertEquals(RestoServiceLocator.get(SystemEnvironment.class).getInstanceId().toString(),
                success(StartedServer.admin("authorization", "authorize", "<args/>")).get("returnValue"));
        Answer info = success(StartedServer.admin("authorization", "getCurrentAuthInfo", "<args/>"));
        assertTrue(info.body, info.get("fingerPrints").contains("<dbId>"));
        assertFalse(info.get("user").isEmpty());
        success(StartedServer.admin("authorization", "saveLogoutEvent", "<args/>"));
    }

    @Test
    public void vatInvoices() throws Exception {
        Answer report = success(StartedServer.admin("vatinvoice", "createInvoicesReport", "<args><dateFrom>2026-12-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2026-12-31T00:00:00.000Z</dateTo><customers null=\"true\"/><departments><i>" + BackStoreServicesTest.department()
                + "</i></departments><groupByVat>true</groupByVat></args>"));
        assertTrue(report.body, report.get("returnValue").contains("<detailedItems></detailedItems>"));
        Answer orders = success(StartedServer.admin("vatinvoice", "getOrdersWithVatInvoiceData",
                "<args><sessions><i>11111111-0000-0000-0000-000000000060</i></sessions></args>"));
        assertEquals("", orders.get("returnValue"));
    }
}
