/*
 * Drives the city, street and KLADR admin services of a running server over its servlet. A local
 * address server answers the KLADR lookups from a data file. The city Tver is saved once for the
 * whole class, and the street helper and the KLADR tests depend on it. JUnit does not fix test
 * order, so each test uses its own cities and street ids to keep shared server state from
 * colliding.
 */
package resto.front;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.AddressStandInServer;
import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Адресные сервисы фронта через сервлет на запущенном сервере: города, улицы и КЛАДР (заменитель из stubs/ на этой
 * машине).
 */
public class FrontAddressServicesTest {

    /**
     * Local id of the Tver city saved in start; street() ties every street it builds to this city.
     */
    private static final String TVER = "c1000000-0000-0000-0000-000000000001";
    /**
     * KLADR code that the address server returns for Tver, used both to check search results and
     * to link a local city during synchronization.
     */
    private static final String TVER_KLADR = "6900000100000";

    private static AddressStandInServer standIn;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 leaves the port choice to the server, so the real port is read back to build the
        // base URL.
        standIn = AddressStandInServer.start(0, "stubs/address-stand-in.txt");
        String base = "http://127.0.0.1:" + standIn.getPort();
        // Arguments come in key/value pairs. The KLADR URI is a format string whose two %s slots
        // take the token and key given next, so every KLADR request from the server goes to the
        // local address server.
        StartedServer.start("kladr-api-uri", base + "/kladr?token=%s&key=%s", "kladr-api-token", "token",
                "kladr-api-key", "key", "kladr-api-connect-timeout", "3000", "kladr-api-read-timeout", "3000");
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + TVER + "\"><name>Тверь</name></city></args>"));
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    private static String street(String id, String name) {
        return "<args><street eid=\"" + id + "\"><name>" + name + "</name><city>" + TVER + "</city></street></args>";
    }

    @Test
    public void city() throws Exception {
        String klin = "c1000000-0000-0000-0000-000000000002";
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + klin + "\"><name>Клин</name></city></args>"));
        // The name differs from the saved "Клин" only in case, and it is still rejected as a
        // duplicate.
        Answer same = StartedServer.admin("city", "saveCity",
                "<args><city cls=\"City\" eid=\"c1000000-0000-0000-0000-000000000003\"><name>клин</name></city></args>");
        assertEquals(same.toString(), "DISPLAYABLE_ERROR", same.get("resultStatus"));

        success(StartedServer.admin("city", "setCitiesDeleted", "<args><citiesIds><i>" + klin + "</i></citiesIds><deleted>true</deleted></args>"));
        // After deletion the city is still fetched by id, with its name intact and the deleted
        // flag set.
        Answer stored = success(StartedServer.admin("entities", "getEntitiesByIds", "<args><ids><i>" + klin + "</i></ids></args>"));
        assertTrue(stored.body, stored.body.contains("<name>Клин</name>") && stored.body.contains("<deleted>true</deleted>"));
    }

    @Test
    public void street() throws Exception {
        success(StartedServer.admin("street", "saveStreet", street("51000000-0000-0000-0000-000000000001", "Гоголя")));
        success(StartedServer.admin("street", "saveStreet", street("51000000-0000-0000-0000-000000000002", "Пушкина")));
        // Same street name in the same city under a new id is rejected like a duplicate city.
        Answer same = StartedServer.admin("street", "saveStreet", street("51000000-0000-0000-0000-000000000003", "Гоголя"));
        assertEquals(same.toString(), "DISPLAYABLE_ERROR", same.get("resultStatus"));

        // The search is by city name and street name, not ids, and must find only the matching
        // street's id.
        Answer found = success(StartedServer.admin("street", "searchStreet", "<args><request><city>Тверь</city><name>Пушкина</name></request></args>"));
        assertTrue(found.body, found.body.contains("eid=\"51000000-0000-0000-0000-000000000002\""));
        success(StartedServer.admin("street", "setStreetsDeleted",
                "<args><streetId><i>51000000-0000-0000-0000-000000000001</i></streetId><deleted>true</deleted></args>"));
        Answer deleted = success(StartedServer.admin("street", "getStreet", "<args><streetId>51000000-0000-0000-0000-000000000001</streetId></args>"));
        assertEquals("true", deleted.get("deleted"));
    }

    @Test
    public void kladrService() throws Exception {
        // A two-letter partial name is enough to return Tver's KLADR code; Klin must not appear in
        // the result.
        Answer cities = success(StartedServer.admin("kladrService", "getCitiesByName", "<args><cityName>тв</cityName></args>"));
        assertTrue(cities.body, cities.body.contains("<id>" + TVER_KLADR + "</id>") && !cities.body.contains("Клин"));

        String city = "c1000000-0000-0000-0000-000000000005";
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + city + "\"><name>Тверь КЛАДР</name></city></args>"));
        success(StartedServer.admin("street", "saveStreet", "<args><street eid=\"51000000-0000-0000-0000-000000000005\"><name>улица Мира</name><city>"
                + city + "</city></street></args>"));
        // The same arguments serve both steps: a check first, then the confirm call that actually
        // synchronizes.
        String args = "<args><cityId>" + city + "</cityId><kladrCityId>" + TVER_KLADR + "</kladrCityId></args>";
        Answer check = success(StartedServer.admin("kladrService", "synchronizeCityWithKladr", args));
        // The check only reports: the city already has one street, and KLADR holds 3 for that
        // code.
        assertEquals("true", check.get("alreadyExistStreets"));
        assertEquals("3", check.get("kladrStreetsAmount"));
        Answer sync = success(StartedServer.admin("kladrService", "confirmSynchronizeCityWithKladr", args));
        // Of the local streets, one ("улица Мира") is matched to a KLADR street on confirm.
        assertEquals("1", sync.get("matchedRmsStreetsAmount"));
        Answer streets = success(StartedServer.admin("street", "getStreets", "<args><revision>-1</revision></args>"));
        // Revision -1 asks for all streets; a street imported from KLADR shows up with its KLADR
        // code as externalId.
        assertTrue(streets.body, streets.body.contains("<externalId>69000001000002</externalId>") && streets.body.contains("Советская"));
    }

    @Test
    public void kladrMatchedStreetKeepsType() throws Exception {
        String city = "c1000000-0000-0000-0000-000000000006";
        String street = "51000000-0000-0000-0000-000000000006";
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + city + "\"><name>Тверь Ленина</name></city></args>"));
        success(StartedServer.admin("street", "saveStreet", "<args><street eid=\"" + street + "\"><name>проспект Ленина</name><city>"
                + city + "</city></street></args>"));
        success(StartedServer.admin("kladrService", "confirmSynchronizeCityWithKladr",
                "<args><cityId>" + city + "</cityId><kladrCityId>" + TVER_KLADR + "</kladrCityId></args>"));
        Answer renamed = success(StartedServer.admin("street", "getStreet", "<args><streetId>" + street + "</streetId></args>"));
        // Matching a street named with its type first ("проспект Ленина") renames it to the KLADR
        // order, type after the name, while keeping the type word.
        assertTrue(renamed.body, renamed.body.contains("<name>Ленина проспект</name>"));
    }
}
