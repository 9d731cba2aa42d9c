/*
 * Reads the database URL and vendor from the given settings and opens JDBC connections through
 * DriverManager, either to the configured database or to the server's service database. The
 * service URL is made by rewriting the database name inside the configured URL with a
 * vendor-specific regular expression. A static block runs JDBC driver discovery when the class is
 * loaded. Each connection method opens a new connection, which the caller must close.
 */
package resto.db.mssql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ServiceLoader;
import java.util.regex.Pattern;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.utils.log4j.RestoLogger;

/**
 * Параметры подключения к серверу БД (SQL Server или PostgreSQL) из resto.properties:
 * соединения с базой сервера и со служебной базой (master / postgres).
 */
public class SQLServerConnectionProperties {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Matches the databaseName property of a SQL Server URL up to the next semicolon; group 1
     * keeps the key so only the value is replaced.
     */
    private static final Pattern MSSQL_DATABASE_NAME = Pattern.compile("(?i)(databaseName=)[^;]*");
    /**
     * Matches a jTDS URL up to its database name, which follows the first slash after the host and
     * ends at a semicolon or question mark.
     */
    private static final Pattern JTDS_DATABASE_NAME = Pattern.compile("(?i)^(jdbc:jtds:sqlserver://[^/;]*/)[^;?]*");
    /**
     * PostgreSQL form: the database name follows host and port and ends at a question mark or
     * semicolon.
     */
    private static final Pattern POSTGRES_DATABASE_NAME = Pattern.compile("^(jdbc:postgresql://[^/]*/)[^?;]*");

    static {
        // DriverManager веб-приложения не видит драйверы из WEB-INF/lib, пока их классы не загружены:
        // загрузка через ServiceLoader регистрирует их
        for (Driver driver : ServiceLoader.load(Driver.class, SQLServerConnectionProperties.class.getClassLoader())) {
            // Iterating the ServiceLoader is what loads each driver; the loop body only logs it.
            LOG.debug.format("JDBC driver registered: %s", driver.getClass().getName());
        }
    }

    private final RestoProperties restoProperties;

    public SQLServerConnectionProperties(RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    public static SQLServerConnectionProperties getInstance() {
        return getInstance(RestoServiceLocator.get(RestoProperties.class));
    }

    /** Параметры подключения по заданным настройкам сервера. */
    public static SQLServerConnectionProperties getInstance(RestoProperties restoProperties) {
        return new SQLServerConnectionProperties(restoProperties);
    }

    private RestoProperties properties() {
        return restoProperties;
    }

    public DbVendor getDbVendor() {
        return properties().getDbVendor();
    }

    public String getUserConnectionUrl() {
        final String url = properties().getDbUserConnectionUrl();
        // There is no fallback: without this setting every connection method fails here.
        if (url == null) {
            throw RestoException.format("Property db-user-connection-url is not set");
        }
        return url;
    }

    public String getUserDbName() {
        return getDbVendor().getDbName(getUserConnectionUrl());
    }

    /** Строка подключения к служебной базе сервера: master для SQL Server, postgres для PostgreSQL. */
    public String getMasterConnectionUrl() {
        final String url = getUserConnectionUrl();
        if (getDbVendor() == DbVendor.POSTGRES) {
            return POSTGRES_DATABASE_NAME.matcher(url).replaceFirst("$1postgres");
        }
        final String jtds = JTDS_DATABASE_NAME.matcher(url).replaceFirst("$1master");
        return MSSQL_DATABASE_NAME.matcher(jtds).replaceFirst("$1master");
    }

    public Connection createUserConnection() {
        return connect(getUserConnectionUrl());
    }

    /** Отдельное соединение с базой сервера для наблюдения (блокировки, размер базы). */
    public Connection createUserMonitoringConnection() {
        final Connection connection = createUserConnection();
        try {
            // With autocommit, each monitoring statement is committed on its own instead of
            // staying inside an open transaction.
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException e) {
            // The connection is closed before rethrowing, so a failed setup does not leave it
            // open.
            closeQuietly(connection);
            throw RestoException.rethrow(e);
        }
    }

    public Connection createMasterConnection() {
        return connect(getMasterConnectionUrl());
    }

    private static Connection connect(String url) {
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            // The error message carries the masked form of the URL from DbVendor.getMaskedUrl, not
            // the raw URL.
            throw RestoException.wrap(e).format("Cannot connect to %s", DbVendor.getMaskedUrl(url));
        }
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // соединение и так не используется
        }
    }
}
