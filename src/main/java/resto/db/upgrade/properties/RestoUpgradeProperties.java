/*
 * Reads optional tuning settings for table upgrades from a classpath properties file once, when
 * the object is built, and turns them into one UpgradeOptions per script and table.
 * getUpgradeOptions builds three key prefixes, from most to least specific, and a vendor suffix,
 * then calls find once for each of the four options. find returns the first value it finds,
 * trimmed, or else a fixed default.
 */
package resto.db.upgrade.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import resto.RestoException;

/**
 * Параметры ускоренного обновления таблиц из ресурса resto-upgrade.properties (если он есть).
 * Ключ параметра ищется по порядку: "скрипт.таблица.параметр", "таблица.параметр",
 * "default.параметр"; к каждому сначала пробуется суффикс СУБД ".postgres" или ".mssql".
 * Для скриптов, обновляющих столбцы, к таблице добавляется ".columns".
 */
public class RestoUpgradeProperties {

    public static final String RESOURCE_NAME = "resto-upgrade.properties";

    private final Properties properties = new Properties();

    public RestoUpgradeProperties() {
        try (InputStream stream = RestoUpgradeProperties.class.getClassLoader().getResourceAsStream(RESOURCE_NAME)) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so no instance is built when the resource exists
            // but cannot be read.
            throw RestoException.wrap(e).format("Cannot read %s", RESOURCE_NAME);
        }
    }

    public UpgradeOptions getUpgradeOptions(String scriptId, String table, boolean isPostgres, boolean columnsUpdater) {
        final String tableKey = columnsUpdater ? table + ".columns" : table;
        final String vendor = isPostgres ? ".postgres" : ".mssql";
        final String[] prefixes = {scriptId + '.' + tableKey, tableKey, "default"};
        // Booleans become false for any text other than "true" in any case; non-numeric
        // maxFillFactor text makes parseInt throw NumberFormatException.
        return new UpgradeOptions(
                Boolean.parseBoolean(find(prefixes, "dropIndexes", vendor, "true")),
                Boolean.parseBoolean(find(prefixes, "restoreIndexes", vendor, "true")),
                Boolean.parseBoolean(find(prefixes, "singleTransaction", vendor, "true")),
                Integer.parseInt(find(prefixes, "maxFillFactor", vendor, "100")));
    }

    private String find(String[] prefixes, String option, String vendor, String defaultValue) {
        for (String prefix : prefixes) {
            // For each prefix the vendor key wins over the plain key: on PostgreSQL,
            // "default.maxFillFactor.postgres" is tried before "default.maxFillFactor".
            final String value = properties.getProperty(prefix + '.' + option + vendor, properties.getProperty(prefix + '.' + option));
            if (value != null) {
                return value.trim();
            }
        }
        return defaultValue;
    }
}
