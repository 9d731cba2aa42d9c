/*
 * Drives the customer, customer event and announcement services of a running server over its
 * servlet. Most calls go through StartedServer.admin; the bulk consent call is posted directly so
 * that extra headers can be set. The server starts with a 1 MB saved-image limit, which the
 * announcement test exceeds on purpose.
 */
package resto.front;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.StartedServer.Answer;
import resto.rpc.RPCHeaders;
import resto.rpc.ServicesServlet;
import resto.utils.HashUtils;

/**
 * Гости, их события и объявления через сервлет на запущенном сервере.
 */
public class FrontCustomerServicesTest {

    /**
     * Used as the author of every announcement and as the user asking for front announcements.
     */
    private static final String ADMIN_ID = "c4b31f9c-e6ad-4806-941c-fd3c2736aaa5";

    @BeforeClass
    public static void start() throws Exception {
        // предел объявления 1 МБ
        StartedServer.start("saved-image-max-size-mb", "1");
    }

    /**
     * Builds a saveCustomer argument with provided personal data and a single main phone.
     */
    private static String customer(String id, String name, String phone) {
        return "<args><customer eid=\"" + id + "\"><personalDataStatus>PROVIDED</personalDataStatus><name>" + name
                + "</name><phones><i><phoneNumber>" + phone + "</phoneNumber><isMain>true</isMain></i></phones></customer></args>";
    }

    @Test
    public void customer() throws Exception {
        String ivan = "c0000000-0000-0000-0000-0000000000c1";
        String anna = "c0000000-0000-0000-0000-0000000000c2";
        success(StartedServer.admin("customer", "saveCustomer", customer(ivan, "Иван", "+79001234567")));
        success(StartedServer.admin("customer", "saveCustomer", customer(anna, "Анна", "+79007654321")));
        // The search is by phone only, and it must return Анна's id and name.
        Answer found = success(StartedServer.admin("customer", "searchCustomer", "<args><request><phone>+79007654321</phone></request></args>"));
        assertTrue(found.body, found.body.contains("eid=\"" + anna + "\"") && found.body.contains("<name>Анна</name>"));

        // массовое согласие на обработку данных: клиент передаёт идентификатор вызова
        String consent = StartedServer.post(new ServicesServlet(), "/services/customer?methodName=setCustomerConsentDates",
                "<args><customerIdsFilterInfo><customerIds><i>" + ivan + "</i><i>" + anna + "</i></customerIds><localRevision>"
                        + Long.MAX_VALUE + "</localRevision></customerIdsFilterInfo><consentDateFrom>2026-01-01T00:00:00.000Z</consentDateFrom>"
                        + "<consentDateTo>2027-01-01T00:00:00.000Z</consentDateTo></args>",
                RPCHeaders.LOGIN.getName(), StartedServer.ADMIN, RPCHeaders.PASSWORD_HASH.getName(), HashUtils.sha1Hash(StartedServer.ADMIN),
                RPCHeaders.CORRELATION_ID.getName(), UUID.randomUUID().toString()).getContentAsString();
        // The call returns 2, which matches the two customer ids sent.
        assertTrue(consent, consent.contains("<returnValue>2</returnValue>"));
        Answer consented = success(StartedServer.admin("customer", "getCustomers", "<args><customersIds><i>" + ivan + "</i></customersIds></args>"));
        // Setting consent dates also sets the consent flag, and the end date comes back as sent.
        assertEquals("true", consented.get("personalDataConsent"));
        assertEquals("2027-01-01T00:00:00.000Z", consented.get("consentDateTo"));

        success(StartedServer.admin("customer", "setCustomersDeleted", "<args><customerId><i>" + ivan + "</i><i>" + anna + "</i></customerId><deleted>true</deleted></args>"));
        Answer both = success(StartedServer.admin("customer", "getCustomers", "<args><customersIds><i>" + ivan + "</i><i>" + anna + "</i></customersIds></args>"));
        // Counts occurrences by splitting: one body holding the tag twice splits into 3 parts,
        // giving 2. Limit -1 keeps a trailing empty part, so a tag at the very end is still
        // counted.
        assertEquals(both.body, 2, both.body.split("<deleted>true</deleted>", -1).length - 1);

        // The id was never saved, and the error text must name it.
        Answer missing = StartedServer.admin("customer", "setCustomerDeleted",
                "<args><customerId>c0000000-0000-0000-0000-0000000000c9</customerId><deleted>false</deleted></args>");
        assertTrue(missing.toString(), missing.body.contains("Cannot find customer with id c0000000-0000-0000-0000-0000000000c9"));
    }

    @Test
    public void customerEvents() throws Exception {
        success(StartedServer.admin("CustomerEvents", "fireCustomersListExcelExported", "<args/>"));
        // Revision -1 reads the whole event log, where the export just fired must appear with its
        // event type.
        Answer events = success(StartedServer.admin("events", "getEventsByRevision", "<args><fromRevision>-1</fromRevision></args>"));
        assertTrue(events.body, events.body.contains("<eventType>customersListExcelExport</eventType>"));
    }

    /**
     * Builds one announcement item with a wide date range. It is always visible in the office and
     * visible in front only when front is true. The text goes into both the formatted and plain
     * fields.
     */
    private static String announcement(String id, boolean front, String text) {
        return "<i eid=\"" + id + "\"><dateFrom>2020-01-01T00:00:00.000Z</dateFrom><dateTo>2100-01-01T00:00:00.000Z</dateTo><properties>"
                + "<visibleInFront>" + front + "</visibleInFront><visibleInOffice>true</visibleInOffice></properties><textFormatted>"
                + text + "</textFormatted><textPlain>" + text + "</textPlain><createdInfo><date>2026-12-01T00:00:00.000Z</date><user>"
                + ADMIN_ID + "</user></createdInfo></i>";
    }

    @Test
    public void announcements() throws Exception {
        success(StartedServer.admin("announcements", "saveOrUpdateAnnouncements", "<args><announcements>"
                + announcement("a0000000-0000-0000-0000-000000000001", true, "Собрание")
                + announcement("a0000000-0000-0000-0000-000000000002", false, "Инвентаризация") + "</announcements></args>"));
        Answer office = success(StartedServer.admin("announcements", "getAnnouncementsOffice", "<args/>"));
        // The office list shows both announcements, whatever their front flag.
        assertTrue(office.body, office.body.contains("Собрание") && office.body.contains("Инвентаризация"));
        Answer front = success(StartedServer.admin("announcements", "getAnnouncementsFront", "<args><user>" + ADMIN_ID + "</user></args>"));
        // Front shows only the announcement marked visible in front.
        assertTrue(front.body, front.body.contains("Собрание") && !front.body.contains("Инвентаризация"));

        StringBuilder big = new StringBuilder();
        // Appends 10 characters while the length is at most 1,048,576. The last append takes it
        // from 1,048,570 to 1,048,580, just over 1 MB of ASCII text, which also goes into both
        // text fields.
        while (big.length() <= 1024 * 1024) {
            big.append("0123456789");
        }
        Answer tooBig = StartedServer.admin("announcements", "saveOrUpdateAnnouncements",
                "<args><announcements>" + announcement("a0000000-0000-0000-0000-000000000003", true, big.toString()) + "</announcements></args>");
        // The oversized announcement is refused with DISPLAYABLE_ERROR, which checks the limit set
        // at start.
        assertEquals("DISPLAYABLE_ERROR", tooBig.get("resultStatus"));
    }
}
