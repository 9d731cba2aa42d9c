package resto.front;

import static org.junit.Assert.*;
import static resto.StartedServer.success;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import address.AddressStandInServer;
import resto.StartedServer;
import resto.StartedServer.Answer;

/**
 * Сервисы доставки через сервлет на запущенном сервере: причины отмены, терминалы доставки, зоны доставки адреса
 * и тепловая карта. Геокодер — заменитель из stubs/ на этой машине.
 */
public class FrontDeliveryServicesTest {

    /** Ограничения доставки новой базы. */
    private static final String RESTRICTIONS = "beda4d50-44b7-3653-bf34-16a31ca1a376";
    /**
     * Id of the city entity that the heat map test saves under the name Тверь and then makes the
     * default city of the delivery settings.
     */
    private static final String TVER = "c1000000-0000-0000-0000-000000000001";

    private static AddressStandInServer standIn;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads the one it chose. Addresses
        // are answered from the listed stubs file.
        standIn = AddressStandInServer.start(0, "stubs/address-stand-in.txt");
        StartedServer.start("osm-geocode-uri-format", "http://127.0.0.1:" + standIn.getPort() + "/osm?format=json&addressdetails=1&q=%s");
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    /** Зона "Центр" вокруг Твери. */
    private static void setDeliveryZone() throws Exception {
        // Saves one zone named Центр as a rectangle with x from 56.80 to 56.90 and y from 35.80 to
        // 36.00. The geocoded point 56.852 and 35.901 lies inside it, and the point 55.75 and 37.6
        // lies outside, since 55.75 is below 56.80.
        success(StartedServer.admin("restoSetup", "updateDeliveryRestrictions", "<args><deliveryRestrictions cls=\"DeliveryRestrictions\" eid=\""
                + RESTRICTIONS + "\"><deliveryZones><i><name>Центр</name><coordinates><i><x>56.80</x><y>35.80</y></i><i><x>56.90</x><y>35.80</y></i>"
                + "<i><x>56.90</x><y>36.00</y></i><i><x>56.80</x><y>36.00</y></i></coordinates></i></deliveryZones></deliveryRestrictions>"
                + "<autoAssignSettings cls=\"AutoAssignDeliveryTerminalSettings\" eid=\"a5000000-0000-0000-0000-000000000001\"/></args>"));
    }

    /**
     * Returns only the zones field. The point argument is a ready XML fragment that goes right
     * after the address, so callers pass either an explicit point or a null one.
     */
    private static String zones(String address, String point) throws Exception {
        return success(StartedServer.admin("deliveryOrderGeocode", "findDeliveryZones", "<args><deliveryAddress>" + address
                + "</deliveryAddress>" + point + "</args>")).get("zones");
    }

    @Test
    public void delivery() throws Exception {
        // Has two slots, filled in order with the cause eid and its name.
        String cause = "<i cls=\"DeliveryCancelCause\" eid=\"%s\"><name>%s</name></i>";
        success(StartedServer.admin("delivery", "updateDeliveryCancelCauses", "<args><causes>"
                + String.format(cause, "dc000000-0000-0000-0000-000000000001", "Гость отказался")
                + String.format(cause, "dc000000-0000-0000-0000-000000000002", "Нет курьера") + "</causes></args>"));
        // Reads both causes back by id, to show they were stored and not only accepted.
        Answer stored = success(StartedServer.admin("entities", "getEntitiesByIds",
                "<args><ids><i>dc000000-0000-0000-0000-000000000001</i><i>dc000000-0000-0000-0000-000000000002</i></ids></args>"));
        assertTrue(stored.body, stored.body.contains("<name>Гость отказался</name>") && stored.body.contains("<name>Нет курьера</name>"));
    }

    @Test
    public void deliveryTerminal() throws Exception {
        Answer terminals = success(StartedServer.admin("deliveryTerminal", "getAllDeliveryTerminals", "<args><revision>-1</revision></args>"));
        // An empty returnValue means no delivery terminals are known yet.
        assertEquals("", terminals.get("returnValue"));
        // без лицензии модулей доставки терминал не регистрируется
        Answer register = StartedServer.admin("deliveryTerminal", "setDeliveryTerminalRegistered",
                "<args><deliveryTerminalId>d7000000-0000-0000-0000-000000000001</deliveryTerminalId><registered>true</registered></args>");
        // This call is not wrapped in success because it is meant to fail, and only its error text
        // is checked.
        assertEquals("Module CALL_CENTER or DELIVERY are not licensed.", register.get("errorString"));
    }

