/*
 * Names the database vendor and pulls the host and database name out of a JDBC URL using two
 * regular expressions per vendor, returning group 1 of the first match. For MSSQL the name comes
 * from databaseName= anywhere, or from the path of a jTDS URL.
 */
package resto.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Поставщик СУБД и разбор строки подключения JDBC к ней.
 */
public enum DbVendor {
    /** jdbc:sqlserver://host:port;databaseName=db;... или jdbc:jtds:sqlserver://host:port/db;... */
    MSSQL("MSSQL", Pattern.compile("^jdbc:(?:jtds:)?sqlserver://([^:;/\\\\]*)"),
            Pattern.compile("(?i)(?:databaseName=|^jdbc:jtds:sqlserver://[^/]*/)([^;?]*)")),
    /** jdbc:postgresql://host:port/db?... */
    POSTGRES("POSTGRES", Pattern.compile("^jdbc:postgresql://([^:/?]*)"),
            Pattern.compile("^jdbc:postgresql://[^/]*/([^?;]*)"));

    /**
     * Case-insensitive; keeps "password=" through group 1 and replaces the value up to the next
     * ';' or '&', so "h;password=abc;x=1" becomes "h;password=***;x=1".
     */
    private static final Pattern PASSWORD = Pattern.compile("(?i)(password=)[^;&]*");

    private final String name;
    private final Pattern hostPattern;
    private final Pattern dbNamePattern;

    DbVendor(String name, Pattern hostPattern, Pattern dbNamePattern) {
        this.name = name;
        this.hostPattern = hostPattern;
        this.dbNamePattern = dbNamePattern;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getHost(@Nullable String url) {
        return find(hostPattern, url);
    }

    @Nullable
    public String getDbName(@Nullable String url) {
        return find(dbNamePattern, url);
    }

    /** Строка подключения со скрытым паролем — для журнала. */
    @Nullable
    public static String getMaskedUrl(@Nullable String url) {
        return url == null ? null : PASSWORD.matcher(url).replaceAll("$1***");
    }

    @Nullable
    private static String find(Pattern pattern, @Nullable String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
