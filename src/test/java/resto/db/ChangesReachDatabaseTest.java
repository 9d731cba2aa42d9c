/*
 * Starts the server once for the class and checks that changes made through admin service calls
 * reach the database. Each test calls a service and asserts success on it. It then forces a write
 * with EntitiesDatabaseSynchronizer.flushNow and reads the stored row straight over JDBC. Each
 * check is therefore independent of the periodic write timing.
 */
package resto.db;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.BackStoreServicesTest;
import resto.config.scheduler.TaxCategoryVatPercentUpdateTask;
import resto.core.RestoServiceLocator;

/**
 * Изменения, на которые сервисы ответили SUCCESS, доходят до базы: флаг удаления, документ, сохранённый
 * дважды до записи, картинка и её удаление, плановая ставка налоговой категории.
 */
public class ChangesReachDatabaseTest {

    /**
     * Base64 image content that is sent to setRestoImage and must come back unchanged from
     * getRestoImage.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static void flush() {
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
    }

    /** Первая колонка первой строки запроса (null - строк нет). */
    private static String select(String sql) throws Exception {
        // Opens a fresh connection per query with the URL from the db-user-connection-url system
        // property. Values are returned as text, so a count arrives as "2".
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             ResultSet row = connection.createStatement().executeQuery(sql)) {
            return row.next() ? row.getString(1) : null;
        }
    }

    @Test
    public void deletedFlag() throws Exception {
        String id = "2b5c1b63-0000-4000-8000-0000000000d1";
        // The category is created with a fixed eid so that its entity row can be found by id after
        // the flush.
        success(StartedServer.admin("clientPriceCategory", "createCategory", "<args><category cls=\"ClientPriceCategory\" eid=\"" + id
                + "\"><name><customValue>Guests</customValue></name><code>91</code><defaultPricingStrategy cls=\"PercentPricingStrategy\">"
                + "<percent>-5</percent></defaultPricingStrategy></category></args>"));
        success(StartedServer.admin("clientPriceCategory", "setCategoriesDeleted",
                "<args><categories><i>" + id + "</i></categories><deleted>true</deleted></args>"));
        flush();
        // Entities are stored as XML in one column, so the flag is checked by searching that text.
        assertTrue(select("SELECT xml FROM entity WHERE id = '" + id + "'").contains("<deleted>true</deleted>"));
    }

    /**
     * The timeout turns a save that blocks while the timer monitor is held into a test failure
     * instead of a stuck run.
     */
    @Test(timeout = 120000)
    public void documentSavedTwiceBeforeFlush() throws Exception {
        BackStoreServicesTest.saveOutgoingInvoice("d1", "OUT-D1", "d2", "d3");
        // второе сохранение приходит до записи первого в базу: периодическая запись ждёт, пока держится монитор таймера
        synchronized (RestoServiceLocator.get(EntitiesFlushTimer.class)) {
            BackStoreServicesTest.saveOutgoingInvoice("d4", "OUT-D4", "d5", "d6");
            BackStoreServicesTest.saveOutgoingInvoice("d4", "OUT-D4", "d5", "d6");
        }
        flush();
        // Exactly 2 item rows must exist for the invoice saved twice.
        assertEquals("2", select("SELECT count(*) FROM outgoinginvoiceitem WHERE invoice_id = '11111111-0000-0000-0000-0000000000d4'"));
    }

    @Test
    public void restoImage() throws Exception {
        String image = "3b5c1b63-0000-4000-8000-0000000000d1";
        success(StartedServer.admin("restoSetup", "setRestoImage", "<args><imageDto><imageId>" + image + "</imageId>"
                + "<encodedImage>" + PNG + "</encodedImage><source>test</source></imageDto></args>"));
        flush();
        // The image is read back through the service after the write and compared with the sent
        // string.
        assertEquals(PNG, success(StartedServer.admin("restoSetup", "getRestoImage", "<args><imageId>" + image + "</imageId></args>")).get("returnValue"));
        success(StartedServer.admin("restoSetup", "clearRestoImage", "<args/>"));
        flush();
        // Once the image is cleared and flushed, no savedimage row with that id remains. select
        // returns null when there are no rows.
        assertNull(select("SELECT id FROM savedimage WHERE id = '" + image + "'"));
    }

    @Test
    public void taxCategoryPlannedRate() throws Exception {
        String id = "5b5c1b63-0000-4000-8000-0000000000d1";
        success(StartedServer.admin("products", "updateTaxCategoryList", "<args><taxCategoriesToCreateOrUpdate><i cls=\"TaxCategory\" eid=\"" + id
                + "\"><name><customValue>VAT</customValue></name><vatPercent>10</vatPercent><nextDateTimeFrom>2026-01-01T00:00:00.000Z</nextDateTimeFrom>"
                + "<nextVatPercent>20</nextVatPercent></i></taxCategoriesToCreateOrUpdate><taxCategoriesToDelete null=\"true\"/>"
                + "<taxCategoriesToUnDelete null=\"true\"/></args>"));
        // как задачу запускает ScheduledTaskJob
        RestoServiceLocator.get(EntityManager.class).runTransacted(new TaxCategoryVatPercentUpdateTask(new Date(), null));
        flush();
        String xml = select("SELECT xml FROM entity WHERE id = '" + id + "'");
        // The stored XML must hold vatPercent 20 and no longer hold the planned rate or its start.
        // On failure the XML is shown as the message.
        assertTrue(xml, xml.contains("<vatPercent>20") && !xml.contains("<nextVatPercent>20") && !xml.contains("<nextDateTimeFrom>2026"));
    }
}
