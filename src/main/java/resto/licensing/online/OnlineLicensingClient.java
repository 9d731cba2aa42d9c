/*
 * Fetches a license from the online licensing service over HTTPS and, as a follow-up, uploads
 * taxpayer IDs taken from recent close-session events to a second service whose URL the license
 * response supplies. fetchLicense is the entry point: fetchLicenseImpl sends a GET with query
 * parameters describing this installation and unmarshals the XML reply, then sendJurPersonInfo
 * posts JSON built from the database. Both requests go through one static HttpClient, built in the
 * static initializer with a TLS context whose trust managers come from a bundled keystore. Every
 * execute call and every read of its response happens while holding LOCK. Failures become status
 * values or log entries rather than exceptions reaching the caller.
 */
package resto.licensing.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXB;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.Period;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.licensing.License;
import resto.licensing.LicenseStatus;
import resto.licensing.TaxpayerIdContainerDto;
import resto.localization.RestoMessageSourceAccessor;
import resto.rpc.RPCHeaders;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.SqlExpressEditionChecker;

/**
 * Обеспечивает обращения к онлайновому сервису получения лицензии и
 * обработку взаимодействий "вне контекста" текущего приложения (с внешним сервисом).
 */
@SuppressWarnings({"NonStaticFieldAccessedInStaticMethod", "NonStaticFieldAccessedSynchronized"})
public class OnlineLicensingClient {

    public static final RestoLogger LOG = RestoLogger.getLogger(OnlineLicensingClient.class);

    // класс не thread-safe, поэтому засинхронизировано
    @GuardedBy("LOCK")
    private static final HttpClient HTTP_CLIENT;
    // Monitor that serializes all use of HTTP_CLIENT, so a slow request blocks any other thread's
    // request until it completes or its timeouts expire.
    private static final Object LOCK = new Object();

    // "заглушки", на случай отсутствия данных в ответе онлайн-лицензирования.
    private static final int JUR_PERSON_SEARCH_INTERVAL = 30;

