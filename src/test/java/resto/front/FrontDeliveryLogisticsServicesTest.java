/*
 * Drives delivery data loading, delivery duration, terminal workload, external assignation and
 * courier logistics services of a running server over its servlet. A JDK HttpServer in the test
 * answers the external HTTP calls with fixed JSON and records each request body. Durations and
 * workload are set directly through their service classes on terminal objects carrying the ids T1
 * and T2. The responses are then checked to mention only the terminal that was set.
 */
package resto.front;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.terminalDeliveryDuration.TerminalDeliveryDurationService;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkload;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkloadService;

/**
 * Службы доставки через сервлет на запущенном сервере: данные агента доставки, продолжительность доставки и загрузка
 * терминалов, внешнее распределение доставки и логистика курьеров (их HTTP-сервисы отвечает сервер теста).
 */
public class FrontDeliveryLogisticsServicesTest {

    /**
     * Ids shared by the TERMINALS argument, the directly set durations and workloads, and the
     * /assign reply.
     */
    private static final String T1 = "44444444-0000-0000-0000-000000000001";
    private static final String T2 = "44444444-0000-0000-0000-000000000002";

    private static HttpServer http;
    /**
     * Body of the most recent request to either path. Each new request overwrites it, so a test
     * reads it right after the call that caused it.
     */
    private static String lastRequest;

    @BeforeClass
    public static void start() throws Exception {
        // Loopback only. Port 0 lets the system pick a free port, and a backlog of 0 uses the
        // system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // внешнее распределение: разрешает доставку с терминала T1 за 45 минут
        answer("/assign", "{\"IsAllowed\":true,\"DeliveryDurationInMinutes\":45,\"DeliveryTerminalId\":\"" + T1 + "\"}");
        // логистика: оба заказа на первом курьере
        answer("/logistics", "{\"ErrorCode\":0,\"Routes\":[{\"CourierId\":\"99999999-0000-0000-0000-000000000001\",\"Path\":["
                + "{\"OrderId\":\"99999999-0000-0000-0000-000000000011\",\"Time\":\"2026-12-12T16:10:00.000Z\"},"
                + "{\"OrderId\":\"99999999-0000-0000-0000-000000000012\",\"Time\":\"2026-12-12T16:40:00.000Z\"}]}]}");
        http.start();
        // Only the logistics URL is set at start. The assignation URL is set later through the
        // delivery restrictions, which is why the first assignation call fails.
        StartedServer.start("smart-courier-uri", "http://127.0.0.1:" + http.getAddress().getPort() + "/logistics");
    }

