package resto.watchdog.notification;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;
import resto.watchdog.ProblemSeverity;

/**
 * Конфигурация уведомлений (SMTP и HTTP)
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NotificationConfiguration extends PersistedEntity implements Validatable {

    /** Порт SMTP сервера */
    @Updatable
    private int smtpPort;

    /** SMTP сервер */
    @Updatable
    private String smtpHost;

    /** Нужно ли авторизоваться на SMTP сервере */
    @Updatable
    private boolean auth;

    /** Имя пользователя для аутентификации на SMTP сервере */
    @Updatable
    private String smtpUser;

    /** Пароль пользователя для аутентификации на SMTP сервере */
    @Updatable
    private String smtpPassword;

    /** Адреса получателей */
    @Updatable
    private String to;

    /** Тема письма */
    @Updatable
    private String subject;

    /** Адреса получателей копии */
    @Updatable
    private String cc;

    /**
     * Использовать ли SSL для SMTP
     */
    @Updatable
    private boolean useSSL;

    /** Включено ли отослание писем <p> По умолчанию false */
    @DefaultBool(false)
    @Updatable
    private boolean emailNotificationEnabled;

    /** Включено ли отослание на http-сервер */
    @DefaultBool(true)
    @Updatable
    private boolean httpNotificationEnabled = true;

    /** Адрес http-сервера */
    @DefaultString("https://crash-reports.example/crash.php")
    @Updatable
    private String httpNotificationAddress = "https://crash-reports.example/crash.php";

    /**
     * Периоды, раз в которые могут рассылаться сообщения об ошибках
     */
    @Updatable
    private final Map<ProblemSeverity, Long> minimumPeriod = Maps.newHashMap();

    /**
     * Количество уведомлений, которые можно послать в день
     */
    @Updatable
    private final Map<ProblemSeverity, Integer> maximumNotificationsPerDay = Maps.newHashMap();

    /**
     * Лимиты на отсутствие продаж
     */
    @Updatable
    private final Map<DepartmentEntity, Integer> daysWithoutSalesLimits = Maps.newHashMap();

    public NotificationConfiguration() {
        super(Guid.next());
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getCc() {
        return cc;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public boolean isEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }

    public boolean isHttpNotificationEnabled() {
        return httpNotificationEnabled;
    }

    public String getHttpNotificationAddress() {
        return httpNotificationAddress;
    }

    public Map<ProblemSeverity, Long> getMinimumPeriod() {
        return minimumPeriod;
    }

    public Map<ProblemSeverity, Integer> getMaximumNotificationsPerDay() {
        return maximumNotificationsPerDay;
    }

    @Nullable
    public Map<DepartmentEntity, Integer> getDaysWithoutSalesLimits() {
        return daysWithoutSalesLimits;
    }

    /**
     * Строит SMTP сессию на основе настроек.
     */
    public Session buildSMTPSession() {
        final String user = getSmtpUser();
        final String password = getSmtpPassword();

        // An authenticator is created only when auth is on.
        Authenticator authenticator = !isAuth()
                ? null
                : new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        };

        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", getSmtpHost());
        properties.setProperty("mail.smtp.port", String.valueOf(getSmtpPort()));
        if (isAuth()) {
            // This sets the "smtp" auth key, matching the "smtp" port and host keys.
            properties.setProperty("mail.smtp.auth", Boolean.TRUE.toString());
        }
        // A new Session on every call, so changed settings take effect at once.
        return Session.getInstance(properties, authenticator);
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {

        validateEmailSettings(info);
        validateDaysWithoutSalesLimit(info);
    }

    private void validateDaysWithoutSalesLimit(ValidationInfo info) {
        // Null limits are skipped, and only the first value below 1 is reported.
        if (daysWithoutSalesLimits != null && !daysWithoutSalesLimits.isEmpty()) {
            for (Integer limit : daysWithoutSalesLimits.values()) {
                if (limit != null) {
                    if (limit < 1) {
                        info.error("Days without sales limit must be > 0");
                        break;
                    }
                }
            }
        }
    }

    private void validateEmailSettings(ValidationInfo info) {
        // The host and recipient are required only when email is enabled.
        if (emailNotificationEnabled) {
            if (!StringUtils.hasText(getSmtpHost())) info.error("SMTP host not set");
            if (!StringUtils.hasText(getTo())) info.error("SMTP recipient not set");
        }
    }
}
