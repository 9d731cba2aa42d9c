/*
 * Drives card processing, payment-related settings, currency, rate and service fee admin services
 * of a running server over its servlet. Changes are made through the service under test and then
 * read back, either through getEntitiesByIds via stored() or through the service's own query
 * method. Validation failures are checked through a DISPLAYABLE_ERROR result status instead of
 * success.
 */
package resto.front;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Настройки карточных систем, валюты, курсы и сервисные сборы через сервлет на запущенном сервере.
 */
public class FrontCardServicesTest {

    /** Счёт плана счетов новой базы. */
    private static final String ACCOUNT = "4e177f8f-1d90-3634-9079-ed2d28d397fa";

    /**
     * Default server start; no extra settings are needed for these services.
     */
    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /**
     * Joins the ids into one list, so ids a and b become "<i>a</i><i>b</i>", and returns the raw
     * response body for substring checks.
     */
    private static String stored(String... ids) throws Exception {
        return success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>" + String.join("</i><i>", ids) + "</i></ids></args>")).body;
    }

    /**
     * The HoistMapping id is not known beforehand. It is taken from an update of that class from
     * revision -1: the regex captures the text after cls="HoistMapping"> up to the next '<'. If
     * there is no match, the test fails and shows the body.
     */
    private static String hoistMappingId() throws Exception {
        Answer update = success(StartedServer.admin("entities", "getEntitiesUpdate",
                "<args><fromRevision>-1</fromRevision><classNames><i>resto.front.card_processing.hoist.HoistMapping</i></classNames></args>"));
        Matcher id = Pattern.compile("cls=\"HoistMapping\">([^<]+)<").matcher(update.body);
        assertTrue(update.body, id.find());
        return id.group(1);
    }

    /**
     * Builds an updateMapping argument in which only the custom display name is set.
     */
    private static String mapping(String cls, String id, String name) {
        return "<args><mapping cls=\"" + cls + "\" eid=\"" + id + "\"><name><customValue>" + name + "</customValue></name></mapping></args>";
    }

    @Test
    public void card_processing() throws Exception {
        String id = hoistMappingId();
        // card_processing and hoist edit the same HoistMapping entity through two service names,
        // so each test checks only its own name value.
        success(StartedServer.admin("card_processing", "updateMapping", mapping("HoistMapping", id, "Карты через общий сервис")));
        assertTrue(stored(id).contains("<customValue>Карты через общий сервис</customValue>"));
    }

    @Test
    public void hoist() throws Exception {
        String id = hoistMappingId();
        success(StartedServer.admin("hoist", "updateMapping", mapping("HoistMapping", id, "Hoist")));
        assertTrue(stored(id).contains("<customValue>Hoist</customValue>"));
    }

    @Test
    public void edelweiss() throws Exception {
        String id = "e0000000-0000-0000-0000-000000000002";
        success(StartedServer.admin("edelweiss", "updateMapping", mapping("EdelweissMapping", id, "Edelweiss")));
        assertTrue(stored(id).contains("<customValue>Edelweiss</customValue>"));
    }

    @Test
    public void epitome() throws Exception {
        String id = "e0000000-0000-0000-0000-000000000001";
        success(StartedServer.admin("epitome", "updateMapping", mapping("EpitomeMapping", id, "Epitome")));
        assertTrue(stored(id).contains("<customValue>Epitome</customValue>"));
    }

    @Test
    public void card5Settings() throws Exception {
        String first = "e0000000-0000-0000-0000-000000000003";
        String type = "e0000000-0000-0000-0000-000000000009";
        // The payment type is created first because the Card5 settings below refer to it as both
        // relatedType and relatedTypeForDiscount.
        success(StartedServer.admin("accounts", "addPaymentType", "<args><paymentType cls=\"ExternalApiPaymentType\" eid=\"" + type + "\"><name><customValue>Card5"
                + "</customValue></name><paymentGroup>NON_CASH</paymentGroup><cashReceiptAccount>" + ACCOUNT + "</cashReceiptAccount></paymentType><LocalId null=\"true\"/></args>"));
        // Two %s slots take the settings id and the main server address; the payment type is fixed
        // for both saves.
        String settings = "<args><iikoCard5Settings cls=\"IikoCard5Settings\" eid=\"%s\"><mainServerAddress>%s</mainServerAddress><relatedType>" + type
                + "</relatedType><relatedTypeForDiscount>" + type + "</relatedTypeForDiscount></iikoCard5Settings></args>";
        success(StartedServer.admin("iikoCard5Settings", "updateOrCreateIikoCard5Settings", String.format(settings, first, "http://127.0.0.1:9900")));
        // вторые настройки того же типа оплаты переписывают первые
        success(StartedServer.admin("iikoCard5Settings", "updateOrCreateIikoCard5Settings",
                String.format(settings, "e0000000-0000-0000-0000-000000000004", "http://127.0.0.1:9901")));
        String body = stored(first, "e0000000-0000-0000-0000-000000000004");
        // The second address must be stored, while the second id appears nowhere in the result, so
        // no separate entity was kept for it.
        assertTrue(body, body.contains("<mainServerAddress>http://127.0.0.1:9901</mainServerAddress>") && !body.contains("000000000004"));
    }

