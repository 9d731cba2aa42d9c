package resto.front.delivery.geocode;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Абстрактный класс для работы с геокодировщиками.
 * К каждому геокодировщику можно добавить обработчик в виде наследника.
 *
 */
public abstract class GeocodeService {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	// Таймаут на подключение к геокодировщику (мс)
	protected static final int GEOCODE_CONNECTION_TIMEOUT_MS = 5000;
	// Таймаут на ожидание ответа от геокодировщика (мс)
	protected static final int GEOCODE_SO_TIMEOUT_MS = 1000;

	/**
	 * Выполнить геокодирование.
	 * По переданному адресу нужно возвращать массив с точками на карте.
	 */
	public Collection<DeliveryZonePoint> doGeocode(@NotNull String address, boolean requireExactAddress) {
		// HTTP failures and parse failures both reach the caller as RestoException.
		String responseBody = sendGeocodeHttpRequest(address, requireExactAddress);
		// The full response body is logged at info level on every call.
		LOG.info.format("%s geocode response: %s.", getGeocodeServiceName(), responseBody);
		// Any exception, including runtime errors from JSON access in subclasses, is wrapped
		// together with the response body.
		try {
			return convertGeocodeResponse(responseBody, address, requireExactAddress);
        } catch (Exception e) {
            throw RestoException.wrap(e)
                    .format("Can't parse response from geocode service: %s", responseBody);
		}
	}

	/**
	 * Отправить запрос к геокодировщику.
	 */
	protected String sendGeocodeHttpRequest(@NotNull String address, boolean requireExactAddress) {
		// The connection times out after 5 s. The socket timeout limits each wait for data to 1 s,
		// not the total request time.
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, GEOCODE_CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParams, GEOCODE_SO_TIMEOUT_MS);

		// A new client is built for every request.
		final HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
		final HttpUriRequest getQuery = new HttpGet(getGeocodeUri(address));
		getQuery.setHeader("User-Agent", "Apache/4.1.1");

		final String geocodeServiceName = getGeocodeServiceName();
		HttpResponse response;
		try {
			LOG.debug.format("%s geocode: executing query: %s", geocodeServiceName, getQuery.getURI());
			response = httpClient.execute(getQuery);
		} catch (IOException e) {
			throw RestoException.wrap(e)
					.format("%s geocode failed while getting HTTP response. Address: \"%s\", query: %s", geocodeServiceName, address, getQuery.getURI());
		}

		// A non-200 status throws before the body is read, so the error body is not included.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw RestoException.format("%s geocode failed. Address: \"%s\", status: \"%s\", query: %s", geocodeServiceName, address, response.getStatusLine().getStatusCode(), getQuery.getURI());
		}

		String responseBody;
		try {
			// EntityUtils.toString uses the charset from Content-Type and falls back to ISO-8859-1
			// when none is given.
			responseBody = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			throw RestoException.wrap(e)
					.format("%s geocode failed while reading input stream for HTTP response. Address: \"%s\", query: %s", geocodeServiceName, address, getQuery.getURI());
		}
		return responseBody;
	}

	/**
	 * Вернуть имя геокодировщика (для отладки)
	 */
	public abstract String getGeocodeServiceName();

	/**
	 * Получить URI для обращения к геокодировщику
     * В этом методе возможно конкретизировать адрес, который передается геокодировщику. Например, проверить,
     * что в адресе на первом месте фраза "г. Киев" или нет
	 */
	public abstract URI getGeocodeUri(@NotNull String address);

	/**
	 * Перевести ответ сервера в географические координаты
	 */
	@NotNull
	protected abstract Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String body, @NotNull String address, boolean requireExactAddress);

}
