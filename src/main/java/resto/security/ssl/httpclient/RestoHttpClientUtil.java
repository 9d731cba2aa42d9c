package resto.security.ssl.httpclient;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;

/**
 * Создание HTTP-клиентов с настройками SSL из системных свойств JVM (хранилища ключей и доверенных сертификатов).
 */
@SuppressWarnings("deprecation")
public final class RestoHttpClientUtil {

    /** Таймаут соединения по умолчанию, мс. */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30_000;

    /** Таймаут чтения по умолчанию, мс. */
    private static final int DEFAULT_SO_TIMEOUT = 60_000;

    private RestoHttpClientUtil() {
    }

    @NotNull
    public static HttpClient newDefaultHttpClient(@NotNull HttpParams params) {
        trySetDefaultTimeouts(params);
        // createSystemDefault takes the key and trust stores from the javax.net.ssl system
        // properties. The pooling manager lets one client serve concurrent requests.
        return new DefaultHttpClient(new PoolingClientConnectionManager(SchemeRegistryFactory.createSystemDefault()), params);
    }

    /** Задаёт таймауты по умолчанию, если они ещё не заданы (без таймаута запрос может висеть вечно). */
    public static void trySetDefaultTimeouts(@NotNull HttpParams params) {
        // Only missing values are filled in. A value the caller set explicitly, including 0, is
        // kept, and 0 means no timeout at all.
        if (params.getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT) == null) {
            HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        }
        if (params.getParameter(CoreConnectionPNames.SO_TIMEOUT) == null) {
            HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT);
        }
    }
}
