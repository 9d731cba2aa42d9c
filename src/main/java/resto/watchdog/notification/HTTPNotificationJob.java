/*
 * Posts a watchdog check result as an XML report to the configured HTTP address, as one kind of
 * notification job. executeSpecific returns at once when HTTP notification is off in the inherited
 * config; otherwise it passes the inherited checkResult to sendCrashReportToHTTP. That method
 * builds the body with getXmlReportText, writes it over a URLConnection and reads the reply only
 * to log it.
 */
package resto.watchdog.notification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

public class HTTPNotificationJob extends NotificationJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void executeSpecific(JobExecutionContext context) throws JobExecutionException {
        if (!config.isHttpNotificationEnabled()) {
            return;
        }

        sendCrashReportToHTTP(checkResult);
    }

    /**
     * Отсылает репорт с результатом и логом по HTTP
     * @param checkResult исходный результат прогона
     */
    protected void sendCrashReportToHTTP(CheckResult checkResult) {
        try {
            String data = getXmlReportText(checkResult);
            // A null report text means there is nothing to send, so no connection is opened.
            if (data == null) {
                return;
            }

            // Отправка по HTTP
            URL url = new URL(config.getHttpNotificationAddress());
            URLConnection conn = url.openConnection();//Send data
            // Output must be enabled before getOutputStream is called, or the connection gives no
            // stream for the request body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Sending error report over http: " + data);
                }
                wr.write(data);
                wr.flush();
            } finally {
                // The request body is flushed and closed before the response is read.
                if (wr != null) wr.close();
            }

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            // Getting the input stream completes the exchange. The response lines are read only
            // when debug logging is on; otherwise the stream is just closed.
            try {
                if (LOG.isDebugEnabled()) {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        LOG.debug(String.format("Response: %s", line));
                    }
                }
            } finally {
                if (rd != null) rd.close();
            }

        } catch (Exception e) {
            // Any failure, such as a malformed address or an HTTP error status, is logged as a
            // warning and swallowed, so the job itself does not fail.
            LOG.warn.format(e, "Error while sending crash report");
        }
    }

}
