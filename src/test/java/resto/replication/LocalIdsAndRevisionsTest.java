/*
 * Starts the program with replication enabled. It also starts a JDK HttpServer on a free loopback
 * port that acts as the master: each request is copied into Spring mock request and response
 * objects and passed to ServicesServlet. The setup saves one city, which the street test relies
 * on. The tests check local ids on saved entities, and check that street and customer queries
 * filtered by a remembered revision return later renames. They also run the slave's connect flow
 * against this in-process master, ending with a forced replication whose error reply is parsed
 * with the service result converter.
 */
package resto.replication;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationResultWithException;
import resto.replication.backoffice.SlaveRegistrationStatus;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServiceResult;
import resto.rpc.ServicesServlet;

/**
 * Локальные id сущностей, локальные ревизии улиц и гостей и подключение подчинённого сервера к главному на
 * запущенной программе (с включённой репликацией). Главный сервер играет та же программа: её сервисы отвечают
 * по HTTP на этой машине.
 */
public class LocalIdsAndRevisionsTest {

    /**
     * Id of the city saved in start(). Streets in the revision test point to it, so setup must run
     * first.
     */
    private static final String CITY = "12121212-0000-0000-0000-000000000001";

    /**
     * Created in start() and stopped after all tests. slaveReachesMaster builds the master URL
     * from its port.
     */
    private static HttpServer master;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default
        // is used.
        master = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // запросы подчинённого сервера (тело может быть сжато gzip) идут в сервлет сервисов программы как есть
        master.createContext("/resto/services/", exchange -> {
            MockHttpServletRequest request = new MockHttpServletRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            request.setContextPath("/resto");
            request.setServletPath("/services");
            // Path info is what follows "/resto/services". For example, "/resto/services/x" gives
            // "/x", which matches the context and servlet paths set just above.
            request.setPathInfo(exchange.getRequestURI().getPath().substring("/resto/services".length()));
            // Only methodName is read: the query is expected to begin with "methodName=", and
            // everything after that prefix becomes the value.
            request.setParameter("methodName", exchange.getRequestURI().getQuery().substring("methodName=".length()));
            // Every value of every header is copied, so encoding and credential headers reach the
            // servlet unchanged.
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
            request.setContent(exchange.getRequestBody().readAllBytes());
            MockHttpServletResponse response = new MockHttpServletResponse();
            try {
                new ServicesServlet().service(request, response);
            } catch (Exception e) {
                // A servlet failure becomes status 500, so the exchange below is still answered
                // with headers and a body.
                response.setStatus(500);
            }
            response.getHeaderNames().forEach(name -> exchange.getResponseHeaders().add(name, response.getHeader(name)));
            byte[] body = response.getContentAsByteArray();
            // In sendResponseHeaders, -1 means no body and 0 would mean chunked. An empty body is
            // therefore sent as -1; otherwise the exact length is used.
            exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response for the slave.
            exchange.close();
        });
        master.start();
        // The master is already listening when the program starts; the property turns replication
        // on for this run.
        StartedServer.start("temporary-enable-replication", "true");
        // Streets in the revision test reference this city, so it must exist before them.
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + CITY + "\"><name>Moscow</name></city></args>"));
    }

    @AfterClass
    public static void stop() {
        master.stop(0);
    }

    @Test
    public void createdEntityHasLocalId() throws Exception {
        success(StartedServer.admin("products", "createOrUpdateMeasureUnit", "<args><unit cls=\"MeasureUnit\" eid=\"11111111-0000-0000-0000-000000000001\">"
                + "<name><customValue>kg</customValue></name><fullName><customValue>kg</customValue></fullName><mainUnit>true</mainUnit><code>KG</code></unit><deleted>false</deleted></args>"));
        Answer unit = success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>11111111-0000-0000-0000-000000000001</i></ids></args>"));
        // The local id must consist only of digits, for example "42"; an empty value fails the
        // match.
        assertTrue(unit.body, unit.get("localId").matches("\\d+"));
        // состояние кафе (autoAssignLocalId = false) остаётся без локального id
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             ResultSet state = connection.createStatement().executeQuery("SELECT xml FROM entity WHERE type = 'CafeState'")) {
            // At least one CafeState row must exist; only the first row is checked.
            assertTrue(state.next());
            assertFalse(state.getString(1), state.getString(1).contains("<localId>"));
        }
    }

    /** Наибольшая ревизия в ответе. */
    private static int lastRevision(Answer answer) {
        // Stays -1 when the body has no revision tag. For example, revisions 3 and 5 in one body
        // give 5.
        int result = -1;
        // Every match is scanned because an answer can list several entities, each with its own
        // revision.
        for (Matcher m = Pattern.compile("<revision>(\\d+)</revision>").matcher(answer.body); m.find(); ) {
            result = Math.max(result, Integer.parseInt(m.group(1)));
        }
        return result;
    }

    @Test
    public void renamedStreetsAndCustomersComeWithLastKnownRevision() throws Exception {
        // The digit in the eid selects street 1 or 2, so saving again with the same digit renames
        // the same street.
        String street = "<args><street cls=\"Street\" eid=\"12121212-0000-0000-0000-00000000001%s\"><name>%s</name><city>" + CITY + "</city></street></args>";
        success(StartedServer.admin("street", "saveStreet", String.format(street, 1, "Arbat")));
        success(StartedServer.admin("street", "saveStreet", String.format(street, 2, "Tverskaya")));
        // Revision -1 asks for all streets. The largest revision in that answer marks the point
        // just after both first saves.
        int revision = lastRevision(success(StartedServer.admin("street", "getStreets", "<args><revision>-1</revision></args>")));
        success(StartedServer.admin("street", "saveStreet", String.format(street, 1, "Novy Arbat")));
        success(StartedServer.admin("street", "saveStreet", String.format(street, 2, "Tverskaya-Yamskaya")));
        // Asking from the remembered revision must return both renamed streets.
        Answer renamed = success(StartedServer.admin("street", "getStreets", "<args><revision>" + revision + "</revision></args>"));
        assertTrue(renamed.body, renamed.body.contains("<name>Novy Arbat<") && renamed.body.contains("<name>Tverskaya-Yamskaya<"));

        // A single customer eid is used, so the second save renames the same customer.
        String customer = "<args><customer eid=\"c0000000-0000-0000-0000-0000000000c1\"><personalDataStatus>PROVIDED</personalDataStatus><name>%s</name>"
                + "<phones><i><phoneNumber>+79001234567</phoneNumber><isMain>true</isMain></i></phones></customer></args>";
        String brd = "<args><request cls=\"BrdDataLoadingRequest\"><customersLocalRevision>%s</customersLocalRevision></request></args>";
        success(StartedServer.admin("customer", "saveCustomer", String.format(customer, "Ivan")));
        // The customersLocalRevision returned by the first load is sent back in the request after
        // the rename.
        String loaded = success(StartedServer.admin("brdDataLoading", "getAllBrdData", String.format(brd, 0))).get("customersLocalRevision");
        success(StartedServer.admin("customer", "saveCustomer", String.format(customer, "Ivan Petrov")));
        Answer changed = success(StartedServer.admin("brdDataLoading", "getAllBrdData", String.format(brd, loaded)));
        assertTrue(changed.body, changed.body.contains("<name>Ivan Petrov<"));
    }

    @Test
    public void slaveReachesMaster() throws Exception {
        String url = "http://127.0.0.1:" + master.getAddress().getPort() + "/resto";
        Answer connect = success(StartedServer.admin("replicationSlaveServerService", "connectToMasterServer", "<args><settings><url>" + url
                + "</url><loginName>admin</loginName><password>admin</password></settings><departmentId>NO-SUCH</departmentId></args>"));
        // ответ главного сервера: отделения с таким кодом нет; настройки подключения сохранены
        assertEquals(connect.toString(), "ERROR_DEPARTMENT_NOT_FOUND", connect.get("registrationStatus"));
        // The stored url must equal exactly the string sent, even though registration failed.
        Answer settings = success(StartedServer.admin("replicationSlaveServerService", "getRemoteServerSettings", "<args/>"));
        assertEquals(settings.toString(), url, settings.get("url"));

        // главный сервер (та же программа) знает отделение (код D1) и его конфигурации репликации обоих направлений;
        // ответ с конфигурациями (ReplicationMode - константы с телом) подчинённый загружает целиком и принимает
        Answer hierarchy = success(StartedServer.admin("corporation", "getRMSCorporatedHierarchy", "<args/>"));
        // The department and jurPerson ids come from the hierarchy the running program already
        // holds.
        String department = hierarchy.get("department");
        // Code D1 gives the second connect a department to find, unlike NO-SUCH above.
        success(StartedServer.admin("corporation", "saveCorporatedEntities", "<args><entities><i cls=\"Department\" eid=\"" + department
                + "\"><name>Cafe</name><departmentId>D1</departmentId><parent cls=\"JurPerson\">" + hierarchy.get("jurPerson")
                + "</parent></i></entities><stores/><cookingMap/></args>"));
        String config = "<args><replicationConfig cls=\"ReplicationConfig\" eid=\"55555555-0000-0000-0000-00000000000%s\"><name>%s</name><replicationMode>%s"
                + "</replicationMode><departmentSpecific><i><departmentId>" + department + "</departmentId></i></departmentSpecific></replicationConfig></args>";
        // Configurations of both modes are added for this department before connecting again.
        success(StartedServer.admin("replicationMasterServerService", "addReplicationConfig", String.format(config, 1, "To cafe", "OUTGOING")));
        success(StartedServer.admin("replicationMasterServerService", "addReplicationConfig", String.format(config, 2, "From cafe", "INCOMING")));
        // Same call as above, now with code D1.
        connect = success(StartedServer.admin("replicationSlaveServerService", "connectToMasterServer", "<args><settings><url>" + url
                + "</url><loginName>admin</loginName><password>admin</password></settings><departmentId>D1</departmentId></args>"));
        assertEquals(connect.toString(), "SUCCESS", connect.get("registrationStatus"));
        settings = success(StartedServer.admin("replicationSlaveServerService", "getRemoteServerSettings", "<args/>"));
        // After a SUCCESS registration, isRegistered reads as the string "true".
        assertEquals(settings.toString(), "true", settings.get("isRegistered"));

        // главный сервер отказывает в репликации (модуль не лицензирован): ответ с исключением - один документ,
        // клиент читает его целиком, с причиной
        Answer replication = StartedServer.admin("replicationSlaveServerService", "runForcedReplication", "<args/>");
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(replication.body));
        // A converter built for BackRegistrationResult reads the whole body with an empty map and
        // the entity serialization strategy of ServiceMethodCaller.
        ServiceResult result = ServiceResult.getConverter(BackRegistrationResult.class).read(reader, new HashMap<>(), null,
                ServiceMethodCaller.ENTITY_SERIALIZATION_STRATEGY);
        // The result is taken under the method name and cast to ReplicationResultWithException;
        // any other result type makes the cast throw.
        ReplicationResultWithException failed = (ReplicationResultWithException) result.getResult("runForcedReplication");
        assertEquals(replication.toString(), SlaveRegistrationStatus.ERROR, failed.getStatus());
        // The cause must carry a message.
        assertNotNull(replication.toString(), failed.getCause().getMessage());
    }
}
