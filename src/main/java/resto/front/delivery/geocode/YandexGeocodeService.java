/*
 * Builds a geocoder request URI for an address and parses the geocoder's JSON reply into delivery
 * points. getGeocodeUri URL-encodes the address as UTF-8 and puts it into a configured format
 * string. convertGeocodeResponse walks response, then GeoObjectCollection, then featureMember, and
 * can keep only results whose precision is "exact". It turns each remaining "pos" string into a
 * DeliveryZonePoint.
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

public class YandexGeocodeService extends GeocodeService {
  /**
   * Read once, when the class loads; String.format fills it with the encoded address as its only
   * argument.
   */
  private static final String GEOCODE_URI_FORMAT = RestoServiceLocator.get(RestoProperties.class).getProperty("yandex-geocode-uri-format", RestoProperties.PropertyType.STRING);

  private static final String RESPONSE = "response";
  private static final String GEO_OBJECT_COLLECTION = "GeoObjectCollection";
  private static final String FEATURE_MEMBER = "featureMember";

  /**
   * Splits "pos" on a single space, which separates the two coordinates.
   */
  private static final Pattern PATTERN = Pattern.compile(" ");

  @Override
  public String getGeocodeServiceName() {
    return DeliveryGeocodeServiceType.YANDEX.name();
  }

  @Override
  public URI getGeocodeUri(@NotNull String address) {
    try {
      // URLEncoder turns spaces into '+' and escapes non-ASCII characters as UTF-8 percent bytes,
      // so the address is not left raw in the URI.
      return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
    } catch (Exception e) {
      // Any failure, including a malformed URI, is passed to RestoException.rethrow and thrown
      // from there.
      throw RestoException.rethrow(e);
    }
  }

  @NotNull
  @Override
  public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {

    JsonParser parser = new JsonParser();
    JsonObject body = parser.parse(responseBody).getAsJsonObject();
    // A missing level yields an empty list, not an error; text that does not parse to a JSON
    // object still throws from the parser.
    if (!body.has(RESPONSE)) {
      return Collections.emptyList();
    }

    JsonObject response = body.getAsJsonObject(RESPONSE);
    if (!response.has(GEO_OBJECT_COLLECTION)) {
      return Collections.emptyList();
    }

    JsonObject geoObjectCollection = response.getAsJsonObject(GEO_OBJECT_COLLECTION);
    if (!geoObjectCollection.has(FEATURE_MEMBER)) {
      return Collections.emptyList();
    }

    JsonArray geoObjects = geoObjectCollection.getAsJsonArray(FEATURE_MEMBER);
    List<DeliveryZonePoint> positions = Lists.newArrayList();
    for (JsonElement jsonElement : geoObjects) {
      String precision = jsonElement.getAsJsonObject().get("GeoObject").getAsJsonObject().get("metaDataProperty")
              .getAsJsonObject().get("GeocoderMetaData").getAsJsonObject().get("precision").getAsString();
      // With requireExactAddress false, every feature member is kept whatever its precision.
      if (requireExactAddress && !"exact".equals(precision)) {
        continue;
      }
      JsonElement point = jsonElement.getAsJsonObject().get("GeoObject").getAsJsonObject().get("Point");
      String pos = point.getAsJsonObject().get("pos").getAsString();
      // "pos" holds longitude first, e.g. "37.6 55.7" gives longitude 37.6 and latitude 55.7, so
      // the two values are swapped when passed to the latitude-first constructor.
      String[] coordinates = PATTERN.split(pos);
      BigDecimal longitude = DecimalUtils.newBigDecimal(coordinates[0]);
      BigDecimal latitude = DecimalUtils.newBigDecimal(coordinates[1]);
      positions.add(new DeliveryZonePoint(latitude, longitude));
    }

    return positions;
  }
}
