/*
 * Holds Gson adapters as static lambda fields, which DeliveryLogisticsService registers in its
 * Gson builder for JSON exchanged with the courier service. Dates go through Joda DateTime, Guids
 * through UUID text, and Joda periods become clock-style strings. Addresses become either one
 * free-form string or separate parts.
 */
package resto.front.deliveryLogistics.service;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

import resto.db.Guid;
import resto.front.deliveryLogistics.data.LogisticsAddress;

public class DeliveryLogisticSerializer {

    /**
     * Parses the text with Joda's DateTime.parse, which accepts ISO 8601, and returns null when
     * the element itself is null.
     */
    public static JsonDeserializer<Date> dateDeserializer = (json, typeOfT, context) -> json == null
            ? null
            : DateTime.parse(json.getAsJsonPrimitive().getAsString()).toDate();

    /**
     * Writes Joda's ISO 8601 form of the instant, including milliseconds and the default time
     * zone's offset.
     */
    public static JsonSerializer<Date> dateSerializer = (src, typeOfSrc, context) -> {
        DateTime dateTime = new DateTime(src);
        return new JsonPrimitive(dateTime.toString());
    };

    /**
     * Reads only the hours, minutes and seconds fields, with no zero padding and no normalisation,
     * so a period of 90 minutes gives "0:90:0". Days and larger fields are dropped.
     */
    public static JsonSerializer<Period> timeSpanSerializer = (src, typeOfSrc, context) -> {
        if (src != null) {
            String time = String.format("%s:%s:%s", src.getHours(),
                    src.getMinutes(), src.getSeconds());
            return new JsonPrimitive(time);
        }
        return null;
    };

    /**
     * A non-empty free-form address string takes precedence. Otherwise the structured parts are
     * written, and trimToEmpty turns a null building into "" and strips surrounding whitespace.
     */
    public static JsonSerializer<LogisticsAddress> logisticsAddressSerializer = (src, typeOfSrc, context) -> {
        JsonObject result = new JsonObject();
        if (src.getAddressString() != null && !src.getAddressString().isEmpty()) {
            result.add("AddressString", new JsonPrimitive(src.getAddressString()));
        } else {
            result.add("City", new JsonPrimitive(src.getCity()));
            result.add("Street", new JsonPrimitive(src.getStreet()));
            result.add("House", new JsonPrimitive(src.getHouse()));
            result.add("Building", new JsonPrimitive(StringUtils.trimToEmpty(src.getBuilding())));
        }

        return result;
    };

    public static JsonDeserializer<Guid> guidDeserializer = (json, typeOfT, context) -> {
        // UUID.fromString throws IllegalArgumentException for text that is not a well-formed UUID.
        UUID uuid = UUID.fromString(json.getAsJsonPrimitive().getAsString());
        return Guid.fromUUID(uuid);
    };

    /**
     * Writes the string returned by Guid.format.
     */
    public static JsonSerializer<Guid> guidSerializer = (src, typeOfSrc, context) -> new JsonPrimitive(src.format());

}
