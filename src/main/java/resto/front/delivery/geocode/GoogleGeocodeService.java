/*
 * Geocodes through a JSON web API whose request URI comes from the google-geocode-uri-format
 * property. The address is URL-encoded as UTF-8 and inserted into that format. Latitude and
 * longitude points are read from each returned result, optionally keeping only results that match
 * the address exactly.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

public class GoogleGeocodeService extends GeocodeService {
	/**
	 * Read once when the class loads; String.format fills its placeholder with the encoded
	 * address.
	 */
	private static final String GEOCODE_URI_FORMAT = RestoServiceLocator.get(RestoProperties.class).getProperty("google-geocode-uri-format", RestoProperties.PropertyType.STRING);
	
	@Override
	public String getGeocodeServiceName() {
		return DeliveryGeocodeServiceType.GOOGLE.name();
	}

	@Override
	public URI getGeocodeUri(@NotNull String address) {
		try {
			return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
		} catch (UnsupportedEncodingException | URISyntaxException ex) {
			throw RestoException
					.wrap(ex)
					.format("Failed building google geocode URI.");
		}
	}

	@Override
	@NotNull
	public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody,
																@NotNull String address,
																boolean requireExactAddress) {
		final JsonParser parser = new JsonParser();
		final JsonObject responseJsonObject = parser.parse(responseBody).getAsJsonObject();
		final JsonArray results = responseJsonObject.getAsJsonArray("results");
		// Any status other than OK, compared ignoring case, yields an empty list rather than an
		// error; results is read before the check but iterated only when the status is OK.
		final boolean statusOK = "OK".equalsIgnoreCase(responseJsonObject.get("status").getAsString());
		final List<DeliveryZonePoint> positions = Lists.newArrayList();
		
		if (statusOK) {
			for (final JsonElement result : results) {
				// With requireExactAddress, results flagged as partial matches or typed as a route
				// are skipped, so a vague answer yields no points.
				if (requireExactAddress && (result.getAsJsonObject().has("partial_match") || isRoute(result))) {
					continue;
				}
				final JsonElement location = result.getAsJsonObject().get("geometry").getAsJsonObject().get("location");
				final BigDecimal latitude = location.getAsJsonObject().get("lat").getAsBigDecimal();
				final BigDecimal longitude = location.getAsJsonObject().get("lng").getAsBigDecimal();
				positions.add(new DeliveryZonePoint(latitude, longitude));
			}
		}
		return positions;
	}

	private static boolean isRoute(JsonElement geocodeResult) {
		// Expects every result to carry a types array; the result counts as a route if any of its
		// types is exactly "route".
		final JsonArray types = geocodeResult.getAsJsonObject().get("types").getAsJsonArray();
		for (final JsonElement jsonElement : types) {
			if ("route".equals(jsonElement.getAsString())) {
				return true;
			}
		}
		return false;
	}

}
