/*
 * Models a product version as major, minor, build and revision numbers plus a build timestamp. It
 * parses versions from dot-separated strings and renders them as short, internal, full and stored
 * text. One instance for the running program is built at class load from a string read by
 * reflection, and it falls back to a stub when that lookup fails; a parsed major of 0 also yields
 * the stub. Ordering, equality and hashing all work on one array of five longs, and comparison is
 * cut to a prefix chosen by a VersionPart. main prints one rendering of the current version.
 */
package resto;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import resto.server.VersionPart;
import resto.utils.collect.ListComparator;
import resto.utils.log4j.RestoLogger;

/**
 * Версия. Используется в коде и при упаковке.
 */
@SuppressWarnings({"NullableProblems", "unused"})
public final class Version implements Comparable<Version> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    // Built during class initialisation, after LOG because its initializer may log; the path it
    // takes never touches SHORT_DESCRIPTION_CUSTOM_PATTERN, which is still null at that moment
    // because it is declared below.
    @NotNull
    private static final Version CURRENT_VERSION = createCurrentVersionInstance();
    // Matches the form getShortDescription gives when build is 0, e.g. "1.6 custom", with group 1
    // capturing "1.6".
    private static final Pattern SHORT_DESCRIPTION_CUSTOM_PATTERN =
            Pattern.compile("^([0-9]+[.][0-9]+)( custom)$");

    private final int major;
    private final int minor;
    private final int build;
    private final int revision;
    private final DateTime buildTime;
    private final String buildDateFormatted;
    private final String officialVersionName;

    private Version(int major, int minor, int build, int revision) {
        // A build time of 0 means the epoch instant.
        this(major, minor, build, revision, 0);
    }

    private Version(int major, int minor, int build, int revision, long buildTimeMillis) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
        // DateTime(long) uses the default time zone, so the date text and the year derived from it
        // depend on that zone, which matters at millis 0.
        buildTime = new DateTime(buildTimeMillis);
        buildDateFormatted = getFormatter().print(buildTime);
        officialVersionName = buildTime.toString("YYYY");
    }

    private static DateTimeFormatter getFormatter() {
        // A new formatter is built on each call: unpadded day, US short month and four-digit year,
        // e.g. "12 Jan 2012".
        return new DateTimeFormatterBuilder()
                .appendDayOfMonth(1)
                .appendLiteral(' ')
                .appendMonthOfYearShortText()
                .appendLiteral(' ')
                .appendYear(4, 4)
                .toFormatter()
                .withLocale(Locale.US);
    }

    /**
     * Части версии для сравнения; build <= 0 считается наибольшим
     */
    private Long[] getArrayForCompare() {
        // Entries are compared in this order, so major dominates and build time breaks the last
        // tie. Mapping build <= 0 to Long.MAX_VALUE sorts 1.6.0.x after 1.6.201.x.
        return new Long[]{
                (long) major,
                (long) minor,
                (build <= 0 ? Long.MAX_VALUE : build),
                (long) revision,
                buildTime.getMillis()
        };
    }

    /**
     * Создает версию из короткого описания. Если опиание содержит custom, оно
     * заменяется на 0.0
     *
     * @param description Короткое или полное описание версии
     * @return Версия, созданная из строки
     */
    @SuppressWarnings("StaticMethodOnlyUsedInOneClass")
    public static Version fromShortOrLongDescription(@NotNull String description) {
        final Matcher matcher = SHORT_DESCRIPTION_CUSTOM_PATTERN.matcher(description);
        return matcher.matches()
                ? fromLongDescription(matcher.replaceFirst("$1.0.0"))
                : fromLongDescription(description);
    }

    /**
     * Создает версию из строки
     *
     * @param description Описание версии. Формат: major.minor.build.revision.timemillis
     * @return Версия, созданная из строки; при некорректном формате строки бросается исключение
     */
    @NotNull
    public static Version fromLongDescription(
            @NotNull String description) {
        // Validation runs first, so every split part below is known to parse and there are four or
        // five of them.
        if (!isValidLongDescription(description)) {
            throw RestoException.format("Incorrect version string: %s", description);
        }
        final String[] parts = description.split("\\.");
        final int major = Integer.parseInt(parts[0]);
        if (major == 0) { // Для 0 используется локальная версия
            return createStub();
        }
        final int minor = Integer.parseInt(parts[1]);
        final int build = Integer.parseInt(parts[2]);
        final int revision = Integer.parseInt(parts[3]);
        // A four-part string gets build time 0.
        final long millis = parts.length == 5 ? Long.parseLong(parts[4]) : 0;
        return new Version(major, minor, build, revision, millis);
    }

    /**
     * Проверка правильности версии
     *
     * @param descriptionToCheck веосия из строки
     * @return true - корректная
     */
    public static boolean isValidLongDescription(@NotNull String descriptionToCheck) {
        // Index 4 is the fifth, optional part, the timestamp in millis, which may exceed the int
        // range and is therefore parsed as long.
        final int buildIndex = 4;

        String[] parts = descriptionToCheck.split("\\.");
        // String.split drops trailing empty parts, so "1.6.201.6174." counts as four parts and is
        // accepted, while "1.6" is rejected without a log line.
        if (parts.length != 4 && parts.length != 5) {
            return false;
        }

        // Signed values such as "-1" pass, but an empty inner part, as in "1..201.6174", fails to
        // parse.
        for (int i = 0; i < parts.length; ++i) {
            try {
                if (i == buildIndex) {
                    Long.parseLong(parts[buildIndex]);
                } else {
                    Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException e) {
                LOG.warn.format("Invalid long description: %s", descriptionToCheck);
                return false;
            }
        }
        return true;
    }

    private static Version createStub() {
        // Goes through the same parse path, so LOCAL_VERSION_LONG must pass
        // isValidLongDescription, or a RestoException is thrown.
        return fromLongDescription(resto.todo.Version.LOCAL_VERSION_LONG);
    }

    @NotNull
    private static Version createCurrentVersionInstance() {
        try {
            // Reads the static String field V of class resto.$V; get(null) works because the field
            // is static. A null value or malformed text is not caught here, so the exception
            // escapes the class initializer.
            final Class<?> versionClass = Class.forName("resto.$V");
            final Field longVersionField = versionClass.getDeclaredField("V");
            final String longDescription = (String)longVersionField.get(null);
            if (longDescription == null) {
                throw RestoException.format("Version string is not specified. Cannot get version");
            }
            return fromLongDescription(longDescription);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            LOG.warn.format(e, "Cannot get version. Default version object will be created");
            return createStub();
        }
    }

    /**
     * Полученеи инстанса версии
     *
     * @return версия
     */
    @NotNull
    public static Version getCurrentVersion() {
        // Returns the same instance on every call.
        return CURRENT_VERSION;
    }

    /**
     * Возвращает полную версию системы в виде: 2012 (1.6.201.6174 built on 12 Jan 2012)
     */
    @NotNull
    public String getFullVersion() {
        // Combines the build year with the internal version, e.g. "2012 (1.6.201.6174 built on 12
        // Jan 2012)".
        return getOfficialVersion() + " (" + getInternalVersion() + ')';
    }

    /**
     * Возвращает длинную версию типа: 1.6.201.6174 built on 12 Jan 2012
     */
    @NotNull
    public String getInternalVersion() {
        return getShortDescription() + " built on " + buildDateFormatted;
    }

    /**
     * Возвращает версию типа: 1.6.201.6174
     *
     * @return Строковое представление версии
     */
    @NotNull
    public String getShortDescription() {
        // Only build 0 gives the custom form, which drops the revision; a negative build prints as
        // a number. Parsing "1.6 custom" back restores build 0 but loses the revision and time.
        return String.format(
                "%d.%d%s",
                major,
                minor,
                (getBuild() == 0 ? " custom" : ('.' + String.valueOf(getBuild())) +
                        '.' + getRevision()));
    }

    /**
     * Возвращает запись версии для хранения. Пример: 1.6.201.6174.1326393937214
     */
    public String getLongDescription() {
        // Always writes five parts, so the result passes isValidLongDescription and reparses to
        // the same fields unless major is 0.
        return String.format("%s.%s.%s.%s.%s", major, minor, build, revision, buildTime.getMillis());
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }

    public int getRevision() {
        return revision;
    }

    public DateTime getBuildTime() {
        return buildTime;
    }

    /**
     * Возвращает название версии (год сборки)
     *
     * @return Официальная версия
     */
    @NotNull
    public String getOfficialVersion() {
        return officialVersionName;
    }

    /**
     * @param that версия, с которой нужно сравнивать
     * @param part - параметр, по которому нужно сравнивать
     * @return результат сравнения
     */
    public int compareTo(@NotNull final Version that, @NotNull final VersionPart part) {
        // Both sides are cut to the same prefix length, from part.getIndex(), before
        // ListComparator compares them entry by entry.
        return new ListComparator().compare(
                Arrays.asList(getArrayForCompare()).subList(0, part.getIndex()),
                Arrays.asList(that.getArrayForCompare()).subList(0, part.getIndex()));
    }

    @Override
    public int compareTo(@NotNull final Version that) {
        // equals rests on this comparison, so it is equality at REVISION depth.
        return compareTo(that, VersionPart.REVISION);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Version) && this.compareTo((Version)obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the mapped array, so builds 0 and -1 both hash as Long.MAX_VALUE.
        return Arrays.hashCode(getArrayForCompare());
    }

    @Override
    public String toString() {
        return getShortDescription();
    }

    /**
     * Выводит версию по аргументу: full, long или short
     */
    public static void main(String[] args) {
        final List<String> argsList = Lists.newArrayList(args);
        // The loop overwrites result on each match, so reversing the list makes the first
        // recognised argument win: with "short full", the output is the short form. Unknown
        // arguments are skipped.
        Collections.reverse(argsList);

        String result = null;
        for (String arg : argsList) {
            switch (arg) {
                case "full": {
                    result = getCurrentVersion().getFullVersion();
                    break;
                }
                case "long": {
                    result = getCurrentVersion().getLongDescription();
                    break;
                }
                case "short": {
                    result = getCurrentVersion().getShortDescription();
                    break;
                }
            }
        }
        // With no recognised argument, the usage is printed to stderr and the process exits with
        // -1.
        if (result == null) {
            System.err.println("Use one of the options: full, long, short");
            System.exit(-1);
        } else {
            System.out.println(result);
        }
    }
}
