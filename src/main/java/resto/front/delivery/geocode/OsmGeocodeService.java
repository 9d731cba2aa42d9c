/*
 * Geocodes a delivery address through an OpenStreetMap-style search service and returns candidate
 * points. The request URI is built by inserting the URL-encoded address into a configured format.
 * The JSON array response is converted to points. When an exact address is required, only results
 * classed or typed as building or house are kept. If the response holds more than one result, a
 * result's house number must also appear in the address text.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Сервис для получения приемлемых координат адреса доставки для зоны.
 */
public class OsmGeocodeService extends GeocodeService {
    /**
     * Read once at class initialization; the encoded address fills the format's first specifier.
     */
    private static final String GEOCODE_URI_FORMAT = RestoServiceLocator.get(RestoProperties.class).getProperty("osm-geocode-uri-format", RestoProperties.PropertyType.STRING);
    /**
     * Used with `matches()`, so the whole value must be exactly "building" or "house".
     */
    private static final Pattern BUILDING_PATTERN = Pattern.compile("building|house");

    /**
     * @see GeocodeService#getGeocodeServiceName()
     */
    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.OPENSTREETMAP.name();
    }

    /**
     * Возвращает uri на который будет отправлен http-запрос на сервис координат.
     *
     * @param address адрес, для которого требуется геокодирование.
     * @return http-адрес
     */
    @Override
    public URI getGeocodeUri(@NotNull String address) {

        try {
            // `URLEncoder` uses form encoding (spaces become "+"); any failure, including a
            // malformed URI, is rethrown as a `RestoException`.
            return new URI(String.format(OsmGeocodeService.GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Разбирает ответ на http-запрос для получения координат.
     *
     * @param responseBody тело ответа.
     * @param address      адрес доставки.
     * @return коллекция точек, описывающая координаты.
     */
    @Override
    @NotNull
    public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();
        // The body must be a JSON array; an empty array yields an empty list.
        JsonArray responseArray = parser.parse(responseBody).getAsJsonArray();

        // Counted before filtering, so one building plus one non-building result still counts as
        // multiple.
        final boolean isMultipleResult = responseArray.size() > 1;
        final List<DeliveryZonePoint> positions = Lists.newArrayList();
        for (JsonElement element : responseArray) {
            if (!requireExactAddress) {
                positions.add(createDeliveryZonePoint(element));
            } else {
                // A sole result is accepted on class or type alone; the house-number check only
                // narrows ambiguous responses.
                if (isBuildingOrHouse(element))
                    if (!isMultipleResult || isMatchHouseNumber(address, getHouseNumber(element)))
                        positions.add(createDeliveryZonePoint(element));
            }
        }
        return positions;
    }

    private static DeliveryZonePoint createDeliveryZonePoint(JsonElement element) {
        // Gson's `getAsBigDecimal` accepts both numeric and string JSON values for "lat" and
        // "lon".
        final BigDecimal latitude = element.getAsJsonObject().get("lat").getAsBigDecimal();
        final BigDecimal longitude = element.getAsJsonObject().get("lon").getAsBigDecimal();
        return new DeliveryZonePoint(latitude, longitude);
    }

    @Nullable
    private static String getHouseNumber(JsonElement element) {
        // A missing "address" object or "house_number" gives null, which `isMatchHouseNumber`
        // treats as a match.
        if (!element.getAsJsonObject().has("address"))
            return null;
        final com.google.gson.JsonObject addressObject = element.getAsJsonObject().get("address").getAsJsonObject();
        return addressObject.has("house_number") ? addressObject.get("house_number").getAsString() : null;
    }

    private static boolean isBuildingOrHouse(JsonElement element) {
        String s = element.getAsJsonObject().get("class").getAsString();
        if (BUILDING_PATTERN.matcher(s).matches())
            return true;
        s = element.getAsJsonObject().get("type").getAsString();
        if (BUILDING_PATTERN.matcher(s).matches())
            return true;
        return false;
    }

    private static boolean isMatchHouseNumber(String address, @Nullable String houseNumber) {
        // Results without a house number are not filtered out.
        if (houseNumber == null || houseNumber.isEmpty())
            return true;

        final String lowerAddress = address.toLowerCase();
        // Splits on whitespace, and every token must occur as a substring of the lower-cased
        // address. For example, "12 к1" matches "ул. Ленина 12 К1", and "12" also matches an
        // address containing "112".
        final StringTokenizer st = new StringTokenizer(houseNumber);
        while (st.hasMoreTokens()) {
            String digit = st.nextToken();
            if (!lowerAddress.contains(digit.toLowerCase()))
                return false;
        }
        return true;
    }
}
