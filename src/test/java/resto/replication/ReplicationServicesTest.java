/*
 * Runs replication services on the started program, always through StartedServer.admin. The areas
 * covered are the pull verdict under the schedule and forced-replication flags, configuration add,
 * update and remove, node registration on the master side, the slave's state with no master, sales
 * generation, and revisions and export for a stored server node. The field department holds the
 * first department id found in setup, and most tests use it. The helper admin() and its shortcut
 * master() fail unless resultStatus is SUCCESS. pull() wraps the pull check, and storedId() reads
 * ids directly from the entity table.
 */
package resto.replication;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Сервисы репликации на запущенной программе: проверка возможности репликации подразделения, управление
 * ею со стороны главного сервера, состояние подчиненного сервера.
 */
public class ReplicationServicesTest {

    /**
     * Read once in start() and shared by the tests; it is the "first" entry returned by
     * getDepartmentsAndStoresIds.
     */
    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        // Runs after StartedServer.start(), because the services must already be up.
        department = StartedServer.admin("corporation", "getDepartmentsAndStoresIds", "<args/>").get("first");
    }

    private static String pull() throws Exception {
        // The call itself must succeed; the verdict is the separate "status" field, which pull()
        // returns.
        Answer check = StartedServer.admin("replication", "checkReplicationPull", "<args><remoteRMS>" + department + "</remoteRMS></args>");
        assertEquals(check.toString(), "SUCCESS", check.get("resultStatus"));
        return check.get("status");
    }

    /** Сущность таблицы entity заданного типа (кроме узла, регистрируемого тестом). */
    private static String storedId(String type) throws Exception {
        // Uses the database URL given as a system property, as createdEntityHasLocalId does in the
        // other test class.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             PreparedStatement query = connection.prepareStatement(
                     "SELECT id FROM entity WHERE type = ? AND id <> '66666666-0000-0000-0000-000000000001'")) {
            query.setString(1, type);
            try (ResultSet rows = query.executeQuery()) {
                // Fails with the type name when no row exists. With several rows, the first row
                // the database returns is used.
                assertTrue(type, rows.next());
                return rows.getString(1);
            }
        }
    }

    /**
     * The answer is dropped; only the SUCCESS check in admin() matters here.
     */
    private static void master(String method, String args) throws Exception {
        admin("replicationMasterServerService", method, args);
    }

    /**
     * Unlike StartedServer.admin, this fails the test unless resultStatus is SUCCESS, and it
     * returns the answer for further checks.
     */
    private static Answer admin(String service, String method, String args) throws Exception {
        Answer answer = StartedServer.admin(service, method, args);
        assertEquals(answer.toString(), "SUCCESS", answer.get("resultStatus"));
        return answer;
    }

    @Test
    public void replicationOfDepartmentAsMasterDecides() throws Exception {
        // With schedules allowed and no forced flag, the verdict is ALLOWED.
        master("updateAllowReplicationSchedules", "<args><allowReplicationSchedules>true</allowReplicationSchedules></args>");
        assertEquals("ALLOWED", pull());
        // Forcing replication for this department turns the verdict to REQUIRED.
        master("updateRMSInstanceToForceReplication", "<args><departmentId><i>" + department + "</i></departmentId><isForcedReplication>true</isForcedReplication></args>");
        assertEquals("REQUIRED", pull());
        // The force flag is cleared before schedules are denied. DENIED then reflects the schedule
        // setting alone, and no forced state is left for other tests.
        master("updateRMSInstanceToForceReplication", "<args><departmentId><i>" + department + "</i></departmentId><isForcedReplication>false</isForcedReplication></args>");
        master("updateAllowReplicationSchedules", "<args><allowReplicationSchedules>false</allowReplicationSchedules></args>");
        assertEquals("DENIED", pull());
    }

    @Test
    public void masterServer() throws Exception {
        // Called without the SUCCESS check, because the outcome is read from registrationStatus or
        // returnValue.
        Answer unknown = StartedServer.admin("replicationMasterServerService", "registerSlaveServerNode",
                "<args><serverNode cls=\"ServerNodeInfo\"><installationId>abc</installationId></serverNode><departmentCode>NO-SUCH</departmentCode></args>");
        assertEquals(unknown.toString(), "ERROR_DEPARTMENT_NOT_FOUND", unknown.get("registrationStatus"));
        Answer notRegistered = StartedServer.admin("replicationMasterServerService", "forcedUnregistedDepartment",
                "<args><departments>" + department + "</departments></args>");
        // The department has no registered node at this point, so unregistering it reports
        // ERROR_NODE_NOT_REGISTERED.
        assertEquals(notRegistered.toString(), "ERROR_NODE_NOT_REGISTERED", notRegistered.get("returnValue"));
        // Add, update and remove all use the same eid; only the name filled into %s changes.
        String config = "<replicationConfig cls=\"ReplicationConfig\" eid=\"55555555-0000-0000-0000-000000000001\"><name>%s</name>"
                + "<replicationMode>OUTGOING</replicationMode><departmentSpecific><i><departmentId>" + department + "</departmentId></i></departmentSpecific></replicationConfig>";
        Answer added = StartedServer.admin("replicationMasterServerService", "addReplicationConfig", "<args>" + String.format(config, "To chain") + "</args>");
        // The message field echoes the name of the saved configuration.
        assertEquals(added.toString(), "To chain", added.get("message"));
        Answer updated = StartedServer.admin("replicationMasterServerService", "updateReplicationConfig", "<args>" + String.format(config, "To office") + "</args>");
        assertEquals(updated.toString(), "To office", updated.get("message"));
        Answer removed = StartedServer.admin("replicationMasterServerService", "removeReplicationConfig",
                "<args><replicationConfigId>55555555-0000-0000-0000-000000000001</replicationConfigId></args>");
        // Removing the stored configuration returns "true"; the unknown id below returns "false".
        assertEquals(removed.toString(), "true", removed.get("returnValue"));
        Answer missing = StartedServer.admin("replicationMasterServerService", "removeReplicationConfig",
                "<args><replicationConfigId>11111111-1111-1111-1111-111111111111</replicationConfigId></args>");
        assertEquals(missing.toString(), "false", missing.get("returnValue"));
    }

    @Test
    public void slaveNodeRegistersForDepartmentWithConfigsOfBothModes() throws Exception {
        // The stored JurPerson becomes the parent of the new department.
        String jurPerson = storedId("JurPerson");
        String cafe = "22222222-0000-0000-0000-000000000001";
        // Department code D2 is what registerSlaveServerNode looks up by departmentCode below.
        admin("corporation", "saveCorporatedEntities", "<args><entities><i cls=\"Department\" eid=\"" + cafe + "\"><name>Cafe 2</name>"
                + "<departmentId>D2</departmentId><parent cls=\"JurPerson\">" + jurPerson + "</parent></i></entities><stores/><cookingMap/></args>");
        String config = "<args><replicationConfig cls=\"ReplicationConfig\" eid=\"55555555-0000-0000-0000-00000000000%s\"><name>%s</name><replicationMode>%s"
                + "</replicationMode><departmentSpecific><i><departmentId>" + cafe + "</departmentId></i></departmentSpecific></replicationConfig></args>";
        // The eids end in 2 and 3, so they differ from the one used in masterServer.
        master("addReplicationConfig", String.format(config, 2, "To cafe", "OUTGOING"));
        master("addReplicationConfig", String.format(config, 3, "From cafe", "INCOMING"));
        Answer registered = admin("replicationMasterServerService", "registerSlaveServerNode", "<args><serverNode cls=\"ServerNodeInfo\" "
                + "eid=\"66666666-0000-0000-0000-000000000001\"><installationId>77777777-0000-0000-0000-000000000001</installationId></serverNode>"
                + "<departmentCode>D2</departmentCode></args>");
        assertEquals(registered.toString(), "SUCCESS", registered.get("registrationStatus"));
        // обе конфигурации отделения, каждая со списком реплицируемых классов из replication.xml
        assertTrue(registered.toString(), registered.body.contains("<name>From cafe</name>") && registered.body.contains("<name>To cafe</name>"));
        // Splitting around an inner marker that occurs twice gives 3 parts, so the class name must
        // appear exactly twice across the two configurations.
        assertEquals(registered.toString(), 3, registered.body.split("<replicatedClassName>resto.delivery.terminal.DeliveryTerminal<").length);
        // The reply must include the department itself, identified by the cafe eid.
        assertTrue(registered.toString(), registered.body.contains("<rmsDepartment cls=\"Department\" eid=\"" + cafe + "\">"));
        // A second node, with a different eid and installation id, is refused for the same
        // department code.
        Answer again = admin("replicationMasterServerService", "registerSlaveServerNode", "<args><serverNode cls=\"ServerNodeInfo\" "
                + "eid=\"66666666-0000-0000-0000-000000000002\"><installationId>abc</installationId></serverNode><departmentCode>D2</departmentCode></args>");
        assertEquals(again.toString(), "ERROR_CANT_REREGISTER_DEPARTMENT", again.get("registrationStatus"));
    }

    @Test
    public void slaveServer() throws Exception {
        // Before any connect, the slave reports that it is not registered.
        Answer settings = StartedServer.admin("replicationSlaveServerService", "getRemoteServerSettings", "<args/>");
        assertEquals(settings.toString(), "false", settings.get("isRegistered"));
        Answer connect = StartedServer.admin("replicationSlaveServerService", "connectToMasterServer",
                "<args><settings><url>http://127.0.0.1:9/resto</url><loginName>admin</loginName><password>x</password></settings><departmentId>D1</departmentId></args>");
        // The master URL points at port 9 on loopback, and the expected registration status is a
        // plain ERROR.
        assertEquals(connect.toString(), "ERROR", connect.get("registrationStatus"));
        Answer forced = StartedServer.admin("replicationSlaveServerService", "runForcedReplication", "<args/>");
        // Without a registration, forced replication answers with DISPLAYABLE_ERROR.
        assertEquals(forced.toString(), "DISPLAYABLE_ERROR", forced.get("resultStatus"));
    }

    @Test
    public void generateSales() throws Exception {
        // The same arguments are sent twice: once before any product exists, and again after the
        // setup below.
        String args = "<args><salePointID null=\"true\"/><dateInterval><dateFrom>2026-11-01T00:00:00.000+00:00</dateFrom>"
                + "<dateTo>2026-11-02T00:00:00.000+00:00</dateTo></dateInterval><salesPerDay>2</salesPerDay><dishesPerCheque>2</dishesPerCheque></args>";
        Answer none = StartedServer.admin("generateSales", "generateSales", args);
        // With no product stored, the generator fails with this exact text.
        assertEquals(none.toString(), "No entry of class resto.back.store.Product to choose from", none.get("errorString"));
        // блюдо с типом места приготовления "Kitchen"; тип назначен на склад S1 отделения (таблица приготовления секции)
        String kitchen = "11111111-0000-0000-0000-0000000000c1", store = "11111111-0000-0000-0000-000000000005";
        // The measure unit is saved first because the product refers to it as mainUnit.
        admin("products", "createOrUpdateMeasureUnit", "<args><unit cls=\"MeasureUnit\" eid=\"11111111-0000-0000-0000-000000000001\"><name><customValue>kg"
                + "</customValue></name><fullName><customValue>kg</customValue></fullName><mainUnit>true</mainUnit><code>KG</code></unit><deleted>false</deleted></args>");
        admin("corporation", "saveCookingPlaceTypes", "<args><types><i cls=\"CookingPlaceType\" eid=\"" + kitchen + "\"><name><customValue>Kitchen"
                + "</customValue></name></i></types></args>");
        // The product's placeType is the Kitchen cooking place type saved just above.
        admin("products", "createProduct", "<args><product cls=\"Product\" eid=\"11111111-0000-0000-0000-000000000004\"><name><customValue>Fries</customValue>"
                + "</name><num>P2</num><type>DISH</type><mainUnit>11111111-0000-0000-0000-000000000001</mainUnit><placeType>" + kitchen + "</placeType>"
                + "</product><overrideFastCode>false</overrideFastCode><overrideCode>false</overrideCode></args>");
        admin("accounts", "addPaymentType", "<args><paymentType cls=\"CashPaymentType\" eid=\"11111111-0000-0000-0000-000000000023\"><name><customValue>"
                + "Cash</customValue></name><code>CASH</code><paymentGroup>CASH</paymentGroup></paymentType><LocalId null=\"true\"/></args>");
        // npeParent places store S1 under the department used by these tests.
        admin("store", "saveOrUpdateStoreInfo", "<args><storeInfo><store cls=\"Store\" eid=\"" + store + "\"><name><customValue>Main store</customValue>"
                + "</name><code>S1</code><description/><type>INVENTORY_ASSETS</type><npeParent>" + department + "</npeParent></store>"
                + "<useForInternalTransfers>false</useForInternalTransfers></storeInfo></args>");
        // cookingMap maps department, then cooking place type, to store, so dishes of type Kitchen
        // are taken from S1.
        admin("corporation", "saveCorporatedEntities", "<args><entities/><stores/><cookingMap><k>" + department + "</k><v><k>" + kitchen
                + "</k><v>" + store + "</v></v></cookingMap></args>");
        Answer sales = admin("generateSales", "generateSales", args);
        // два дня по 2 заказа из 2 блюд, каждое со склада S1
        assertEquals(sales.toString(), 2, sales.body.split("<i cls=\"CafeSessionSalesData\">").length - 1);
        // 9 parts means 8 store references, which is 2 × 2 × 2 by the arguments above.
        assertEquals(sales.toString(), 9, sales.body.split("<store>" + store + "</store>").length);
    }

    @Test
    public void revisionsAndExportConfigOfNode() throws Exception {
        // The id comes from storedId, so it is never the node registered by
        // slaveNodeRegistersForDepartmentWithConfigsOfBothModes.
        String node = storedId("ServerNode");
        Answer revisions = StartedServer.admin("replication", "getLastRevisions",
                "<args><sourceNode>" + node + "</sourceNode><targetNode>" + node + "</targetNode></args>");
        // The node is both source and target, and mainRevisionFrom must be -1.
        assertEquals(revisions.toString(), "-1", revisions.get("mainRevisionFrom"));
        // The export configuration for this node is expected to be an error, not a result.
        Answer config = StartedServer.admin("replication", "getExportConfigForServerNode", "<args><node>" + node + "</node></args>");
        assertEquals(config.toString(), "DISPLAYABLE_ERROR", config.get("resultStatus"));
        // выгрузка для узла без входящей конфигурации репликации его отделения
        Answer export = StartedServer.admin("replication", "exportEntitiesUpdate", "<args><exportRequest><serverNode>" + node
                + "</serverNode><revisionFrom>-1</revisionFrom><installationId>33333333-0000-0000-0000-000000000001</installationId>"
                + "<modelChangeSet/></exportRequest></args>");
        assertEquals(export.toString(), "DISPLAYABLE_ERROR", export.get("resultStatus"));
        // Only the start of the message is compared.
        assertTrue(export.toString(), export.get("errorString").startsWith("Replication node export config not found"));
    }
}
