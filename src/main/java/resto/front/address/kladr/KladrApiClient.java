package resto.front.address.kladr;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lookup of cities and streets by KLADR id. The city maps are keyed by the KLADR city id, so two
 * entries with the same id keep only the later one.
 */
public interface KladrApiClient {
    /**
     * @return Ключ: kladr город ID. Значение: объект KLADR.
     */
    @NotNull
    HashMap<String, KladrObject> getAllCities();

    /**
     * @return Ключ: kladr город ID. Значение: объект KLADR.
     */
    @NotNull
    HashMap<String, KladrObject> getCitiesByName(@NotNull String cityName);

    @NotNull
    List<KladrObject> getStreetsByCityId(@NotNull String kladrCityId);
}
