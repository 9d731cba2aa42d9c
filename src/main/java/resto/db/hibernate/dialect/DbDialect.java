/*
 * Supplies Hibernate dialects for SQL Server and PostgreSQL that map the same JDBC type codes to
 * each server's column types. Each dialect constructor registers its names on top of its base
 * dialect, so Guid columns (GUID_SQL_TYPE) become uniqueidentifier or uuid, and NUMERIC and
 * DECIMAL both become numeric(28, 9). forVendor picks the dialect from the database vendor.
 */
package resto.db.hibernate.dialect;

import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServer2008Dialect;

import resto.db.DbVendor;

/**
 * Диалекты Hibernate сервера: Guid хранится как uniqueidentifier/uuid, десятичные числа -
 * numeric({@link #defineNumericPrecision()}, {@link #NUMERIC_SCALE}).
 */
public final class DbDialect {

    /** Код типа JDBC, под которым диалекты регистрируют тип столбца Guid. */
    public static final int GUID_SQL_TYPE = Types.OTHER;

    /**
     * Precision and scale of every registered numeric column: 28 significant digits, 9 after the
     * decimal point, so numericType gives "numeric(28, 9)".
     */
    public static final int NUMERIC_PRECISION = 28;
    public static final int NUMERIC_SCALE = 9;

    private DbDialect() {
    }

    /** Число значащих цифр хранимых десятичных чисел. */
    public static int defineNumericPrecision() {
        return NUMERIC_PRECISION;
    }

    private static String numericType() {
        return "numeric(" + NUMERIC_PRECISION + ", " + NUMERIC_SCALE + ")";
    }

    public static Dialect forVendor(DbVendor vendor) {
        // Any vendor other than POSTGRES, including null, gets the SQL Server dialect.
        return vendor == DbVendor.POSTGRES ? new Postgres() : new SqlServer();
    }

    /** Диалект SQL Server. */
    public static class SqlServer extends SQLServer2008Dialect {
        public SqlServer() {
            registerColumnType(GUID_SQL_TYPE, "uniqueidentifier");
            registerColumnType(Types.CLOB, "nvarchar(max)");
            registerColumnType(Types.NUMERIC, numericType());
            registerColumnType(Types.DECIMAL, numericType());
        }
    }

    /** Диалект PostgreSQL. */
    public static class Postgres extends PostgreSQLDialect {
        public Postgres() {
            registerColumnType(GUID_SQL_TYPE, "uuid");
            registerColumnType(Types.BLOB, "bytea");
            registerColumnType(Types.CLOB, "text");
            registerColumnType(Types.NUMERIC, numericType());
            registerColumnType(Types.DECIMAL, numericType());
        }
    }
}