    static {
        // The SSL socket factory is registered under the scheme name "licensing" with default port
        // 443, and the connection manager resolves each request URI's scheme against this
        // registry.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("licensing", 443, new SSLSocketFactory(loadLicensingSslContext()))
        );
        // The pooling connection manager lets the client reuse connections between the license
        // request and the follow-up upload.
        ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(schemeRegistry);
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter("http.protocol.content-charset", "UTF-8");
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // Connect and read timeouts come from RestoProperties and are set before the shared
        // utility applies its defaults to the same parameters.
        HttpConnectionParams.setConnectionTimeout(httpParams, properties.getLicenseFetchConnectTimeout());
        HttpConnectionParams.setSoTimeout(httpParams, properties.getLicenseFetchReadTimeout());
        RestoHttpClientUtil.trySetDefaultTimeouts(httpParams);
        synchronized(LOCK){
            HTTP_CLIENT = new DefaultHttpClient(clientConnectionManager, httpParams);
        }
    }

    /**
     * Запрос лицензии в сервисе онлайн-лицензирования.
     *
     * @param serviceUrl    URL сервиса получения лицензии.
     * @param serialNumber  серийный (учетный) номер, выдаваемый владельцу лицензии.
     * @param hardwareId    идентификатор рабочей машины, на которой производится запрос.
     * @param requestToken  токен, идентифицирующий запрос пользователя.
     * @param licenseStatus последний известный приложению статус лицензии.
     *
     * @return информация о лицензии или ошибка подключения.
     */
    public static OnlineLicensingResponse fetchLicense(
            @NotNull String serviceUrl,
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @Nullable String requestToken,
            @NotNull LicenseStatus licenseStatus) {
        // The license is fetched first because the upload needs the response's service URL and
        // search period. Any upload failure is logged inside sendJurPersonInfo, so the caller gets
        // the license response unchanged.
        OnlineLicensingResponse response = fetchLicenseImpl(
                serviceUrl, serialNumber, hardwareId, requestToken, licenseStatus);
        sendJurPersonInfo(serialNumber, hardwareId, licenseStatus, response);
        return response;
    }


    // Builds a TLS context from the classpath keystore, used only as trust material. The null key
    // managers mean no client certificate is presented. Any failure is rethrown through
    // RestoException.rethrow, and because the static initializer calls this, such a failure stops
    // the class from initializing.
    private static SSLContext loadLicensingSslContext() {
        try (InputStream licensingKeystoreStream =
                     OnlineLicensingClient.class.getResourceAsStream("/resto/licensing/online/licensing.jks")) {
            // getResourceAsStream returns null when the resource is absent, so this turns a
            // missing keystore into an exception with a readable message, which is then rethrown
            // by the catch below.
            Objects.requireNonNull(licensingKeystoreStream, "Licensing keystore not found");
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(licensingKeystoreStream, "<keystore-password>".toCharArray());
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    private static UriBuilder createUriBuilder(
            @NotNull String serviceUrl,
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @NotNull LicenseStatus licenseStatus) {
        String resUrl = serviceUrl;
        String version = Version.getCurrentVersion().getLongDescription();
        UriBuilder uriBuilder = UriBuilder.fromPath(resUrl)
                .queryParam("crmId", serialNumber)
                .queryParam("hwId", hardwareId)
                .queryParam("version", version)
                .queryParam("license.status", licenseStatus)
                .queryParam("license.version", License.getCurrentVersion())
                .queryParam("os.arch", System.getProperty("os.arch"))
                .queryParam("os.name", System.getProperty("os.name"))
                .queryParam("os.version", System.getProperty("os.version"))
                .queryParam("db.vendor", RestoServiceLocator.get(RestoProperties.class).getDbVendor().getName());

        String sqlVersion = RestoServiceLocator.get(SqlExpressEditionChecker.class).getDbVendorVersion();
        // этот параметр опциональный и его наличие свидетельствует о том, корректно ли работал чекер
        if (StringUtils.isNotBlank(sqlVersion)) {
            // A null or blank vendor version leaves the parameter out entirely.
            uriBuilder.queryParam("db.vendor.version", sqlVersion);
        }
        return uriBuilder;
    }

    // uri сервиса онлайн-лицензирования
    @NotNull
    private static URI buildLicenseServiceUri(
            @NotNull String serviceUrl,
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @NotNull LicenseStatus licenseStatus,
            @Nullable String requestToken) {
        // The request token is added only when it is not blank, and the brand parameter always
        // comes last.
        UriBuilder uriBuilder = createUriBuilder(serviceUrl, serialNumber, hardwareId, licenseStatus);

        if (StringUtils.isNotBlank(requestToken)) {
            uriBuilder.queryParam("requestToken", requestToken);
        }

        uriBuilder.queryParam("brand", BrandInfo.BRAND);
        return uriBuilder.build();
    }

    // uri бэкен сервиса лицензирования юрлиц
    @NotNull
    private static URI buildJurPersonServiceUri(
            @NotNull String serviceUrl,
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @NotNull LicenseStatus licenseStatus) {
        // The jur-person URI carries the same common parameters but no request token and no brand.
        return createUriBuilder(serviceUrl, serialNumber, hardwareId, licenseStatus).build();
    }

    // Sends the license GET and always returns a response object. A 200 reply is parsed as XML,
    // any other status gives INTERNAL_ERROR with the status line, I/O failures give
    // CANNOT_CONNECT, and parsing or other runtime failures give INTERNAL_ERROR with no message.
    public static OnlineLicensingResponse fetchLicenseImpl(
            @NotNull String serviceUrl,
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @Nullable String requestToken,
            @NotNull LicenseStatus licenseStatus) {
        URI requestUri = buildLicenseServiceUri(serviceUrl, serialNumber, hardwareId, licenseStatus, requestToken);

        HttpUriRequest request = new HttpGet(requestUri);
        // Only the language code of the default locale is sent, so a Russian locale gives
        // Accept-Language "ru".
        String locale = RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocale().getLanguage();
        request.setHeader("Accept-Language", locale);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Executing request: %s with Accept-Language: %s", requestUri, locale));
        }

        // Declared outside the try so the RuntimeException handler can log the body that failed to
        // parse. It stays null if the failure happened before the body was read.
        String responseString = null;

        try {
            int httpStatusCode;
            String httpStatusString;

            // Executing, reading the body and closing the stream all happen under the lock, so the
            // pooled connection is released before another thread can use the client.
            synchronized(LOCK) {
                HttpResponse httpResponse = HTTP_CLIENT.execute(request);
                httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                httpStatusString = httpResponse.getStatusLine().toString();

                // The body is decoded as UTF-8 whatever charset the response headers declare.
                responseString = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");

                //filter out xml header
                int xmlHeaderPosition = responseString.indexOf("<?xml");
                // Only a header found after position 0 triggers trimming. With a body of
                // "\n\n<?xml ...", the index is 2 and the two leading characters are dropped. With
                // -1 (no header) or 0, the body is left as it is.
                if(xmlHeaderPosition > 0) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Ignoring junk %d chars before xml: %s", xmlHeaderPosition, responseString.substring(0, xmlHeaderPosition)));
                    }
                    responseString = responseString.substring(xmlHeaderPosition);
                }

                httpResponse.getEntity().getContent().close(); //todo casual close without finally
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Online licensing server response (http %s): %s", httpStatusString, responseString));
            }

            // сервис лицензирования при какой ошибке не вернет объект должного формата
            if (httpStatusCode != 200) {
                LOG.error.format("Error connecting to online license server: http status %s, response:%n%s", httpStatusString, responseString);
                // The body of a non-200 reply is logged but never unmarshalled, and the caller
                // gets the status line as its message.
                return new OnlineLicensingResponse(OnlineLicensingStatus.INTERNAL_ERROR, httpStatusString);
            }
            else {
                // JAXB.unmarshal reports malformed XML as a runtime exception, which the
                // RuntimeException handler below turns into INTERNAL_ERROR.
                return JAXB.unmarshal(new StringReader(responseString), OnlineLicensingResponse.class);
            }
        }
        catch (ConnectException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot connect to online licensing server", e);
            }
            return new OnlineLicensingResponse(OnlineLicensingStatus.CANNOT_CONNECT, e.getLocalizedMessage());
        }
        catch(IOException e){
            LOG.error.format(e, "Failed to fetch license from online licensing server");
            return new OnlineLicensingResponse(OnlineLicensingStatus.CANNOT_CONNECT, e.getLocalizedMessage());
        }
        catch (RuntimeException e) {
            LOG.error.format(e, "Error parsing online license server response: %s", responseString);
            return new OnlineLicensingResponse(OnlineLicensingStatus.INTERNAL_ERROR, null);
        }
    }

    // Best-effort upload of taxpayer IDs. It returns silently when the response has no service URL
    // or there is nothing to send, and it logs and swallows every I/O and runtime failure.
    private static void sendJurPersonInfo(
            @NotNull String serialNumber,
            @NotNull String hardwareId,
            @NotNull LicenseStatus licenseStatus,
            @NotNull OnlineLicensingResponse response
    ){
        String jurPersonServiceUrl = response.getJurPersonServiceUrl();
        if (jurPersonServiceUrl == null) {
            LOG.info("Will not send jurPersonInfo, because online license service did not provide jurPersonUrl.");
            return;
        }
        // если корреляционный токен не прокинут в тред и была отправлена данная информация выше,
        // то сгенерируем новый токен чтобы была возможность связи запроса на сервис лицензий и последующего запроса на сервис юрлиц.
        String licenceCorrelationId = MdcUtils.getRequestToken() == null ? Guid.next().format() : MdcUtils.getRequestToken();
        try{
            URI requestUri = buildJurPersonServiceUri(jurPersonServiceUrl, serialNumber, hardwareId, licenseStatus);

            // The type=json parameter is added on top of the common parameters built for the
            // jur-person URI.
            HttpPost post = new HttpPost(UriBuilder.fromUri(requestUri)
                    .queryParam("type", "json")
                    .build());

            // Передадим корреляционный токен который был на запросе в сервис лицензирования.
            post.setHeader(new BasicHeader(RPCHeaders.CORRELATION_ID.getName(), licenceCorrelationId));

            // A missing period in the response falls back to 30 days. A period of 7 from the
            // server limits the search to the last week of close-session events.
            int jurPersonInterval = response.getJurPersonSearchPeriod() == null ? JUR_PERSON_SEARCH_INTERVAL : response.getJurPersonSearchPeriod();
            String content = buildTaxpayerIdReasonCodeFromCseNullable(jurPersonInterval);
            // With no taxpayer IDs in the period, no POST is sent at all.
            if (content == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("There is no jurPersonInfo to send.");
                }
                return;
            } else {
                // The JSON body is sent with content type application/json and encoded as UTF-8.
                post.setEntity(new StringEntity(content, "application/json", "UTF-8"));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Sending jurPersonInfo to online license server: %s, jurPersonSearchPeriod: %d, licenseCorrelationId=[%s]",
                        jurPersonServiceUrl, jurPersonInterval, licenceCorrelationId));
            }

            // Only the status code of the upload reply is checked. The body is never read, and its
            // stream is closed while the lock is still held.
            synchronized(LOCK){
                HttpResponse httpResponse = HTTP_CLIENT.execute(post);
                int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                String httpStatusString = httpResponse.getStatusLine().toString();

                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("licenceCorrelationId: [%s]. Online licensing server response (http %s).", licenceCorrelationId, httpStatusString));
                }

                // нас не интересует целиком ответ - логируем только статус в случае ошибки
                if (httpStatusCode != 200) {
                    LOG.error(String.format("licenceCorrelationId: [%s]. Error connecting to online license server: http status %s", licenceCorrelationId, httpStatusString));
                }

                httpResponse.getEntity().getContent().close(); //todo casual close without finally
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error(String.format("licenceCorrelationId: [%s]. Cannot encode json for upload.", licenceCorrelationId), e);
        } catch (IOException | RuntimeException e) {
            LOG.error(String.format("licenceCorrelationId: [%s]. Failed to send JurPersonInfo to online licensing server.", licenceCorrelationId), e);
        }
    }

    // Loads the close-session events dated after today minus the given number of days, inside a
    // Hibernate session. The distinct non-null taxpayer IDs from those events are collected, and
    // the method returns null when there are none. Otherwise it returns Gson JSON of a
    // TaxpayerIdContainerDto holding the IDs and the period. For example, three events carrying
    // IDs A, A and null produce a set holding only A.
    @Nullable
    private static String buildTaxpayerIdReasonCodeFromCseNullable(int taxpayerIdSearchPeriod) {
        Collection<CloseSessionEvent> sessions = HibernateSession.exec(() -> RestoServiceLocator.get(CloseSessionEventsDao.class)
                .searchRange(
                    IntervalCriteria.greaterThan(LocalDate.now()
                            .minus(Period.days(taxpayerIdSearchPeriod))
                            .toDate()
                    )
                )
        );
        Collection<String> items = sessions
                .stream()
                .filter(cse -> cse.getTaxpayerIdNumber() != null)
                .map(cse -> Objects.requireNonNull(cse.getTaxpayerIdNumber()))
                .collect(Collectors.toSet());

        if (items.isEmpty()) {
            return null;
        } else{
            // A new Gson with default settings is built on each call, so field names in the JSON
            // are the DTO's Java field names.
            Gson json = new GsonBuilder().create();
            TaxpayerIdContainerDto dto = new TaxpayerIdContainerDto(items, taxpayerIdSearchPeriod);
            return json.toJson(dto);
        }
    }
}
