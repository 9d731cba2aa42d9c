/*
 * A Hibernate interceptor that edits each SQL string in onPrepareStatement. It appends OPTION
 * (RECOMPILE) when the statement contains the marker and the configured vendor is MSSQL, then
 * applies every loaded regex rule to the result in turn. reload reads the rules from a database
 * table and swaps them in as one new list, so a statement sees either the old set or the new set;
 * before the first reload there are no rules.
 */
package resto.db.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.hibernate.EmptyInterceptor;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Переписывает SQL-запросы Hibernate перед выполнением: добавляет OPTION (RECOMPILE) к запросам
 * с {@link RestrictionUtils#OPTION_RECOMPILE_CRITERION} на SQL Server и применяет правила из
 * таблицы QueryRewriteRule (столбцы pattern - регулярное выражение, replacement - замена).
 */
public class QueryRewriter extends EmptyInterceptor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Условие-метка запроса, которому нужна перекомпиляция плана. */
    public static final String OPTION_RECOMPILE_MARKER = "1=1 /*OPTION_RECOMPILE*/";

    private static final String RULES_TABLE = "QueryRewriteRule";

    /**
     * volatile, so a reload on one thread becomes visible to statements prepared on other threads;
     * the list is never changed after it is assigned.
     */
    private volatile List<Rule> rules = Collections.emptyList();

    private static final class Rule {
        private final Pattern pattern;
        private final String replacement;

        private Rule(Pattern pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }
    }

    /** Перечитывает правила из БД. */
    public void reload() {
        final List<Rule> loaded = new ArrayList<>();
        try (Connection connection = SQLServerConnectionProperties.getInstance().createUserConnection()) {
            // A missing table loads zero rules instead of failing.
            if (DBUtil.tableExists(connection, RULES_TABLE)) {
                for (Object[] row : DBUtil.executeQuery(connection, "SELECT pattern, replacement FROM " + RULES_TABLE)) {
                    // An invalid pattern throws here, before the assignment, so the previous rules
                    // stay in force.
                    loaded.add(new Rule(Pattern.compile((String) row[0]), (String) row[1]));
                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        LOG.info.format("Loaded %d query rewrite rules", loaded.size());
        rules = loaded;
    }

    @Override
    public String onPrepareStatement(String sql) {
        String result = sql;
        if (result.contains(OPTION_RECOMPILE_MARKER)
                && RestoServiceLocator.get(RestoProperties.class).getDbVendor() == DbVendor.MSSQL) {
            // The marker itself stays in the SQL as a 1=1 condition; only the hint is added at the
            // end, and the rules below can see it.
            result = result + " OPTION (RECOMPILE)";
        }
        for (Rule rule : rules) {
            // replaceAll treats $n in the replacement as a group reference, and each rule works on
            // the output of the rule before it, in the order the rows were read.
            result = rule.pattern.matcher(result).replaceAll(rule.replacement);
        }
        return result;
    }
}
