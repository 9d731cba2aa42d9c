/*
 * Keeps the JVM default locale as the server locale and reconciles it with the language and
 * country stored in the DBVersion table. init captures the JVM locale and must run first, because
 * checkLocale, getLocale and the no-argument update methods read the captured value. checkLocale
 * reads the stored pair and falls back to FuzzyLocaleDetector when no language is stored and
 * autodetection is on. It throws LocaleMismatchException when the two locales differ. The
 * updateDbLocale variants write a locale back, adding the two DBVersion columns first when they
 * are missing.
 */
package resto.localization;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Локаль БД берется из параметров пользователя в таблице DBVersion.
 *
 */
public class DbLocaleAccessor implements LocaleAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoProperties properties;
    /**
     * Null until init runs, and set only there.
     */
    private Locale defaultLocale;

    public DbLocaleAccessor(RestoProperties properties) {
        this.properties = properties;
    }

    public void init() {
        Locale vmDefaultLocale = Locale.getDefault();
        LOG.info.format("The current JVM locale: -Duser.language=%s, -Duser.country=%s.",
                        vmDefaultLocale.getLanguage(), vmDefaultLocale.getCountry());
        this.defaultLocale = vmDefaultLocale;
    }

    /**
     * Проверяет локаль БД на совпадение с дефолтной локалью JVM. Может бросить LocaleMismatchException.
     */
    @Override
    public void checkLocale() {
        // Connection settings come from the service locator's RestoProperties, while the
        // autodetect flag used by the private overload is read from the instance passed to the
        // constructor.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        SQLServerConnectionProperties instance = SQLServerConnectionProperties.getInstance(properties);
        try {
            // The connection is closed before the handler runs, and any SQLException leaves as an
            // unchecked exception through RestoException.rethrow.
            try (Connection connection = instance.createUserConnection()) {
                checkLocale(connection);
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    private void checkLocale(Connection connection) {
        Locale dbLocale = getDbLocale(connection);
        // An empty language means no locale was stored: DBVersion is missing, has no rows, or has
        // a blank userLanguage.
        if (StringUtils.isEmpty(dbLocale.getLanguage())) {
            if (this.properties.isAutodetectLanguageOnServerStart()) {
                LOG.info(String.format("Auto detect language on server start is ON."));
                FuzzyLocaleDetector fuzzyLocaleDetector = new FuzzyLocaleDetector(this.properties);
                // Detection may add a column to the entity table, and it throws when no single
                // locale wins, so startup fails here instead of continuing.
                fuzzyLocaleDetector.detect(connection);
                dbLocale = fuzzyLocaleDetector.getDetectedLocale();
            } else {
                LOG.info(String.format("Auto detect language on server start is OFF."));
            }
        }
        // With autodetect off and nothing stored, the comparison is skipped and no exception is
        // raised.
        if (StringUtils.isNotEmpty(dbLocale.getLanguage())) {
            final Locale vmLocale = this.defaultLocale;
            // Both parts must match. A stored ("en", "") against JVM en_US fails on the country,
            // and a stored ru_RU against JVM en_US fails on the language.
            if (!Objects.equals(dbLocale.getLanguage(), vmLocale.getLanguage()) ||
                    !Objects.equals(dbLocale.getCountry(), vmLocale.getCountry())) {
                throw new LocaleMismatchException(vmLocale, dbLocale);
            }
        }
    }

    /**
     * Сохраняет локаль JVM в БД.
     */
    void updateDbLocale() {
        updateDbLocale(this.defaultLocale, false);
    }

    /**
     * Сохраняет переданную локаль в БД.
     */
    void updateDbLocale(Locale locale) {
        updateDbLocale(locale, false);
    }

    /**
     * Сохраняет локаль JVM в БД, если БД еще не настроена.
     */
    public void updateDbLocaleIfEmpty() {
        updateDbLocale(this.defaultLocale, true);
    }

    private void updateDbLocale(Locale locale, boolean updateIfEmpty) {
        // A null locale throws NullPointerException here, which is what happens if the no-argument
        // variants run before init.
        String userLanguage = Objects.requireNonNull(locale.getLanguage()).trim();
        String userCountry = locale.getCountry();
        userCountry = userCountry == null ? "" : userCountry.trim();

        SQLServerConnectionProperties instance =
                SQLServerConnectionProperties.getInstance(properties);
        try {
            try (Connection connection = instance.createUserConnection()) {
                // Auto-commit makes each column creation and the update below take effect as soon
                // as it runs.
                connection.setAutoCommit(true);

                String charType = DBUtil.getCharTypeName(connection);
                DBUtil.createColumnIfNotExists(connection, "DBVersion", "userLanguage", charType);
                DBUtil.createColumnIfNotExists(connection, "DBVersion", "userCountry", charType);

                // There is no WHERE clause by default, so every DBVersion row gets the locale.
                // With updateIfEmpty only rows whose userLanguage is null or empty change, so an
                // existing setting is kept.
                String sql = "UPDATE DBVersion SET userLanguage=?, userCountry=?";
                if (updateIfEmpty) {
                    sql += " WHERE userLanguage IS NULL OR userLanguage=''";
                }
                int updateCount = DBUtil.prepareAndExecuteUpdate(connection, sql, userLanguage, userCountry);
                // The count is 0 when the conditional update finds every row already set, and then
                // nothing is logged.
                if (updateCount > 0) {
                    LOG.info.format("Locale was saved in DBVersion: %s", locale);
                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    private Locale getDbLocale(Connection connection) {
        String dbUserLanguage = "";
        String dbUserCountry = "";

        if (DBUtil.tableExists(connection, "DBVersion")) {
            List<Map<String, Object>> resultList =
                    DBUtil.executeQueryAndMapRows(connection, "SELECT * FROM DBVersion");

            if (!CollectionUtils.isEmpty(resultList)) {
                // Only the first returned row is read. The query has no ORDER BY, so when there
                // are several rows the database decides which one is used.
                Map<String, Object> result = resultList.iterator().next();
                // Column keys pass through DBUtil.toSafeCase before lookup. Values are cast to
                // String and trimmed, and a null column becomes "".
                dbUserLanguage = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userLanguage")));
                dbUserCountry = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userCountry")));
            }
        }
        final Locale locale = new Locale(dbUserLanguage, dbUserCountry);
        if (locale == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/localization/DbLocaleAccessor", "getDbLocale"));
        } else {
            return locale;
        }
    }

    @Override
    public Locale getLocale() {
        return this.defaultLocale;
    }

    /**
     * Returns the inherited DEFAULT_LOCALE_ACCESSOR constant rather than a DbLocaleAccessor.
     */
    public static LocaleAccessor createDefaultAccessor() {
        return DEFAULT_LOCALE_ACCESSOR;
    }
}
