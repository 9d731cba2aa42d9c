/*
 * Gson adapters that convert Guid values to and from JSON strings through their UUID text form,
 * for the assignation service's Gson.
 */
package resto.front.deliveryExternalAssignation.service;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

import resto.db.Guid;

public class DeliveryExternalAssignationSerializer {

    /**
     * Expects a JSON string primitive in UUID form. A non-primitive or malformed value makes
     * getAsJsonPrimitive or UUID.fromString throw.
     */
    public static JsonDeserializer<Guid> guidDeserializer = (json, typeOfT, context) -> {
        UUID uuid = UUID.fromString(json.getAsJsonPrimitive().getAsString());
        return Guid.fromUUID(uuid);
    };

    public static JsonSerializer<Guid> guidSerializer = (Guid src, Type typeOfSrc, JsonSerializationContext context)
            -> new JsonPrimitive(src.toString());
}