    @Test
    public void deliveryOrderGeocode() throws Exception {
        Answer point = success(StartedServer.admin("deliveryOrderGeocode", "getSinglePoint",
                "<args><deliveryAddress>Тверь, улица Мира, 5</deliveryAddress></args>"));
        assertEquals("56.852", point.get("latitude"));
        assertEquals("35.901", point.get("longitude"));
        Answer nowhere = success(StartedServer.admin("deliveryOrderGeocode", "getSinglePoint", "<args><deliveryAddress>Нигде, 1</deliveryAddress></args>"));
        // The call still succeeds as a request; the not-found case is reported in a flag rather
        // than as an error status.
        assertEquals("true", nowhere.get("addressNotFoundError"));

        // Zones must be saved before findDeliveryZones is asked, or both lookups below would come
        // back empty.
        setDeliveryZone();
        // The point is null, so the zone here can only come from the address. That address
        // resolves inside the Центр rectangle.
        assertEquals("<i>Центр</i>", zones("Тверь, проспект Ленина, 1", "<deliveryAddressPoint null=\"true\"/>"));
        // Here an explicit point is given, and it falls outside the rectangle, so no zone is
        // returned.
        assertEquals("", zones("Москва", "<deliveryAddressPoint><x>55.75</x><y>37.6</y></deliveryAddressPoint>"));
    }

    @Test
    public void deliveryHeatMapInfoCalculate() throws Exception {
        // The same arguments are used for both heat map calls: a one-year window, 500-metre cells
        // and the delivery amount report.
        String args = "<args><dateFrom>2026-01-01T00:00:00.000Z</dateFrom><dateTo>2027-01-01T00:00:00.000Z</dateTo>"
                + "<polygonSideInMeters>500</polygonSideInMeters><heatMapReportType>DELIVERY_AMOUNT</heatMapReportType>"
                + "<marketingSource null=\"true\"/></args>";
        // Saves the restrictions with no zones at all, so the first heat map reports that zones
        // are not configured, whatever zone another test left behind.
        success(StartedServer.admin("restoSetup", "updateDeliveryRestrictions", "<args><deliveryRestrictions cls=\"DeliveryRestrictions\" eid=\""
                + RESTRICTIONS + "\"/><autoAssignSettings cls=\"AutoAssignDeliveryTerminalSettings\" eid=\"a5000000-0000-0000-0000-000000000001\"/></args>"));
        assertEquals("false", success(StartedServer.admin("deliveryHeatMapInfoCalculate", "getDeliveryHeatMap", args)).get("isDeliveryZonesConfigurated"));

        // зоны есть, закрытых доставок нет: карта по центру города по умолчанию
        setDeliveryZone();
        success(StartedServer.admin("city", "saveCity", "<args><city cls=\"City\" eid=\"" + TVER + "\"><name>Тверь</name></city></args>"));
        // Fetches every DeliverySettings change from revision -1, because the settings eid is not
        // known to the test.
        Answer update = success(StartedServer.admin("entities", "getEntitiesUpdate",
                "<args><fromRevision>-1</fromRevision><classNames><i>resto.front.delivery.DeliverySettings</i></classNames></args>"));
        // Captures the text right after the DeliverySettings opening tag; the update call below
        // uses it as the eid of the settings that already exist.
        Matcher settings = Pattern.compile("cls=\"DeliverySettings\">([^<]+)<").matcher(update.body);
        // find must succeed before group(1) can be read. On failure the whole body is shown.
        assertTrue(update.body, settings.find());
        // Makes the city saved above the default city, which the heat map needs for its centre
        // when there is no order data.
        success(StartedServer.admin("restoSetup", "updateDeliverySettings", "<args><deliverySettings cls=\"DeliverySettings\" eid=\""
                + settings.group(1) + "\"><defaultCity>" + TVER + "</defaultCity></deliverySettings></args>"));
        Answer map = success(StartedServer.admin("deliveryHeatMapInfoCalculate", "getDeliveryHeatMap", args));
        assertEquals("true", map.get("isDeliveryZonesConfigurated"));
        // success is false because zones exist but there are no closed deliveries to plot.
        assertEquals("false", map.get("success"));
        assertEquals("56.864", map.get("centerLatitudeCoordinate"));
    }
}