    /**
     * Each context reads the whole request body into lastRequest and then replies 200 with the
     * fixed JSON. The declared length equals the UTF-8 byte count, and the exchange is closed.
     */
    private static void answer(String path, String json) {
        http.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                lastRequest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    /**
     * Creates a terminal with default settings and then replaces its id, so values stored through
     * the services are keyed to the same id as the XML terminals.
     */
    private static DeliveryTerminal terminal(String id) {
        DeliveryTerminal terminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(
                null, Guid.next(), true, false, "T", "", null, null, null, null);
        terminal.setId(new Guid(id));
        return terminal;
    }

    /**
     * Lists both terminals, so each query can show that only the terminal that was set comes back.
     */
    private static final String TERMINALS = "<deliveryTerminals><i cls=\"DeliveryTerminal\" eid=\"" + T1 + "\"><name>T1</name></i>"
            + "<i cls=\"DeliveryTerminal\" eid=\"" + T2 + "\"><name>T2</name></i></deliveryTerminals>";

    @Test
    public void brdDataLoading() throws Exception {
        Answer city = StartedServer.admin("city", "saveCity",
                "<args><city cls=\"City\" eid=\"12121212-0000-0000-0000-000000000001\"><name>Moscow</name></city></args>");
        assertEquals(city.toString(), "SUCCESS", city.get("resultStatus"));
        // Each entry is "digit:name". For "1:Arbat", charAt(0) appends '1' to give the id ending
        // 011, and substring(2) gives "Arbat".
        for (String street : new String[]{"1:Arbat", "2:Tverskaya"}) {
            Answer saved = StartedServer.admin("street", "saveStreet", "<args><street cls=\"Street\" eid=\"12121212-0000-0000-0000-00000000001"
                    + street.charAt(0) + "\"><name>" + street.substring(2) + "</name><city>12121212-0000-0000-0000-000000000001</city></street></args>");
            assertEquals(saved.toString(), "SUCCESS", saved.get("resultStatus"));
        }
        // Revision 0 asks for all streets, and the answer carries the revision reached.
        Answer all = StartedServer.admin("brdDataLoading", "getAllBrdData",
                "<args><request cls=\"BrdDataLoadingRequest\"><streetsLocalRevision>0</streetsLocalRevision></request></args>");
        assertEquals(all.toString(), "SUCCESS", all.get("resultStatus"));
        assertTrue(all.body, all.body.contains("<name>Arbat<") && all.body.contains("<name>Tverskaya<"));
        long revision = Long.parseLong(all.get("streetsLocalRevision"));
        assertTrue(all.body, revision > 0);

        // Asking again from the returned revision yields an empty street list and the same
        // revision.
        Answer none = StartedServer.admin("brdDataLoading", "getAllBrdData",
                "<args><request cls=\"BrdDataLoadingRequest\"><streetsLocalRevision>" + revision + "</streetsLocalRevision></request></args>");
        assertTrue(none.body, none.body.contains("<streets></streets>"));
        assertEquals(String.valueOf(revision), none.get("streetsLocalRevision"));
    }

    @Test
    public void terminalDeliveryDuration() throws Exception {
        // Only T1 gets durations here: 40 for courier delivery and 15 for self-service.
        TerminalDeliveryDurationService.setDeliveryDuration(terminal(T1), 40L, 15L);
        Answer answer = StartedServer.admin("terminalDeliveryDurationService", "getDeliveryTerminalsDurationInMinutes", "<args>" + TERMINALS + "</args>");
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        String value = answer.get("returnValue");
        assertTrue(value, value.contains(T1) && !value.contains(T2));
        assertTrue(value, value.contains("<courierDeliveryDurationInMinutes>40<") && value.contains("<selfServiceDeliveryDurationInMinutes>15<"));

        Answer courier = StartedServer.admin("terminalDeliveryDurationService", "getCourierDeliveryDurationInMinutes",
                "<args><deliveryTerminal cls=\"DeliveryTerminal\" eid=\"" + T1 + "\"><name>T1</name></deliveryTerminal></args>");
        // The single-terminal query returns just the courier duration.
        assertEquals("40", courier.get("returnValue"));
    }

    @Test
    public void deliveryTerminalWorkload() throws Exception {
        DeliveryTerminalWorkload workload = new DeliveryTerminalWorkload();
        workload.setCouriersCount(3);
        workload.setTimePeak(true);
        // Only T2 gets a workload here, with 3 couriers and the peak flag set.
        DeliveryTerminalWorkloadService.setDeliveryTerminalWorkload(terminal(T2), workload);
        Answer answer = StartedServer.admin("deliveryTerminalWorkloadService", "getDeliveryTerminalsWorkload", "<args>" + TERMINALS + "</args>");
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        String value = answer.get("returnValue");
        assertTrue(value, value.contains(T2) && !value.contains(T1) && value.contains("<couriersCount>3<"));
    }

    /**
     * A shared assignation request with two order items, used before and after the service URL is
     * set.
     */
    private static final String ASSIGNATION = "<args><request cls=\"AssignationRequest\"><courierDelivery>true</courierDelivery>"
            + "<deliveryAddress><city>Moscow</city><street>Arbat</street><house>2</house></deliveryAddress><deliveryDate>2026-12-12 18:00</deliveryDate>"
            + "<orderItems><i><id>88888888-0000-0000-0000-000000000001</id><product>Pizza</product><amount>2</amount></i>"
            + "<i><id>88888888-0000-0000-0000-000000000002</id><product>Tea</product><amount>1</amount></i></orderItems>"
            + "<deliverySum>700</deliverySum><discountSum>0</discountSum></request></args>";

    @Test
    public void deliveryExternalAssignation() throws Exception {
        Answer notSet = StartedServer.admin("DeliveryExternalAssignation", "assignDeliveryToTerminal", ASSIGNATION);
        assertEquals(notSet.toString(), "DISPLAYABLE_ERROR", notSet.get("resultStatus"));

        // The DeliveryRestrictions singleton's own id is used so that the update changes the
        // existing entity.
        Guid restrictions = RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class).getId();
        Answer set = StartedServer.admin("restoSetup", "updateDeliveryRestrictions", "<args><deliveryRestrictions cls=\"DeliveryRestrictions\" eid=\""
                + restrictions + "\"><externalAssignationServiceUrl>http://127.0.0.1:" + http.getAddress().getPort()
                + "/assign</externalAssignationServiceUrl></deliveryRestrictions>"
                + "<autoAssignSettings cls=\"AutoAssignDeliveryTerminalSettings\" eid=\"77777777-0000-0000-0000-000000000001\"/></args>");
        assertEquals(set.toString(), "SUCCESS", set.get("resultStatus"));

        Answer answer = StartedServer.admin("DeliveryExternalAssignation", "assignDeliveryToTerminal", ASSIGNATION);
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        // These fields mirror IsAllowed, DeliveryDurationInMinutes and DeliveryTerminalId from the
        // /assign reply.
        assertEquals("true", answer.get("allowed"));
        assertEquals("45", answer.get("deliveryDurationInMinutes"));
        assertEquals(T1, answer.get("deliveryTerminalId"));
        // Each order item is sent to the external service with its product name under "Product".
        assertTrue(lastRequest, lastRequest.contains("\"Product\":\"Pizza\"") && lastRequest.contains("\"Product\":\"Tea\""));
    }

