/*
 * Starts the program and saves a currency. It then calls currencyRate.applyChanges with two
 * inserts, the second with a negative rate, and expects the whole call to be refused. The refusal
 * text must start with the argument path and list index, and getRates must return nothing
 * afterwards. The valid rate sent alone is then stored.
 */
package resto.rpc;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/** Аргументы удалённого вызова проверяются до выполнения метода: неверные отклоняются с текстом проверки. */
public class ServiceArgumentsValidationTest {

    private static final String NOK = "cc000000-0000-0000-0000-000000000003";
    /**
     * Fill-in order is eid, dateFrom, rate; the currency is always the one saved in the test.
     */
    private static final String RATE = "<i eid=\"%s\"><dateFrom>%s</dateFrom><currency>" + NOK + "</currency><rate>%s</rate></i>";
    /**
     * A rate that passes validation, reused in the refused call and then sent alone.
     */
    private static final String GOOD = String.format(RATE, "ca000000-0000-0000-0000-000000000011", "2026-01-01T00:00:00.000Z", "8.7");

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static Answer apply(String rates) throws Exception {
        // Update and delete lists are sent empty, so only the inserts are checked.
        return StartedServer.admin("currencyRate", "applyChanges", "<args><ratesToInsert>" + rates + "</ratesToInsert><ratesToUpdate/><ratesToDelete/></args>");
    }

    private static String rates() throws Exception {
        // Returns the returnValue text of getRates for a window around both rate dates.
        return success(StartedServer.admin("currencyRate", "getRates", "<args><dateFrom>2025-01-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2027-01-01T00:00:00.000Z</dateTo><currency>" + NOK + "</currency></args>")).get("returnValue");
    }

    @Test
    public void negativeRateRefused() throws Exception {
        success(StartedServer.admin("currency", "saveCurrencyEntity", "<args><currency cls=\"CurrencyEntity\" eid=\"" + NOK
                + "\"><isoName>NOK</isoName><shortName>kr</shortName><code>578</code></currency></args>"));
        // The negative rate is element 1 of the list, which appears in the message as "[1]" after
        // "ratesToInsert".
        Answer refused = apply(GOOD + String.format(RATE, "ca000000-0000-0000-0000-000000000012", "2026-06-01T00:00:00.000Z", "-5"));
        assertEquals(refused.toString(), "DISPLAYABLE_ERROR", refused.get("resultStatus"));
        String error = refused.get("errorString");
        assertTrue(error, error.startsWith("ratesToInsert: [1]: Incorrect rate -5") && error.endsWith("Currency rates must be positive."));
        // The valid first rate is not stored either, because the whole call was refused.
        assertEquals("", rates());

        success(apply(GOOD));
        // The same rate sent alone is accepted and appears in getRates.
        assertTrue(rates().contains("<rate>8.7</rate>"));
    }
}
