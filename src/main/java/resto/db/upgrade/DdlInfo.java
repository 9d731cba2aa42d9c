/*
 * Wraps one schema-change statement with the table and index it touches, so upgrade code can
 * decide whether to run it. Instances come from three factories, which set the kind: any other
 * statement, index creation, or index removal. matchesAny checks creations and removals against
 * the settings and their name patterns and returns the setting or pattern that blocks the
 * statement. Equality depends on the statement text alone.
 */
package resto.db.upgrade;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Оператор изменения схемы БД вместе с таблицей и индексом, которых он касается.
 */
public final class DdlInfo {

    /**
     * Selects which skip rules matchesAny applies; OTHER is never skipped.
     */
    private enum Kind { OTHER, CREATE_INDEX, DROP_INDEX }

    private final String ddl;
    @Nullable
    private final String tableName;
    @Nullable
    private final String indexName;
    private final Kind kind;

    private DdlInfo(String ddl, @Nullable String tableName, @Nullable String indexName, Kind kind) {
        this.ddl = ddl;
        // Only the table name is lowercased, using Locale.ROOT so the result does not depend on
        // the default locale; the index name keeps its case.
        this.tableName = tableName == null ? null : tableName.toLowerCase(Locale.ROOT);
        this.indexName = indexName;
        this.kind = kind;
    }

    public static DdlInfo of(String ddl, @Nullable String tableName) {
        return new DdlInfo(ddl, tableName, null, Kind.OTHER);
    }

    public static DdlInfo createIndex(String ddl, String tableName, String indexName) {
        return new DdlInfo(ddl, tableName, indexName, Kind.CREATE_INDEX);
    }

    public static DdlInfo dropIndex(String ddl, String tableName, String indexName) {
        return new DdlInfo(ddl, tableName, indexName, Kind.DROP_INDEX);
    }

    public String getDdl() {
        return ddl;
    }

    /** Таблица в нижнем регистре или null. */
    @Nullable
    public String getTableName() {
        return tableName;
    }

    @Nullable
    public String getIndexName() {
        return indexName;
    }

    public boolean isDropIndex() {
        return kind == Kind.DROP_INDEX;
    }

    public boolean isCreateIndex() {
        return kind == Kind.CREATE_INDEX;
    }

    /**
     * Настройка, по которой оператор не выполняется, или null: создание индексов при
     * db-create-indexes=false, индексы из db-skip-create-indexes и db-skip-delete-indexes
     * (имена без учёта регистра, '*' - любые символы).
     */
    @Nullable
    public String matchesAny(boolean createIndexes, List<String> skipCreate, List<String> skipDelete) {
        if (kind == Kind.CREATE_INDEX) {
            // With index creation turned off, every creation is blocked by the setting itself, and
            // the skip list is not consulted.
            return createIndexes ? findMatch(skipCreate) : "db-create-indexes=false";
        }
        // Statements of kind OTHER are never blocked.
        return kind == Kind.DROP_INDEX ? findMatch(skipDelete) : null;
    }

    @Nullable
    private String findMatch(List<String> patterns) {
        for (String pattern : patterns) {
            // Everything except '*' is quoted literally: the pattern IX_*_old becomes
            // \QIX_\E.*\Q_old\E, which matches IX_Orders_old. Surrounding spaces are trimmed
            // first.
            final String regex = ("\\Q" + pattern.trim() + "\\E").replace("*", "\\E.*\\Q");
            // matches requires the whole name to match, and (?i) ignores case. A null index name
            // matches no pattern.
            if (indexName != null && indexName.matches("(?i)" + regex)) {
                return pattern;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Only the statement text counts, so two instances with the same text but different tables
        // are equal; hashCode uses the same field.
        return this == o || (o instanceof DdlInfo && ddl.equals(((DdlInfo) o).ddl));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ddl);
    }

    @Override
    public String toString() {
        return ddl;
    }
}
