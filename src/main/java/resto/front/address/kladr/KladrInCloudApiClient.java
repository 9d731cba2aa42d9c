/*
 * Fetches KLADR address data over HTTPS and turns it into KladrObject values. Each public lookup
 * gets a URI from KladrUriHelper and sends a GET through executeHttpQuery, which returns the JSON
 * array under the response's result member. Each element is then converted with Gson. City lookups
 * build a map keyed by KLADR id, while the street lookup keeps a list. The StopWatch and Gson
 * instances are shared by every call on one instance.
 */
package resto.front.address.kladr;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StopWatch;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class KladrInCloudApiClient implements KladrApiClient {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Gson gson;
    private final KladrUriHelper kladrUriHelper;
    /**
     * Spring's StopWatch throws IllegalStateException when start is called while a task is
     * running, so calls to executeHttpQuery on one instance must not overlap.
     */
    private final StopWatch stopWatch;

    /**
     * dateFormat is the pattern Gson uses for Date fields, and the URI helper reads its endpoint,
     * credentials and timeouts from RestoProperties once, here.
     */
    public KladrInCloudApiClient(@NotNull String dateFormat) {
        stopWatch = new StopWatch("KladrInCloudApi");
        gson = new GsonBuilder().setDateFormat(dateFormat).create();
        kladrUriHelper = new KladrUriHelper();
    }

    /**
     * @return JsonArray с результатом выполнения запроса в поле <b>result</b> в виде списка
     * @throws RestoException в случае, если http status не равно 200
     */
    @VisibleForTesting
    public JsonArray executeHttpQuery(@NotNull URI uri) {
        stopWatch.start();
        // A new client is built for each request with the SSL context from the service locator,
        // and it is closed in the finally block whether the call succeeds or throws.
        final Client client = ClientBuilder.newBuilder()
                .sslContext(RestoServiceLocator.get(SSLContext.class))
                .build();

        String responseBodyAsString;
        // Both timeouts are Jersey client properties in milliseconds, and try-with-resources
        // closes the Response.
        try (Response response = client.property("jersey.config.client.connectTimeout", kladrUriHelper.getConnectionTimeOut())
                .property("jersey.config.client.readTimeout", kladrUriHelper.getReadTimeOut())
                .target(uri).request().buildGet().invoke()) {
            final int statusCode = response.getStatusInfo().getStatusCode();
            // Any status but 200, including other 2xx codes, fails the call before the body is
            // read.
            if (statusCode != Response.Status.OK.getStatusCode()) {
                throw RestoException.format("Http status is %s for HTTP response", statusCode);
            }

            responseBodyAsString = response.readEntity(String.class);
        } finally {
            client.close();
            stopWatch.stop();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Kladr-in-cloud HTTP query took %d ms.", stopWatch.getLastTaskTimeMillis()));
        }
        JsonParser parser = new JsonParser();
        try {
            // Malformed JSON raises JsonParseException and a body whose top level is not an object
            // raises IllegalStateException; both are logged with the raw body and rethrown
            // unchanged.
            return parser.parse(responseBodyAsString).getAsJsonObject().getAsJsonArray("result");
        } catch (IllegalStateException | JsonParseException ex){
            LOG.error.format(ex, "Problem while processing answer from kladr-in-cloud. Response body: %s", responseBodyAsString);
            throw ex;
        }
    }


    private HashMap<String, KladrObject> getCities(URI uri) {
        JsonArray jsonCitiesArray = executeHttpQuery(uri);

        HashMap<String, KladrObject> result = Maps.newHashMap();
        for (final JsonElement jsonCity : jsonCitiesArray) {
            KladrObject kladrCity = gson.fromJson(jsonCity, KladrObject.class);
            // Entries are keyed by KLADR id, so if two elements share an id only the later one
            // stays in the map.
            result.put(kladrCity.getId(), kladrCity);
        }
        return result;
    }

    /**
     * @return Ключ: kladr город ID. Значение: объект KLADR
     */
    @Override
    @NotNull
    public HashMap<String, KladrObject> getAllCities() {
        URI uri = kladrUriHelper.getAllCitiesUri();
        return getCities(uri);
    }

    /**
     * @return Ключ: kladr город ID. Значение: объект KLADR
     */
    @Override
    @NotNull
    public HashMap<String, KladrObject> getCitiesByName(@NotNull String cityName) {
        URI uri = kladrUriHelper.getCitiesByNameUri(cityName);
        return getCities(uri);
    }

    @Override
    @NotNull
    public List<KladrObject> getStreetsByCityId(@NotNull String kladrCityId) {
        URI uri = kladrUriHelper.getStreetsByCityIdUri(kladrCityId);
        JsonArray jsonStreetsArray = executeHttpQuery(uri);

        // Unlike getCities, this keeps the response order and does not collapse duplicates.
        List<KladrObject> result = Lists.newArrayList();
        for (final JsonElement jsonStreet : jsonStreetsArray) {
            KladrObject kladrStreet = gson.fromJson(jsonStreet, KladrObject.class);
            result.add(kladrStreet);
        }
        return result;
    }
}
