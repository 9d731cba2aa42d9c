package resto.back.sales;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.accounting.ChartOfAccounts;
import resto.front.CafeSetup;

/**
 * Приёмка закрытой кассовой смены через сервлет: принять, отменить приёмку, принять снова.
 */
public class SessionAcceptanceUndoTest {

    private static final String SESSION = "<session><id>41414141-0000-0000-0000-000000000003</id><number>3</number></session>";
    private static final String EVENT = "41414141-0000-0000-0000-000000000004";
    private static final String DOCUMENT = "41414141-0000-0000-0000-000000000007";

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    @Test
    public void acceptUndoAccept() throws Exception {
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        String cash = accounts.getCashInTheWay().getId().toString();
        // смена, открытая и закрытая на кассе, с оплатой картой на 100 - так их выгружает фронт
        success(StartedServer.admin("frontUpdate", "performBatchUpdate", "<args><update><i cls=\"CloseSessionEvent\" eid=\"" + EVENT
                + "\"><date>2026-12-12T11:00:00.000Z</date>" + SESSION + "<sessionNumber>3</sessionNumber><openDate>2026-12-12T11:00:00.000Z"
                + "</openDate><closeDate>2026-12-12T13:00:00.000Z</closeDate></i><i cls=\"CardOrderTransaction\" eid=\"41414141-0000-0000-0000-000000000005\">"
                + "<date>2026-12-12T12:00:00.000Z</date><type>CARD</type><from><account>" + accounts.getRevenueIncoming().getId() + "</account>"
                + "<amount>100</amount></from><to><account>" + cash + "</account><amount>100</amount></to><sum>100</sum>"
                + "<sessionId>41414141-0000-0000-0000-000000000003</sessionId></i></update></args>"));
        assertEquals("true", success(StartedServer.admin("sessions", "canAcceptSession",
                "<args><sessionId>41414141-0000-0000-0000-000000000003</sessionId></args>")).get("returnValue"));
        // по факту 90: приёмка проводит недостачу 10
        String document = "<document cls=\"ClosedSessionDocument\" eid=\"" + DOCUMENT + "\">" + SESSION + "<accountShortage>"
                + accounts.getOtherExpense().getId() + "</accountShortage><items><i cls=\"ClosedSessionDocumentItem\" eid=\"41414141-0000-0000-0000-000000000008\">"
                + "<document>" + DOCUMENT + "</document><transactionId>41414141-0000-0000-0000-000000000005</transactionId><sumReal>90</sumReal>"
                + "<accountOverride>" + cash + "</accountOverride><conceptionOverride><enabled>false</enabled></conceptionOverride>"
                + "<cashFlowCategoryOverride><enabled>false</enabled></cashFlowCategoryOverride><status>ACCEPTED</status></i></items>"
                + "<dateIncoming>2026-12-12T13:00:00.000Z</dateIncoming><documentNumber>3</documentNumber><status>NEW</status></document>";

        assertEquals("ACCEPTED", save(document, true));
        assertEquals("1 1 true", stored());
        assertEquals("UNACCEPTED", save(document, false));
        assertEquals("0 null false", stored());
        assertEquals("ACCEPTED", save(document, true));
        assertEquals("1 1 true", stored());
    }

    private static String save(String document, boolean withProcessing) throws Exception {
        return success(StartedServer.admin("sessions", "saveClosedSessionDocument",
                "<args>" + document + "<withProcessing>" + withProcessing + "</withProcessing></args>")).get("returnValue");
    }

    /** Из базы: число проводок документа, статус события закрытия и есть ли у него дата приёмки. */
    private static String stored() throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("db-user-connection-url"));
             PreparedStatement query = connection.prepareStatement("SELECT (SELECT count(*) FROM accountingtransaction WHERE documentid = ?::uuid),"
                     + " sessionstatus, acceptdate IS NOT NULL FROM useractionevent WHERE id = ?::uuid")) {
            query.setString(1, DOCUMENT);
            query.setString(2, EVENT);
            ResultSet row = query.executeQuery();
            assertTrue(row.next());
            return row.getInt(1) + " " + row.getString(2) + " " + row.getBoolean(3);
        }
    }
}