    @Test
    public void deliveryLogistics() throws Exception {
        Answer answer = StartedServer.admin("DeliveryLogistics", "assignCouriersToOrders", "<args><serviceRequestDto cls=\"AssignCouriersToOrdersRequestDto\">"
                + "<couriers><i><id>99999999-0000-0000-0000-000000000001</id><rating>5</rating></i>"
                + "<i><id>99999999-0000-0000-0000-000000000002</id><rating>4</rating></i></couriers>"
                + "<orders><i><id>99999999-0000-0000-0000-000000000011</id><address><city>Moscow</city><street>Arbat</street><house>2</house></address>"
                + "<deliveryTime>2026-12-12T19:00:00.000+03:00</deliveryTime><weight>1.5</weight></i>"
                + "<i><id>99999999-0000-0000-0000-000000000012</id><address><city>Moscow</city><street>Arbat</street><house>5</house></address>"
                + "<deliveryTime>2026-12-12T19:30:00.000+03:00</deliveryTime><weight>1</weight></i></orders>"
                + "<terminalAddress>Moscow, Tverskaya 1</terminalAddress></serviceRequestDto></args>");
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        // The reply's ErrorCode of 0 comes back as WITHOUT_ERROR.
        assertEquals("WITHOUT_ERROR", answer.get("errorType"));
        String routes = answer.get("routes");
        // Both orders from the single route in the /logistics reply appear in the returned routes.
        assertTrue(routes, routes.contains("99999999-0000-0000-0000-000000000011") && routes.contains("99999999-0000-0000-0000-000000000012"));
        // склад - адрес терминала
        assertTrue(lastRequest, lastRequest.contains("\"Weight\":1.5")
                && lastRequest.contains("\"StorageAddress\":{\"AddressString\":\"Moscow, Tverskaya 1\"}"));
    }
}
