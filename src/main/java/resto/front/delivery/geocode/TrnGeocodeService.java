/*
 * Geocodes through a Trn endpoint by POSTing a JSON request that carries the address together with
 * this server's fingerprint. The address is not placed into the URI. `sendGeocodeHttpRequest`
 * builds the request, posts it with short timeouts and reads the body. It turns any non-200 status
 * into an exception that includes the error description and the CorrelationId header.
 * `convertGeocodeResponse` turns a successful body into exactly one point. The endpoint is read
 * once from configuration, and `isEnabled` reports whether it is set.
 */
package resto.front.delivery.geocode;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.security.ssl.httpclient.RestoHttpClientUtil;

/**
 * Сервис для получения приемлемых координат адреса доставки для зоны на уровне Trn.
 */
public class TrnGeocodeService extends GeocodeService {

    /**
     * Defaults to an empty string when the property is unset.
     */
    private static final String TRN_GEOCODE_URI = RestoServiceLocator.get(RestoProperties.class).getPropertyOptional("trn-geocode-uri", RestoProperties.PropertyType.STRING, "");

    private Gson gson = new Gson();

    /**
     * @see GeocodeService#getGeocodeServiceName()
     */
    @Override
    public String getGeocodeServiceName() {
        return "Trn";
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
            // The address is ignored here: every call targets the same configured URI and the
            // address travels in the POST body.
            return new URI(TRN_GEOCODE_URI);
        } catch (URISyntaxException ex) {
            throw RestoException.wrap(ex)
                    .format("Failed building Trn geocode URI.");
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
    protected Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        try {
            final TrnGeocodeResponse trnGeocodeResponse = gson.fromJson(responseBody, TrnGeocodeResponse.class);
            // A parsed response that reports failure becomes an exception, so this path never
            // returns an empty collection.
            if (!trnGeocodeResponse.isSuccess()) {
                throw RestoException.format("Trn geocode is unsuccessful. Address: \"%s\"", address);
            }
            // Exactly one point is returned, even when `requireExactAddress` is true.
            return Collections.singleton(new DeliveryZonePoint(trnGeocodeResponse.getLatitude(), trnGeocodeResponse.getLongitude()));
        } catch (JsonParseException e) {
            throw RestoException.wrap(e)
                    .format("Trn geocode failed. Cannot parse response. Address: \"%s\", responseBody: %s", address, responseBody);
        }
    }

    @Override
    protected String sendGeocodeHttpRequest(@NotNull String address, boolean requireExactAddress) {
        final TrnGeocodeRequest trnGeocodeRequest = createTrnGeocodeRequest(address, requireExactAddress);
        final HttpParams httpParams = new BasicHttpParams();
        // 5000 ms to connect and 1000 ms socket read timeout; a new client is created for every
        // call.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 1000);
        final HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);

        HttpPost httpPost = new HttpPost(getGeocodeUri(address));
        HttpResponse response;

        try {
            // The body is sent with content type application/json in UTF-8.
            httpPost.setEntity(new StringEntity(gson.toJson(trnGeocodeRequest), "application/json", "UTF-8"));
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            throw RestoException.wrap(e)
                    .format("Cannot encode json for upload. Address: \"%s\"", trnGeocodeRequest.getAddress());
        } catch (IOException e) {
            throw RestoException.wrap(e)
                    .format("Trn geocode failed while getting HTTP response. Address: \"%s\"", trnGeocodeRequest.getAddress());
        }

        final String responseBody;
        try {
            // Read before the status is checked so that an error body can still be parsed for its
            // description.
            responseBody = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            throw RestoException.wrap(e)
                    .format("Trn geocode failed while reading input stream for HTTP response. Address: \"%s\"", trnGeocodeRequest.getAddress());
        }
        final int statusCode = response.getStatusLine().getStatusCode();
        final String correlationId = getCorrelationId(response);

        if (responseBody == null) {
            throw RestoException.format("Trn geocode failed. Response body is null. Address: \"%s\", status: %d", trnGeocodeRequest.getAddress(), statusCode);
        }

        // Any status other than 200, including other 2xx codes, is treated as failure.
        if (statusCode != 200) {
            try {
                // The `RestoException` thrown next is not a `JsonParseException`, so it passes the
                // catch below. Only a body that fails to parse reaches that catch, which then
                // reports the raw body.
                final TrnGeocodeErrorResponse trnGeocodeErrorResponse = gson.fromJson(responseBody, TrnGeocodeErrorResponse.class);
                throw RestoException.format("Trn geocode failed. Address: \"%s\", status: %d, correlationId: \"%s\" , description: \"%s\"",
                        trnGeocodeRequest.getAddress(),
                        statusCode,
                        correlationId,
                        trnGeocodeErrorResponse.getErrorDescription()
                );
            } catch (JsonParseException e) {
                throw RestoException.wrap(e)
                        .format("Trn geocode failed. Cannot parse error response. Address: \"%s\", status: %d, correlationId: %s, body: %s",
                                trnGeocodeRequest.getAddress(),
                                statusCode,
                                correlationId,
                                responseBody
                        );
            }
        }
        return responseBody;
    }

    @NotNull
    private static String getCorrelationId(@NotNull HttpResponse response) {
        // Only the first CorrelationId header is used; without one the messages show an empty
        // value.
        Header[] headers = response.getHeaders("CorrelationId");
        if (headers == null || headers.length == 0)
            return "";
        return headers[0].getValue();
    }

    private static TrnGeocodeRequest createTrnGeocodeRequest(@NotNull String address, boolean requireExactAddress) {
        // Fingerprints are collected anew for each request.
        final ServerFingerPrintsInfo fingerPrints = ServerFingerPrintsInfo.newInfoRuntime();
        return new TrnGeocodeRequest(fingerPrints, address, requireExactAddress);
    }

    public static boolean isEnabled() {
        // An unset or empty property disables the service.
        return !TRN_GEOCODE_URI.isEmpty();
    }

}
