/*
 * Sends one plain-text e-mail per call, using SMTP settings read from the
 * NotificationConfiguration singleton. sendEmail fails fast when no host is set, then builds a
 * session and a UTF-8 MIME message. When authentication is on, it sends through an explicitly
 * connected transport; otherwise it uses the static Transport.send. A MessagingException is
 * rethrown as RestoException, and an opened transport is closed in finally.
 */
package resto.frontnet.email;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.EntityManager;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationConfiguration;

/**
 * Отправка писем через SMTP-сервер из настроек уведомлений сервера ({@link NotificationConfiguration}).
 */
public class EmailSendingClientImpl implements EmailSendingClient {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    public EmailSendingClientImpl(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public EmailSendingResult sendEmail(@NotNull String receiver, @NotNull String subject, @NotNull String body) {
        // The configuration is fetched on every call, so changed SMTP settings apply to the next
        // message.
        final NotificationConfiguration config = entityManager.getSingleton(NotificationConfiguration.class);
        // A blank host, including one of whitespace only, throws before any session is built.
        if (StringUtils.isBlank(config.getSmtpHost())) {
            throw new RestoException("SMTP server is not configured");
        }
        final Session mailSession = config.buildSMTPSession();
        Transport transport = null;
        try {
            final MimeMessage message = new MimeMessage(mailSession);
            // The sender address is the SMTP user; when that is blank, no From header is set.
            if (StringUtils.isNotBlank(config.getSmtpUser())) {
                message.setFrom(new InternetAddress(config.getSmtpUser()));
            }
            // InternetAddress.parse accepts a comma-separated list, so one receiver string may
            // yield several TO recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            message.setText(body, "UTF-8");
            if (config.isAuth()) {
                // With authentication on, the protocol is smtps when SSL is enabled and smtp
                // otherwise. The transport is then connected explicitly with host, port, user and
                // password.
                transport = mailSession.getTransport(config.isUseSSL() ? "smtps" : "smtp");
                transport.connect(config.getSmtpHost(), config.getSmtpPort(), config.getSmtpUser(), config.getSmtpPassword());
                transport.sendMessage(message, message.getAllRecipients());
            } else {
                Transport.send(message);
            }
        } catch (MessagingException e) {
            throw new RestoException("Unable to send e-mail: " + e.getMessage(), e);
        } finally {
            // transport is non-null only in the authenticated branch. A failure while closing is
            // logged, not thrown, so it cannot replace the send result or the send exception.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    LOG.warn.format(e, "Error closing transport");
                }
            }
        }
        // Reached only after a successful send; the returned result wraps false and null.
        return () -> new EmailSendingResultDto(false, null);
    }
}
