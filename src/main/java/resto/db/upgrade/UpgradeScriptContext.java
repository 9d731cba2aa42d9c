/*
 * Bundles what an upgrade script needs while it runs: the JDBC connection, database name, edition,
 * locale accessor, an entity DAO over the same connection, an index-change record and per-table
 * upgrade options. The getters hand out the same mutable objects, so index changes or options
 * recorded by one holder of the context are seen by every other holder.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.localization.LocaleAccessor;

/**
 * Контекст выполнения скриптов обновления: соединение с базой, её имя, редакция сервера,
 * локаль и индексы, изменённые ускоренным обновлением текущего скрипта.
 */
public class UpgradeScriptContext {

    private final Connection connection;
    private final String databaseName;
    private final String edition;
    private final LocaleAccessor localeAccessor;
    /**
     * Built in the constructor with the DAO's default revision of -1, so entity updates made
     * through it leave the revision column untouched.
     */
    private final XMLEntityDao xmlDao;
    /**
     * Starts empty for every new context; callers fill and read it through getAffectedIndexes.
     */
    private final AffectedIndexes affectedIndexes = new AffectedIndexes();
    /** Параметры ускоренного обновления по таблицам. */
    private final Map<String, Map<String, UpgradeOptions>> options = new LinkedHashMap<>();

    public UpgradeScriptContext(Connection connection, String databaseName, String edition, LocaleAccessor localeAccessor) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.edition = edition;
        this.localeAccessor = localeAccessor;
        this.xmlDao = new XMLEntityDao(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getEdition() {
        return edition;
    }

    public LocaleAccessor getLocaleAccessor() {
        return localeAccessor;
    }

    public XMLEntityDao getXmlDao() {
        return xmlDao;
    }

    public AffectedIndexes getAffectedIndexes() {
        return affectedIndexes;
    }

    /**
     * Returns the live map, not a copy; LinkedHashMap keeps tables in the order they were added.
     */
    public Map<String, Map<String, UpgradeOptions>> getOptions() {
        return options;
    }
}
