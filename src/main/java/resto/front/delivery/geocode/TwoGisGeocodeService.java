/*
 * Geocodes a delivery address through 2GIS. The URL-encoded address is inserted into a configured
 * URI format. The JSON object response is read from `result.items`, and only items of type
 * building are converted into points, taken from their geometry selection text. A response lacking
 * "result" or "items" yields an empty collection rather than an error.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;

/**
 * Сервис для получения приемлемых координат адреса доставки для зоны.
 */
public class TwoGisGeocodeService extends GeocodeService {
    /**
     * Read once at class initialization; the encoded address fills the format's first specifier.
     */
    private static final String GEOCODE_URI_FORMAT = RestoServiceLocator.get(RestoProperties.class).getProperty("2gis-geocode-uri-format", RestoProperties.PropertyType.STRING);

    private static final String RESULT = "result";
    private static final String ITEMS = "items";
    private static final String BUILDING = "building";
    private static final Pattern PATTERN = Pattern.compile(" ");

    /**
     * @see GeocodeService#getGeocodeServiceName()
     */
    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.TWOGIS.name();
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
            return new URI(String.format(TwoGisGeocodeService.GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Разбирает ответ на http-запрос для получения координат.
     * Берутся только элементы с типом "building".
     *
     * @param responseBody тело ответа.
     * @param address      адрес доставки.
     * @return коллекция точек, описывающая координаты.
     */
    @Override
    @NotNull
    public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();
        // The body must be a JSON object.
        final JsonObject body = parser.parse(responseBody).getAsJsonObject();
        if (!body.has(RESULT))
            return Collections.emptyList();
        final JsonObject result = body.getAsJsonObject(RESULT);
        if (!result.has(ITEMS))
            return Collections.emptyList();
        final JsonArray items = result.getAsJsonArray(ITEMS);
        final List<DeliveryZonePoint> positions = Lists.newArrayList();
        for (final JsonElement element : items) {
            final JsonObject item = element.getAsJsonObject();
            final String type = item.get("type").getAsString();
            // Case-insensitive, so "Building" is also accepted.
            if (type.equalsIgnoreCase(BUILDING)) {
                final String point = item.get("geometry").getAsJsonObject().get("selection").getAsString();
                positions.add(getPoint(point));
            }
        }

        return positions;
    }

    // Ожидается строка вида "POINT(долгота широта)"
    private static DeliveryZonePoint getPoint(String point) {
        // Drops the six-character "POINT(" prefix and the closing parenthesis: "POINT(37.6 55.7)"
        // becomes "37.6 55.7".
        point = point.substring(6, point.length() - 1);
        // Expects exactly one space between the two values.
        final String[] coordinates = PATTERN.split(point);
        // Longitude comes first in the text, but `DeliveryZonePoint` is built latitude first, so
        // "37.6 55.7" gives latitude 55.7 and longitude 37.6.
        final BigDecimal longitude = DecimalUtils.newBigDecimal(coordinates[0]);
        final BigDecimal latitude = DecimalUtils.newBigDecimal(coordinates[1]);
        return new DeliveryZonePoint(latitude, longitude);
    }
}
