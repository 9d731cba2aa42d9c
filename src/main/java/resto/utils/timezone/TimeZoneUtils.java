/*
 * Checks that Java's time zone data and default zone agree with Joda-Time and with the operating
 * system clock, and checks delivery terminal zones against Java's rules. installCustomTzProvider
 * installs a Joda provider built with the JRE tzdata version. assertTzDataVersionMatches then
 * reads both versions back through that provider and compares them, then compares the current
 * local time from each library. assertSystemTimeZoneMappedCorrectly compares Java's wall clock
 * with the OS time command and guesses fixed-offset zones on a mismatch. Startup check failures
 * throw TimeZoneCheckException, whose text includes a tzupdater command and workaround advice
 * built by shared helpers.
 */
package resto.utils.timezone;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.tz.Provider;

import resto.RestoEnvironment;
import resto.brand.out.BrandInfo;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalTimeZoneCheckInfo;
import resto.delivery.terminal.DeliveryTerminalTimeZoneInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;

public class TimeZoneUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reported as Joda's version whenever the custom provider is not installed, and passed to that
     * provider when it is.
     */
    protected static final String BUNDLED_JODA_TIME_TZDATA_VERSION = "2019b";
    /**
     * The min and max bounds only appear in error messages; the max also names the tzdata archive
     * file handed to tzupdater.
     */
    protected static final String PROVIDED_TZDATA_MIN_VERSION = "2011a";
    protected static final String PROVIDED_TZDATA_MAX_VERSION = "2017b";

    /**
     * Renders times as two-digit 24-hour hours and minutes, so 9:05 PM becomes 21:05.
     */
    public static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Idempotent: a second call finds the custom provider already set and only logs. The JRE
     * version is read first because the new provider is constructed with it.
     */
    public static void installCustomTzProvider() {

        String jreTzDataVersion = tryGetJreTzDataVersion();

        Provider currentProvider = DateTimeZone.getProvider();
        if (currentProvider instanceof JreConformingJodaTimeZoneInfoProvider) {
            LOG.debug.format("joda time already initialized");
        } else {
            LOG.debug.format("Initializing joda time...");
            Provider newProvider = new JreConformingJodaTimeZoneInfoProvider(jreTzDataVersion, BUNDLED_JODA_TIME_TZDATA_VERSION);
            DateTimeZone.setProvider(newProvider);
        }
    }

    /**
     * Reads the version by reflection from an internal JDK class. Any failure, such as the class
     * being absent or access being refused, is logged at info and yields the literal "unknown".
     */
    public static String tryGetJreTzDataVersion() {
        try {
            return (String) ClassLoader.getSystemClassLoader().loadClass("sun.util.calendar.ZoneInfoFile")
                    .getDeclaredMethod("getVersion").invoke(null);
        } catch (Exception e) {
            LOG.info.format(e, "Cannot determine tzdata version of JRE: %s", e.getMessage());
            return "unknown";
        }
    }

    /**
     * Only the custom provider reports a version. Any other provider is assumed to carry the
     * bundled data and reports the constant, so a call made before installCustomTzProvider
     * compares the JRE against that constant.
     */
    public static String tryGetJodaTimeTzDataVersion() {
        final Provider tzProvider = DateTimeZone.getProvider();
        if (tzProvider instanceof JreConformingJodaTimeZoneInfoProvider) {
            return ((JreConformingJodaTimeZoneInfoProvider) tzProvider).getJodaTimeTzDataVersion();
        } else {
            LOG.debug(String.format("Using bundled joda time tzdata provider, tzdata version: %s", BUNDLED_JODA_TIME_TZDATA_VERSION));
            return BUNDLED_JODA_TIME_TZDATA_VERSION;
        }
    }

    /**
     * Two checks run in order. The version strings must be equal, then the current instant must
     * render the same second-precision local time through java.time and Joda. The first mismatch
     * throws; the second check catches data that reports matching versions but converts
     * differently.
     */
    public static void assertTzDataVersionMatches(RestoEnvironment restoEnvironment) {
        String jreTzVersion = tryGetJreTzDataVersion();
        String jodaTzVersion = tryGetJodaTimeTzDataVersion();

        LOG.info(String.format("JRE tzdata version: %s, joda time tzdata version: %s", jreTzVersion, jodaTzVersion));

        if (!Objects.equals(jodaTzVersion, jreTzVersion)) {
            // The upgrade/DOWNGRADE word comes from plain string comparison: JRE 2016a against
            // Joda 2019b sorts lower and says upgrade, while "unknown" sorts above any digit-led
            // version and says DOWNGRADE.
            throw new TimeZoneCheckException(String.format("Java Runtime time zone info version '%1$s' differs from bundled '%2$s' and available [%3$s..%4$s].%n" +
                            "Read article 398 in KNOWLEDGE BASE to solve this problem (http://support.vendor.example/servicedesk/customer/main.aspx).%n" +
                            "%n" +
                            "To avoid subtle errors in date handling (including time zone change in Russia on 2014-10-26),%n" +
                            "please, %5$s tzdata in your custom installed JRE (%6$s) using bundled tzupdater:%n" +
                            "%7$s%n",
                    jreTzVersion, jodaTzVersion, PROVIDED_TZDATA_MIN_VERSION, PROVIDED_TZDATA_MAX_VERSION,
                    jreTzVersion.compareTo(jodaTzVersion) <= 0 ? "upgrade" : "DOWNGRADE",
                    System.getProperty("java.home"), buildTzUpdaterInvocationCommand(restoEnvironment)));
        }

        // One Date is shared so both libraries convert the same millisecond. substring(0, 19)
        // keeps yyyy-MM-ddTHH:mm:ss and drops Joda's milliseconds and any fraction from the ISO
        // formatter.
        Date now = new Date();
        String localTimeJava = DateUtils.toLocalDateTime(now).format(DateTimeFormatter.ISO_DATE_TIME).substring(0, 19);
        String localTimeJoda = new LocalDateTime(now.getTime()).toString().substring(0, 19);

        if (!Objects.equals(localTimeJava, localTimeJoda)) {
            // Passes an empty guess set, so the workaround text shows the placeholder zone option;
            // arguments 9 and 10 are the two rendered local times.
            throw new TimeZoneCheckException(String.format(
                    "Local time of Java Runtime '%9$s' differs from joda local time '%10$s', " +
                            "although zone info version '%1$s' matches bundled '%2$s' (supported: [%3$s..%4$s]).%n" +
                            "Read article 398 in KNOWLEDGE BASE to solve this problem (http://support.vendor.example/servicedesk/customer/main.aspx).%n" +
                            "%n" +
                            "To avoid subtle errors in date handling (including time zone change in Russia on 2014-10-26),%n" +
                            "please, try %5$s tzdata in your custom installed JRE (%6$s) using bundled tzupdater again:%n" +
                            "%7$s" +
                            "%n" +
                            "%n" +
                            "%8$s",
                    jreTzVersion, jodaTzVersion, PROVIDED_TZDATA_MIN_VERSION, PROVIDED_TZDATA_MAX_VERSION,
                    jreTzVersion.compareTo(jodaTzVersion) <= 0 ? "upgrade" : "DOWNGRADE",
                    System.getProperty("java.home"), buildTzUpdaterInvocationCommand(restoEnvironment),
                    buildWorkaroundMessage(Collections.<TimeZone>emptySet()),
                    localTimeJava, localTimeJoda));
        }
    }

    /**
     * Builds two console lines. The first is a del of every file whose name starts with the
     * tzdb.dat.tzdata backup path under java.home. The second runs tzupdater.jar with the current
     * java executable and the tzdata archive as a file URI. The string is only returned, never
     * executed here.
     */
    public static String buildTzUpdaterInvocationCommand(RestoEnvironment restoEnvironment) {
        String javaHome = System.getProperty("java.home");
        File jreJavaExecutablePath = new File(javaHome + "/bin/java");

        File bundledTzupdaterDir = restoEnvironment.getRestoHomeFile("Java8/jre/bin");
        File toolsTzupdaterDir = restoEnvironment.getRestoHomeFile("tools");
        // tools is used when it holds tzupdater.jar; otherwise Java8/jre/bin is used without
        // checking it. The archive is expected in the same directory as the jar.
        File tzupdaterDir = new File(toolsTzupdaterDir, "tzupdater.jar").exists() ? toolsTzupdaterDir : bundledTzupdaterDir;
        File tzupdaterPath = new File(tzupdaterDir, "tzupdater.jar");
        File tzdataPath = new File(tzupdaterDir, String.format("tzdata%s.tar.gz", PROVIDED_TZDATA_MAX_VERSION));
        // toASCIIString percent-escapes spaces and non-ASCII characters, so the URI stays one
        // unquoted argument in the command.
        String tzdataFileUriString = tzdataPath.toURI().toASCIIString();

        File tzdbBackup = new File(javaHome, "lib/tzdb.dat.tzdata");

        return String.format("del \"%4$s\"*%n" +
                        "\"%1$s\" -server -jar \"%2$s\" -u -f -v -l %3$s",
                jreJavaExecutablePath, tzupdaterPath, tzdataFileUriString, tzdbBackup);
    }

    /**
     * Returns quietly when the OS wall clock, read to the minute, equals Java's within a small
     * window. Otherwise it collects fixed-offset zone guesses for the candidate minutes and throws
     * with them.
     */
    public static void assertSystemTimeZoneMappedCorrectly(RestoEnvironment restoEnvironment) {
        // Rounds to minutes, because the OS time utility renders only hours and minutes.
        LocalTime javaLocalTime = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalTime osLocalTime = determineOsLocalTime()
                .truncatedTo(ChronoUnit.MINUTES);

        // Keeps guesses in first-found order, which is the order they appear in the message.
        Collection<TimeZone> guessedTimeZones = new LinkedHashSet<>();

        // Tolerates a few minutes of difference between the java and OS clocks.
        for (LocalTime time = javaLocalTime.minusMinutes(3); !time.equals(javaLocalTime.plusMinutes(3)); time = time.plusMinutes(1)) {
            // Candidates run from three minutes before Java's time to two after, six in all; the
            // loop stops on reaching +3 without testing it. LocalTime arithmetic wraps at
            // midnight, so at 00:00 the window starts at 23:57 and the loop still ends.
            if (time.equals(osLocalTime)) {
                return;
            }

            // Each candidate is treated as Java's time and tested against every offset, so a small
            // clock skew combined with a wrong zone can still produce a guess.
            TimeZone guessed = guessTimeZone(time, osLocalTime);
            if (guessed != null) {
                guessedTimeZones.add(guessed);
            }
        }

        throw newSystemTimeZoneException(javaLocalTime, osLocalTime, guessedTimeZones, restoEnvironment);
    }

    /**
     * Finds a fixed-offset zone whose wall clock turns Java's local time into the OS time. Java's
     * time is placed on today's date in the JVM default zone, converted to an instant, then viewed
     * in each Etc/GMT zone. The first match in loop order wins; null means no whole-hour offset
     * fits. Equal inputs return the JVM default zone directly.
     */
    @Nullable
    public static TimeZone guessTimeZone(LocalTime javaLocalTime, LocalTime osLocalTime) {
        if (osLocalTime.equals(javaLocalTime)) { // up to minute
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using timezone determined by java: " + TimeZone.getDefault().getID());
            }
            return TimeZone.getDefault();
        }

        // Etc/GMT names invert the sign by tz database convention, so Etc/GMT-14 is UTC+14 and
        // Etc/GMT+12 is UTC-12. Example: a default zone of UTC+3 reports 12:00 and the OS shows
        // 13:00; Etc/GMT-4 (UTC+4) is the first to yield 13:00 and is returned.
        for (int gmsHourOffset = -14; gmsHourOffset <= 12; ++gmsHourOffset) {
            TimeZone guessedTimeZone = TimeZone.getTimeZone(String.format("Etc/GMT%+d", gmsHourOffset));
            LocalTime guessedLocalTime = LocalDate.now().atTime(javaLocalTime)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .atZone(guessedTimeZone.toZoneId())
                    .toLocalTime()
                    .truncatedTo(ChronoUnit.MINUTES);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("%s %s %s", osLocalTime, javaLocalTime, guessedLocalTime));
            }

            if (guessedLocalTime.equals(osLocalTime)) {
                LOG.warn.format("Using guessed java timezone %s instead of incorrectly detected %s",
                        guessedTimeZone.getID(), TimeZone.getDefault());
                return guessedTimeZone;
            }
        }

        return null;
    }

    private static LocalTime determineOsLocalTime() {
        // The first supplier calls cmd's time /t and the second calls date +%H:%M; both trim their
        // output. A null result fails here with NullPointerException rather than with a parse
        // error.
        String osLocalTimeString = Objects.requireNonNull(SystemUtil.callOsSpecific(
                () -> SystemUtil.execStrict("cmd", "/c", "time", "/t").trim(),
                () -> SystemUtil.execStrict("date", "+%H:%M").trim()));

        // Patterns are tried in order and the first success wins: "09:15 PM" parses with the first
        // to 21:15, "9:15 PM" with the second, "21:15" with HH:mm and "9:15" with H:mm. AM/PM text
        // is matched in the JVM default locale, so a marker in another form fails every pattern
        // and reaches the exception below.
        String[] timeFormats = {"hh:mm a", "h:mm a", "HH:mm", "H:mm"};
        for (String timeFormat : timeFormats) {
            try {
                return LocalTime.parse(osLocalTimeString, DateTimeFormatter.ofPattern(timeFormat));
            } catch (DateTimeParseException e) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot parse OS local time: " + osLocalTimeString, e);
                }
            }
        }

        throw new TimeZoneCheckException(String.format("Cannot parse OS local time: %s using known formats %s.",
                osLocalTimeString, Arrays.deepToString(timeFormats)));
    }

    /**
     * Takes strings so null times print as "null". The full zone list is built only when debug
     * logging is on, since it formats every available ID.
     */
    private static void logAvailableTimeZones(String javaLocalTime, String osLocalTime) {
        LOG.warn.format("Java local time %s in [%s] not matches OS local time %s",
                javaLocalTime, TimeZone.getDefault().getID(), osLocalTime);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Available time zone IDs (-Duser.timezone=XXX):%n%s", formatAvailableTimeZones()));
        }
    }

    @NotNull
    public static String formatAvailableTimeZones() {
        // One shared Date gives every zone the same instant. Each line is the local time with
        // numeric offset, a DST or --- flag, and the ID padded to 32 characters. Sorting the text
        // orders lines by local date and time. Copying into an ArrayList turns Guava's lazy
        // transformed view into a list that can be sorted.
        final Date now = new Date();
        List<String> timeZones = new ArrayList<>(Collections2.transform(Arrays.asList(TimeZone.getAvailableIDs()), timeZoneId -> {
            // A new SimpleDateFormat is made per zone because each needs its own time zone setting
            // and the class holds mutable state.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            dateFormat.setTimeZone(timeZone);
            return String.format("%s %s %-32s", dateFormat.format(now),
                    timeZone.observesDaylightTime() ? "DST" : "---", timeZoneId);
        }));
        Collections.sort(timeZones);
        return Joiner.on(System.lineSeparator()).join(timeZones);
    }

    /**
     * Builds the exception but leaves throwing it to the caller. Null times print as "null" in
     * both the log and the message. The message includes the startup log path, the tzupdater
     * command and the workaround text with the guessed zones.
     */
    private static TimeZoneCheckException newSystemTimeZoneException(@Nullable LocalTime javaLocalTime,
                                                                     @Nullable LocalTime osLocalTime,
                                                                     @NotNull Collection<TimeZone> guessedTimeZones,
                                                                     @NotNull RestoEnvironment restoEnvironment) {
        logAvailableTimeZones(String.valueOf(javaLocalTime), String.valueOf(osLocalTime));

        String javaLocalTimeString = javaLocalTime == null ? "null" : javaLocalTime.format(HH_MM);
        String osLocalTimeString = osLocalTime == null ? "null" : osLocalTime.format(HH_MM);

        return new TimeZoneCheckException(String.format("Java local time %s [%s] is differ from OS local time %s.%n%n" +
                        "This problem is caused by time differences.%n" +
                        "Read article 398 in KNOWLEDGE BASE to solve this problem %n" +
                        "(http://support.vendor.example/servicedesk/customer/main.aspx).%n" +
                        "If you have no access to this website, then write to en_support@vendor.example %n" +
                        "(support@vendor.example for Russia) and attach startup.log%n" +
                        "(it should be here: %s)%n" +
                        "%n" +
                        "If you want to host multiple iikoServers in different time zones on same host, %n" +
                        "specify timezone-checks-os-enabled=false and user.timezone=....%n" +
                        "%n" +
                        "Otherwise:%n" +
                        "%n" +
                        "Ensure your OS has latest updates (especially KB2998527, KB3077715 and other relevant).%n" +
                        "%n" +
                        "If you have configured iikoTomcat to use custom Java Runtime please run bundled tzupdater:%n" +
                        "%s" +
                        "%n%n" +
                        "%s",
                javaLocalTimeString, TimeZone.getDefault().getID(), osLocalTimeString,
                restoEnvironment.getRestoHomeFile("logs/startup.log"),
                buildTzUpdaterInvocationCommand(restoEnvironment),
                buildWorkaroundMessage(guessedTimeZones)));
    }

    /**
     * With no guesses the option shows a placeholder. Otherwise IDs are joined one per line and
     * the -Duser.timezone= prefix is added once before the whole list. Example: guesses Etc/GMT-3
     * and Etc/GMT-4 give "-Duser.timezone=Etc/GMT-3" followed by a line "Etc/GMT-4".
     */
    private static String buildWorkaroundMessage(@NotNull Collection<TimeZone> guessedTimeZones) {
        String userTimeZonesString = guessedTimeZones.isEmpty()
                ? "-Duser.timezone=<your time zone>"
                : guessedTimeZones.stream().map(TimeZone::getID)
                .collect(Collectors.joining(System.lineSeparator(), "-Duser.timezone=", ""));
        return String.format("If it didn't help, or OS updates cannot be installed, there are some workarounds (mutually exclusive):%n" +
                "%n" +
                "Workaround A: Choose another time zone in your OS time zone settings.%n" +
                "New zone should be more \"stable\" meaning that it should have no recent changes in its DST rules or GMT offset.%n" +
                "For example, instead of Moscow (RTZ 2) you may choose Baghdad or Abu Dhabi but not Kaliningrad%n" +
                "Disclaimer: the abovementioned example is valid as of 2016. Time zone rules might have been changed since then.%n" +
                "%n" +
                "Workaround B: Add following options to server start settings%n" +
                "(it is temporary fix, if your time zone defines DST rules):%n" +
                "%s%n" +
                "Also, the timezone may be one of: Europe/Samara, Asia/Srednekolymsk, Asia/Kamchatka if you are in Russia.%n" +
                "List of available timezone IDs is stored in startup.log.%n", userTimeZonesString);
    }

    /**
     * Validates that java time zone rules for the zone from delivery terminal settings
     * give the same local times as expected by the terminal
     *
     * @param deliveryTerminal delivery terminal to check
     * @return null if check passed, otherwise error message
     */
    @Nls
    @Nullable
    public static String checkDeliveryTerminalTimeZoneMatchesJava(@NotNull DeliveryTerminal deliveryTerminal) {
        // A terminal without time zone info is not checked and counts as passing.
        if (deliveryTerminal.getTimeZoneInfo() == null) {
            return null;
        }

        DeliveryTerminalTimeZoneInfo timeZoneInfo = deliveryTerminal.getTimeZoneInfo();
        String tzId = timeZoneInfo.getTzId();
        // A missing ID and an unresolvable ID both return the same localized resolving-problem
        // message; only the log tells them apart.
        if (tzId == null) {
            LOG.warn.format("Time zone id is not set for delivery terminal %s (%s).", deliveryTerminal.getName(), deliveryTerminal.getId());
            return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIMEZONE_RESOLVING_PROBLEM);
        }

        ZoneId zoneId;
        try {
            // ZoneId.of throws DateTimeException, including its ZoneRulesException subclass, for
            // malformed or unknown region IDs.
            zoneId = ZoneId.of(tzId);
        } catch (DateTimeException e) {
            LOG.warn.format(e, "Can not resolve time zone by id %s.", tzId);
            return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIMEZONE_RESOLVING_PROBLEM);
        }

        // Both samples are checked so the log can show every mismatch. The detailed text goes only
        // to the log at info. The caller gets a generic localized message with
        // BrandInfo.SERVER_INSTANCE and BrandInfo.POS_APP as arguments.
        String currentTimeCheck = checkJavaTimeConversionForZoneMatches(zoneId, timeZoneInfo.getCurrentStrict());
        String futureTimeCheck = checkJavaTimeConversionForZoneMatches(zoneId, timeZoneInfo.getFutureStrict());
        // isEmpty treats null and an empty string alike, so a passing check, which returns null,
        // adds nothing.
        if (!StringUtils.isEmpty(currentTimeCheck) || !StringUtils.isEmpty(futureTimeCheck)) {
            StringBuilder builder =
                    new StringBuilder()
                            .append(String.format("Time zone %s, assigned to DeliveryTerminal %s (%s), has different rules on iikoServer and iikoFront:",
                                    zoneId, deliveryTerminal.getName(), deliveryTerminal.getId()));

            if (StringUtils.isNotEmpty(currentTimeCheck)) {
                builder.append(System.lineSeparator()).append(currentTimeCheck);
            }
            if (StringUtils.isNotEmpty(futureTimeCheck)) {
                builder.append(System.lineSeparator()).append(futureTimeCheck);
            }

            String logMessage = builder.toString();
            LOG.info(logMessage);

            return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TERMINAL_TIMEZONE_VALIDATION_WITH_FRONT_FAILED,
                    BrandInfo.SERVER_INSTANCE, BrandInfo.POS_APP);
        }

        return null;
    }

    /**
     * Converts the check info's UTC time to local time of the specified zone using java rules
     * and compares it with the expected local time
     *
     * @param zoneId    zone to check
     * @param checkInfo info about expected converting result
     * @return null if check passed, otherwise message with difference
     */
    @Nullable
    private static String checkJavaTimeConversionForZoneMatches(@NotNull ZoneId zoneId,
                                                                @NotNull DeliveryTerminalTimeZoneCheckInfo checkInfo) {
        // Epoch seconds are read as a UTC instant and shifted into the zone with Java's rules. The
        // result goes through DateUtils.toDate and the ISO format without milliseconds, and must
        // match the expected text exactly. Example: a zone at UTC+3 turns 09:00 UTC into 12:00
        // local.
        Instant utc = Instant.ofEpochSecond(checkInfo.getUtcStrict());

        java.time.LocalDateTime localDateTime = utc.atZone(zoneId).toLocalDateTime();
        Date local = DateUtils.toDate(localDateTime);
        String localActual = DateUtils.DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT.format(local);

        return checkTimeConversionForZoneMatches(utc, checkInfo.getLocalStrict(), localActual);
    }

    /**
     * Check that local time corresponds to specified utc time
     *
     * @param utc           utc with which check will be performed
     * @param expectedLocal expected local value for specified utc
     * @param actualLocal   local value computed for specified utc
     * @return null if check passed, otherwise message with difference
     */
    @Nullable
    private static String checkTimeConversionForZoneMatches(@NotNull Instant utc,
                                                            @NotNull String expectedLocal,
                                                            @NotNull String actualLocal) {
        // Comparison is exact and case-sensitive, so an expected value in any other layout, such
        // as one with milliseconds, fails even when the time agrees. The UTC instant prints in ISO
        // form ending in Z.
        if (!expectedLocal.equals(actualLocal)) {
            return String.format("UTC %s, expected local %s, actual local %s", utc, expectedLocal, actualLocal);
        }

        return null;
    }
}
