/*
 * Runs against a fully started server. The test imports front data with a given pending-item count
 * through an admin call, then reads the TerminalExchangeState table directly over JDBC. It checks
 * the order of effects: the imported count reaches the table only after buildUpgradeReport runs. A
 * second import alone leaves the stored rows unchanged until the report runs again.
 */
package resto.front.upgrade;

import static org.junit.Assert.assertEquals;
import static resto.StartedServer.success;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;

/**
 * Состояние обмена терминала после выгрузки с фронта пишется в базу только через TerminalStateManager.saveStates
 * (его вызывает отчёт об обновлении серверов), а не сразу при следующей выгрузке.
 */
public class TerminalStatesSavedTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static void importFrontData(int pendingItemsCount) throws Exception {
        success(StartedServer.admin("frontUpdate", "importFrontData",
                "<args><update><items/></update><pendingItemsCount>" + pendingItemsCount + "</pendingItemsCount></args>"));
    }

    /** Сохранённые состояния: ревизия и число ожидающих элементов очереди. */
    private static String stored() throws Exception {
        // Pending entity changes are flushed first, so the raw JDBC query below sees what the
        // server has written rather than an older table state.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        StringBuilder result = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             ResultSet rows = connection.createStatement().executeQuery("SELECT revision, queuePendingCount FROM TerminalExchangeState")) {
            while (rows.next()) {
                // Each row becomes "revision:count " with a trailing space. For example, revision
                // 12 with 3 pending items gives "12:3 ".
                result.append(rows.getInt(1)).append(':').append(rows.getInt(2)).append(' ');
            }
        }
        return result.toString();
    }

    @Test
    public void importedStateIsSavedBySaveStates() throws Exception {
        importFrontData(3);
        success(StartedServer.admin("serverUpgrade", "buildUpgradeReport", "<args/>"));
        String saved = stored();
        // The revision varies from run to run, so the text is compared from the first colon on.
        // With exactly one row this tail must be ":3 ". A second row would add more text and fail
        // the check.
        assertEquals(saved, ":3 ", saved.substring(saved.indexOf(':')));

        importFrontData(7);
        // The new count 7 must not appear yet: the stored text is still identical to the one saved
        // after the first report.
        assertEquals(saved, stored());
        success(StartedServer.admin("serverUpgrade", "buildUpgradeReport", "<args/>"));
        String resaved = stored();
        assertEquals(resaved, ":7 ", resaved.substring(resaved.indexOf(':')));
    }
}