    @Test
    public void net() throws Exception {
        String first = "e0000000-0000-0000-0000-000000000005";
        String settings = "<args><iikoNetSettings cls=\"IikoNetSettings\" eid=\"%s\"><iikoNetServiceAddress>http://127.0.0.1:9902</iikoNetServiceAddress>"
                + "<iikoNetId>%s</iikoNetId></iikoNetSettings></args>";
        // Same pattern as Card5: the second save under a new id must land on the first entity,
        // which ends up with org2.
        success(StartedServer.admin("iikoNet", "updateOrCreateIikoNetSettings", String.format(settings, first, "org1")));
        success(StartedServer.admin("iikoNet", "updateOrCreateIikoNetSettings", String.format(settings, "e0000000-0000-0000-0000-000000000006", "org2")));
        String body = stored(first, "e0000000-0000-0000-0000-000000000006");
        assertTrue(body, body.contains("<iikoNetId>org2</iikoNetId>") && !body.contains("000000000006"));
    }

    @Test
    public void currency() throws Exception {
        String gbp = "cc000000-0000-0000-0000-000000000001";
        success(StartedServer.admin("currency", "saveCurrencyEntity", "<args><currency cls=\"CurrencyEntity\" eid=\"" + gbp
                + "\"><isoName>GBP</isoName><shortName>L</shortName><code>826</code></currency></args>"));
        // A second currency with the same ISO code is rejected even though it has a different id
        // and fewer fields.
        Answer same = StartedServer.admin("currency", "saveCurrencyEntity",
                "<args><currency cls=\"CurrencyEntity\" eid=\"cc000000-0000-0000-0000-000000000009\"><isoName>GBP</isoName></currency></args>");
        assertEquals(same.toString(), "DISPLAYABLE_ERROR", same.get("resultStatus"));
        // Deleting marks the currency deleted instead of removing it, so stored() can still read
        // it.
        success(StartedServer.admin("currency", "deleteOrRestore", "<args><currency>" + gbp + "</currency><delete>true</delete></args>"));
        assertTrue(stored(gbp).contains("<deleted>true</deleted>"));
    }

    @Test
    public void currencyRate() throws Exception {
        String eur = "cc000000-0000-0000-0000-000000000002";
        success(StartedServer.admin("currency", "saveCurrencyEntity", "<args><currency cls=\"CurrencyEntity\" eid=\"" + eur
                + "\"><isoName>EUR</isoName><shortName>E</shortName><code>978</code></currency></args>"));
        // Slots are rate id, start date and rate value.
        String rate = "<i eid=\"%s\"><dateFrom>%s</dateFrom><currency>" + eur + "</currency><rate>%s</rate></i>";
        success(StartedServer.admin("currencyRate", "applyChanges", "<args><ratesToInsert>"
                + String.format(rate, "ca000000-0000-0000-0000-000000000001", "2026-01-01T00:00:00.000Z", "1.25")
                + String.format(rate, "ca000000-0000-0000-0000-000000000002", "2026-06-01T00:00:00.000Z", "1.3")
                + "</ratesToInsert><ratesToUpdate/><ratesToDelete/></args>"));
        Answer rates = success(StartedServer.admin("currencyRate", "getRates", "<args><dateFrom>2026-03-01T00:00:00.000Z</dateFrom>"
                + "<dateTo>2026-04-01T00:00:00.000Z</dateTo><currency>" + eur + "</currency></args>"));
        // The query window falls between the two start dates. The earlier rate (1.25) is still in
        // effect inside it, so it is returned; the later one (1.3) starts after the window and
        // must not be.
        assertTrue(rates.body, rates.body.contains("<rate>1.25</rate>") && !rates.body.contains("<rate>1.3</rate>"));
    }

    @Test
    public void serviceFee() throws Exception {
        // Slots are id, name, strategy and the system flag.
        String fee = "<args><serviceFee cls=\"ServiceFee\" eid=\"%s\"><name><customValue>%s</customValue></name><account>" + ACCOUNT
                + "</account><strategy>%s</strategy><system>%s</system></serviceFee></args>";
        String system = "5f000000-0000-0000-0000-000000000001";
        String rounding = "5f000000-0000-0000-0000-000000000002";
        // The first fee is saved as a system fee, the second as an ordinary one.
        success(StartedServer.admin("serviceFee", "addServiceFee", String.format(fee, system, "Обслуживание", "SERVICE_CHARGE", true)));
        success(StartedServer.admin("serviceFee", "addServiceFee", String.format(fee, rounding, "Округление", "ROUNDING_DOWN", false)));
        success(StartedServer.admin("serviceFee", "updateServiceFee", String.format(fee, rounding, "Округление цены", "ROUNDING_PRICE_PER_UNIT", false)));
        success(StartedServer.admin("serviceFee", "deleteServiceFees", "<args><products><i>" + rounding + "</i></products></args>"));
        // Deleting the system fee is refused with DISPLAYABLE_ERROR, while the ordinary one was
        // deleted above without error.
        Answer systemFee = StartedServer.admin("serviceFee", "deleteServiceFees", "<args><products><i>" + system + "</i></products></args>");
        assertEquals(systemFee.toString(), "DISPLAYABLE_ERROR", systemFee.get("resultStatus"));

        Answer fees = success(StartedServer.admin("serviceFee", "getServiceFees", "<args/>"));
        // The list still contains the deleted fee alongside the system fee.
        assertTrue(fees.body, fees.body.contains(system) && fees.body.contains(rounding));
        String body = stored(rounding);
        // The deleted fee keeps the name and strategy from its last update.
        assertTrue(body, body.contains("Округление цены") && body.contains("ROUNDING_PRICE_PER_UNIT") && body.contains("<deleted>true</deleted>"));
    }
}
