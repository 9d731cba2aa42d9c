/*
 * Sends a byte payload to a named remote method over HTTP and reports the outcome as an
 * HttpRequestResult instead of throwing. The main overload builds the target URL, opens and
 * configures a connection, writes the body, reads the whole response and marks success. Any
 * exception on that path is turned into failure fields, and the connection is disconnected in
 * every case.
 */
package resto.front.card_processing.hoist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import resto.RestoException;
import resto.utils.FileUtil;

public class HttpHelper {

    /**
     * Uses the HTTP status code and message as error and details. If reading them throws, for
     * example because connection is still null or no response arrived, it falls back to a fixed
     * message plus the original exception text.
     */
    private static void fillFailedResultForHttpConnection(Exception parentException, HttpURLConnection connection, HttpRequestResult result) {
        result.setSuccess(false);
        try {
            result.setError(String.valueOf(connection.getResponseCode()));
            result.setErrorDetails(connection.getResponseMessage());
        } catch (Exception e) {
            result.setError("Internal error on calling remote service");
            result.setErrorDetails(parentException.toString());
        }
    }


    /**
     * One timeout value serves for both connecting and reading.
     */
    private static HttpURLConnection initConnection(URL url, int connectTimeoutInMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(connectTimeoutInMs);
        conn.setReadTimeout(connectTimeoutInMs);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        return conn;
    }

    /**
     * Overload that sends without a proxy.
     */
    public static HttpRequestResult sendHttpRequest(String url, String methodName, int connectTimeOutInMs, int protocolVersion, byte[] request) {
        return sendHttpRequest(url, methodName, connectTimeOutInMs, protocolVersion, false, null, 0, request);
    }

    public static HttpRequestResult sendHttpRequest(String url, String methodName, int connectTimeOutInMs, int protocolVersion,
                                                    boolean useProxy, String proxyServ, int proxyPort, byte[] request) {

        HttpURLConnection conn = null;
        HttpRequestResult result = new HttpRequestResult();
        try {
            if (url==null || url.isEmpty()) {
                throw RestoException.format("You must specified URL parameter");
            }
            url = url + "/" + methodName + "?protocolVersion=" + protocolVersion;

            // With a proxy, the whole target URL becomes the file part of an http URL on the proxy
            // host and port.
            URL realUrl = !useProxy ? new URL(url) :
                    new URL("http", proxyServ, proxyPort, url);

            conn = initConnection(realUrl, connectTimeOutInMs);

            OutputStream os = conn.getOutputStream();
            os.write(request);
            os.flush();
            os.close();

            InputStream is = conn.getInputStream();
            result.setResponse(FileUtil.loadStream(is));
            is.close();

            result.setSuccess(true);
            return result;

        } catch (Exception e) {
            // conn is still null here when the URL was empty or malformed, and the helper's own
            // catch handles that case.
            fillFailedResultForHttpConnection(e, conn, result);
            return result;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
