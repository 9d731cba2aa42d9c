package resto.chain;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Производство сети через сервлет на запущенном сервере: бланки заказа, реестр заготовок, сводный заказ, производство. */
public class ChainProductionServicesTest {

    private static final String BLANK = "11111111-0000-0000-0000-000000000005";

    private static String department;

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
        department = success(StartedServer.admin("corporation", "getRMSCorporatedHierarchy", "<args/>")).get("department");
    }

    private static String blank(String name) {
        return "<args><productionOrderBlank cls=\"ProductionOrderBlank\" eid=\"" + BLANK + "\"><dateStart>2026-12-01T00:00:00.000Z</dateStart>"
                + "<dateEnd>2026-12-31T00:00:00.000Z</dateEnd><blankName>" + name + "</blankName><department>" + department
                + "</department></productionOrderBlank></args>";
    }

    @Test
    public void productionOrderBlank() throws Exception {
        Answer created = success(StartedServer.admin("productionOrderBlank", "createProductionOrderBlank", blank("Bakery")));
        assertEquals("Bakery", created.get("blankName"));
        assertEquals(department, created.get("department"));
        success(StartedServer.admin("productionOrderBlank", "updateProductionOrderBlank", blank("Bakery 2")));
        success(StartedServer.admin("productionOrderBlank", "deleteProductionOrderBlank", "<args><productionOrderBlank>" + BLANK + "</productionOrderBlank></args>"));
    }

    @Test
    public void preparedRegister() throws Exception {
        Answer register = success(StartedServer.admin("preparedRegister", "createPreparedRegisterDocument",
                "<args><date>2026-12-12T00:00:00.000Z</date><departmentTo>" + department + "</departmentTo><incomingMap/></args>"));
        assertEquals(department, register.get("departmentTo"));
        assertEquals("NEW", register.get("status"));
        assertTrue(register.get("documentNumber").matches("\\d+"));
    }

    @Test
    public void consolidatedOrder() throws Exception {
        Answer none = success(StartedServer.admin("consolidatedOrder", "selectConsolidatedOrder",
                "<args><date>2026-12-12T00:00:00.000Z</date><departmentTo>" + department + "</departmentTo></args>"));
        assertTrue(none.body, none.body.contains("<returnValue null=\"true\">"));
        String args = "<args><date>2026-12-12T00:00:00.000Z</date><departmentTo>" + department + "</departmentTo><orderBlankId null=\"true\"/>";
        assertEquals("", success(StartedServer.admin("consolidatedOrder", "selectConsolidatedOrderFields", args + "</args>")).get("returnValue"));
        Answer linked = success(StartedServer.admin("consolidatedOrder", "getConsolidatedOrderLinkedDocumentsIds",
                args + "<includeDeleted>false</includeDeleted><processedOnly>true</processedOnly></args>"));
        assertTrue(linked.body, linked.body.contains(">INTERNAL_TRANSFER</k><v></v>") && linked.body.contains(">OUTGOING_INVOICE</k><v></v>"));
    }

    @Test
    public void production() throws Exception {
        Answer goods = success(StartedServer.admin("production", "getGoodsList",
                "<args><date>2026-12-12T00:00:00.000Z</date><orderMap/><store null=\"true\"/></args>"));
        assertEquals("", goods.get("returnValue"));
        Answer missing = StartedServer.admin("production", "createDocumentsByProductionOrder",
                "<args><documentId>11111111-0000-0000-0000-0000000000fe</documentId></args>");
        assertEquals("SYSTEM_ERROR", missing.get("resultStatus"));
        assertEquals("Couldn't find document with id 11111111-0000-0000-0000-0000000000fe", missing.get("errorString"));
    }
}
