/*
 * Builds the KLADR request URIs from a base address and credentials that are read from
 * RestoProperties when an instance is created. Each builder appends a command suffix to the base
 * string and runs String.format over the whole string. Token and key are the first two arguments,
 * so they fill the base's first two format specifiers in that order, and any %s in the suffix
 * takes the next argument. Syntax errors are wrapped in RestoException.
 */
package resto.front.address.kladr;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

public class KladrUriHelper {

    private final String kladrApiUri;
    private final String kladrApiToken;
    private final String kladrApiKey;
    private final int kladrConnectTimeOut;
    private final int kladrReadTimeOut;

    /**
     * All five properties are read once into final fields, so later property changes do not reach
     * an existing instance.
     */
    public KladrUriHelper() {
        final RestoProperties RT = RestoServiceLocator.get(RestoProperties.class);
        kladrApiUri = RT.getProperty("kladr-api-uri", RestoProperties.PropertyType.STRING);
        kladrApiToken = RT.getProperty("kladr-api-token", RestoProperties.PropertyType.STRING);
        kladrApiKey = RT.getProperty("kladr-api-key", RestoProperties.PropertyType.STRING);
        kladrConnectTimeOut = RT.getProperty("kladr-api-connect-timeout", RestoProperties.PropertyType.INTEGER);
        kladrReadTimeOut = RT.getProperty("kladr-api-read-timeout", RestoProperties.PropertyType.INTEGER);
    }

    public URI getAllCitiesUri() {
        try {
            // Список всех городов в виде одного списка.
            String uriString =
                    String.format(kladrApiUri + "&cmd=GetAllData&param1=City&typeCode=1&format=json"
                            , kladrApiToken, kladrApiKey);
            return new URI(uriString);
        } catch (URISyntaxException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getAllCitiesUri' method.");
        }
    }

    /**
     * The city name is URL-encoded as UTF-8 so spaces and non-ASCII letters are legal in the URI,
     * e.g. a space becomes +. The checked UnsupportedEncodingException is wrapped like a syntax
     * error.
     */
    public URI getCitiesByNameUri(@NotNull String cityName) {
        try {
            // Поиск по названию, в виде одного списка.
            String uriString =
                    String.format(kladrApiUri + "&query=%s&contentType=city&withParent=1"
                            , kladrApiToken, kladrApiKey, URLEncoder.encode(cityName, "UTF-8"));
            return new URI(uriString);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getCitiesByNameUri' method.");
        }
    }

    /**
     * The city id goes into param2 as given, without encoding.
     */
    public URI getStreetsByCityIdUri(@NotNull String cityKladrId) {
        try {
            // Поиск всех улиц в городе. Список улиц.
            String uriString =
                    String.format(kladrApiUri + "&cmd=GetAllData&param1=Street&param2=%s&format=json"
                            , kladrApiToken, kladrApiKey, cityKladrId);
            return new URI(uriString);
        } catch (URISyntaxException e) {
            throw RestoException.wrap(e).format("Failed while building URI for 'getStreetsByCityIdUri' method.");
        }
    }

    /**
     * KladrInCloudApiClient passes both values to Jersey as its connect and read timeout
     * properties.
     */
    public int getConnectionTimeOut() {
        return kladrConnectTimeOut;
    }

    public int getReadTimeOut() {
        return kladrReadTimeOut;
    }
}
