package resto.watchdog;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import resto.RestoEnvironment;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Проверка системного часового пояса на изменение по сравнению с параметрами, с которыми стартовал сервер.
 * При изменении часового пояса предполагаем, что нужно перезапускать сервер.
 */
public class TimeZoneChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Фабрика, создающая актуальное значение {@link TimeZone},
     * без учета системного свойства user.timezone.
     * <p>
     * Если проверки часового пояса выключены, возвращается {@link TimeZone#getDefault()}.
     * Иначе системный часовой пояс определяется заново через закрытые методы {@link TimeZone}, вызываемые рефлексией.
     */
    public static final Factory<TimeZone> UPDATABLE_TIME_ZONE_FACTORY =
            new Factory<TimeZone>() {
                @Override
                public TimeZone create() {
                    final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
                    if (restoProperties.isTimeZoneChecksEnabled()) {

                        // The java.home directory is passed to the JDK's private lookup, and the
                        // user.timezone property is not read, so a change in the OS zone shows up
                        // while the JVM's default zone stays the same.
                        final String tzid = System.getProperty("java.home");
                        // Locks on TimeZone.class, as the JDK's own default-zone setup does, so
                        // this lookup does not run at the same time as that setup.
                        synchronized (TimeZone.class) {
                            // Determine the time zone ID from the system settings.

                            String zoneID;
                            try {
                                zoneID = getSystemTimeZoneID(tzid);
                                // A null ID from the system lookup is treated the same as a
                                // failure, and GMT is used.
                                if (zoneID == null) zoneID = "GMT";
                            } catch (NullPointerException e) {
                                // При ошибке определения применяем GMT
                                zoneID = "GMT";
                            }

                            // Without fallback, an unknown ID gives null rather than GMT, which
                            // lets the offset ID below be tried.
                            TimeZone tz = getTimeZone(zoneID, false);


                            // The zone ID is not recognized: try the system GMT offset ID
                            // and let getTimeZone fall back to GMT.

                            if (tz == null) {
                                String gmtOffsetID = getSystemGMTOffsetID();
                                if (gmtOffsetID != null) {
                                    zoneID = gmtOffsetID;
                                }
                                // With fallback set to true, the result is never null, so the
                                // equals call in performCheck never sees null.
                                tz = getTimeZone(zoneID, true);
                            }

                            return tz;
                        }
                    }
                    // When checks are off, the JVM default never changes, so performCheck always
                    // succeeds.
                    return TimeZone.getDefault();
                }

                /**
                 * Return the system time zone ID.
                 *
                 * @param tzid The java.home directory.
                 * @return The system time zone ID.
                 */
                private String getSystemTimeZoneID(String tzid) {
                    // The method is private and found by name through reflection, so a JDK without
                    // it breaks this call at run time.
                    return (String) ReflectionUtil.callStaticMethodByReflection(TimeZone.class,
                            "getSystemTimeZoneID", tzid);
                }

                private String getSystemGMTOffsetID() {
                    return (String) ReflectionUtil.callStaticMethodByReflection(TimeZone.class,
                            "getSystemGMTOffsetID");
                }

                /**
                 * Return the time zone given the specified zoneID.
                 *
                 * @param zoneID   ID of the time zone, eg. "GMT" or "America/New_York".
                 * @param fallback Whether on not to fallback to "GMT" if zoneID is invalid or illegal.
                 * @return A valid TimeZone instance or null if the zoneID is invalid and no fallback is requested.
                 */
                private TimeZone getTimeZone(String zoneID, boolean fallback) {
                    return (TimeZone) ReflectionUtil.callStaticMethodByReflection(TimeZone.class,
                            "getTimeZone", zoneID, fallback);
                }
            };

    /**
     * Таймзона при старте сервера.
     */
    private final TimeZone initialTimeZone;

    /**
     * Фабрика для получения текущей таймзоны.
     */
    private final Factory<TimeZone> currentTimeZoneFactory;


    /**
     * The start-up zone and every later zone come from the same factory, so both are compared on
     * the same basis.
     */
    public TimeZoneChecker(boolean canRunWhileStarting) {
        this(UPDATABLE_TIME_ZONE_FACTORY.create(), UPDATABLE_TIME_ZONE_FACTORY, canRunWhileStarting);
    }


    public TimeZoneChecker(
            @NotNull TimeZone initialTimeZone,
            @NotNull Factory<TimeZone> currentTimeZoneFactory,
            boolean canRunWhileStarting) {
        this.initialTimeZone = initialTimeZone;
        this.currentTimeZoneFactory = currentTimeZoneFactory;
        this.canRunWhileStarting = canRunWhileStarting;

        RestoEnvironment environment = RestoServiceLocator.get(RestoEnvironment.class);

        TimeZone serverTimeZone = environment.getServerTimeZone();
        LOG.info(String.format("Current time zone: %s", serverTimeZone));
        // Logs the environment's server zone next to the detected zone, so that a mismatch between
        // them is visible in the log.
        LOG.info(String.format("Current time zone: %s [%s]; autodetect ignoring user.timezone: %s [%s]",
                serverTimeZone.getDisplayName(), serverTimeZone.getID(), this.initialTimeZone.getDisplayName(), this.initialTimeZone.getID()));
    }

    @Override
    public CheckResult performCheck() {
        TimeZone currentTimeZone = currentTimeZoneFactory.create();
        // TimeZone.equals also compares the rules, so a change in offset under the same ID still
        // counts as a change.
        if (currentTimeZone.equals(initialTimeZone)) {
            return CheckResult.SUCCESS;
        }
        LOG.error.format(
                "System time zone has changed from %s [%s] to %s [%s]. Server restart is required to continue.",
                initialTimeZone.getDisplayName(), initialTimeZone.getID(),
                currentTimeZone.getDisplayName(), currentTimeZone.getID());

        // FATAL because the server assumes its zone is fixed from start-up, and only a restart
        // picks up the new one.
        return new CheckResult(ProblemSeverity.FATAL,
                LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TIMEZONE_CHANGED,
                        initialTimeZone.getDisplayName(), currentTimeZone.getDisplayName()));
    }
}
