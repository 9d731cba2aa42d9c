/*
 * Turns a format pattern into an SQL condition that limits an index to one account by putting the
 * formatted account id into the pattern. Subclasses choose the account, and the employee variant
 * reads the configured current-liabilities account straight from the database, falling back to a
 * constant.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

/**
 * Позволяет получить SQL-условие для ограничения выборки индекса по какому-либо ID счёта.
 *
 */
public abstract class IndexFilterByAccountConditionProvider implements Function<String, String> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public String apply(final String conditionPattern) {
        // The pattern gets a single argument, so a second %s in it makes String.format throw
        // MissingFormatArgumentException.
        return String.format(conditionPattern, getFilterAccountId().format());
    }

    /**
     * @return ID счета, по которому осуществляется фильтрация индекса
     */
    protected abstract Guid getFilterAccountId();

    /**
     * Возвращает идентификатор счета текущих обязательств перед сотрудниками, указанный в настройках
     */
    public static class EmployeeCurrentLayabilities extends IndexFilterByAccountConditionProvider {

        @Override
        protected Guid getFilterAccountId() {
            // Uses its own user connection, closed by try-with-resources, and reads the raw XML
            // entity row for CafeSetup. The table check keeps a database that has no entity table
            // from being queried.
            try (final Connection conn = SQLServerConnectionProperties.getInstance().createUserConnection()) {
                if (DBUtil.tableExists(conn, "entity")) {
                    final XMLEntityDao dao = new XMLEntityDao(conn);
                    final XMLEntity cafeSetup = dao.tryLoadSingleton(CafeSetup.class.getSimpleName());
                    if (cafeSetup != null) {
                        final Guid accountId = cafeSetup.getProperty("chartOfAccounts").getProperty("employeeCurrentLiabilities").getGuidValue();
                        if (accountId != null) {
                            return accountId;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error.stacktrace(e);
            }
            // Если не удалось получить заданный в настройках, используем константу
            return ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES;
        }
    }
}
