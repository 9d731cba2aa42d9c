package resto.db;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Выражения SQL, которые пишутся по-разному для разных СУБД.
 */
public final class DbSqlFunctions {

    private DbSqlFunctions() {
    }

    /** expr плюс amount единиц unit (hour, minute, day, month...); amount — выражение. */
    public static String dateAdd(String unit, String amount, String expr) {
        // Example: dateAdd("day", "3", "d") gives "(d + (3) * INTERVAL '1 day')" on PostgreSQL and
        // "DATEADD(day, 3, d)" elsewhere. The vendor is read on every call.
        return getDbVendor() == DbVendor.POSTGRES
                ? String.format("(%s + (%s) * INTERVAL '1 %s')", expr, amount, unit)
                : String.format("DATEADD(%s, %s, %s)", unit, amount, expr);
    }

    /** Целая часть числового выражения. */
    public static String truncNumber(String expr) {
        // TRUNC and FLOOR agree only for non-negative values: TRUNC(-1.5) is -1, FLOOR(-1.5) is
        // -2.
        return getDbVendor() == DbVendor.POSTGRES
                ? String.format("TRUNC(%s)", expr)
                : String.format("FLOOR(%s)", expr);
    }

    private static DbVendor getDbVendor() {
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor();
    }
}
