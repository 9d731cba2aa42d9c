/*
 * Notification handler that emails the plain-text report through JavaMail. It returns early when
 * email notification is off; otherwise it builds the text and takes a Session from the
 * configuration. With authentication, it opens a transport explicitly ("smtps" when SSL is on),
 * connects with the configured host, port, user and password, and closes the transport in finally.
 * Without authentication, it uses the static Transport.send. Send failures are logged together
 * with the report text and not rethrown, so the Quartz job completes normally.
 */
package resto.watchdog.notification;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.utils.log4j.RestoLogger;

/**
 * Обработчик событий, обрабатывающий с помощью SMTP.
 */
public class SMTPNotificationJob extends NotificationJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Реализация.

    @Override
    public void executeSpecific(final JobExecutionContext context) throws JobExecutionException {
        // Проверка на активность почтового интернет-клиента.

        if (!config.isEmailNotificationEnabled()) return;

        final String text = getSimpleReportText(checkResult);

        // Инициализация сессии.
        final Session mailSession = config.buildSMTPSession();

        if (LOG.isTraceEnabled()) {
            LOG.trace("Sending error report by e-mail: " + text);
        }

        // Отправка сообщения.
        sendMessage(mailSession, text);
    }

    private void sendMessage(Session mailSession, String text) {
        Transport transport = null;
        try {
            MimeMessage mimeMessage = prepareMessage(text, mailSession);
            if (config.isAuth()) {
                // Selects the JavaMail protocol name, which determines whether the connection is
                // wrapped in SSL from the start.
                String protocol = config.isUseSSL() ? "smtps" : "smtp";
                transport = mailSession.getTransport(protocol);
                transport.connect(
                        config.getSmtpHost(), config.getSmtpPort(),
                        config.getSmtpUser(), config.getSmtpPassword());
                // Sends to every address set as TO or CC in prepareMessage.
                transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            } else {
                // The static send takes its host and other settings from the session's properties
                // and opens and closes its own connection.
                Transport.send(mimeMessage);
            }
        } catch (MessagingException e) {
            LOG.warn.format(e, "Unable to send mail: %s", text);
        } catch (UnsupportedEncodingException e) {
            LOG.warn.format(e, "Unable to send mail: %s", text);
        } finally {
            // The transport is non-null only on the authenticated path, after getTransport
            // returned, so only a transport opened here is closed.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    LOG.warn.format(e, "Error closing transport");
                }
            }
        }
    }

    /**
     * Protected so a subclass can change how the message is built.
     */
    protected MimeMessage prepareMessage(String text, Session mailSession) throws MessagingException, UnsupportedEncodingException {
        MimeMessage mimeMessage = new MimeMessage(mailSession);
        // InternetAddress.parse accepts a comma-separated list, so one setting can hold several
        // recipients.
        InternetAddress[] toAddresses = InternetAddress.parse(config.getTo());
        mimeMessage.setRecipients(Message.RecipientType.TO, toAddresses);
        if (config.getCc() != null) {
            InternetAddress[] ccAddresses = InternetAddress.parse(config.getCc());
            mimeMessage.setRecipients(Message.RecipientType.CC, ccAddresses);
        }
        // encodeText produces an encoded UTF-8 header word only when the subject needs it; a null
        // subject makes setSubject remove the Subject header.
        String subject = config.getSubject() != null ? MimeUtility.encodeText(config.getSubject(), "UTF-8", null) : null;
        mimeMessage.setSubject(subject);
        mimeMessage.setSentDate(new Date());
        // The body is sent as text/plain in UTF-8.
        mimeMessage.setText(text, "UTF-8");
        return mimeMessage;
    }
}
