package resto.back.accounting;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

/**
 * Проверка того, что учётная транзакция не относится к закрытому периоду.
 */
public class AccountingTransactionPeriodChecker {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    private boolean periodCheckDisabled;

    public boolean isPeriodCheckDisabled() {
        return periodCheckDisabled;
    }

    public void setPeriodCheckDisabled(boolean periodCheckDisabled) {
        this.periodCheckDisabled = periodCheckDisabled;
    }

    /**
     * If the check is already disabled the flag is left untouched, so a nested call does not
     * re-enable it when the inner runnable finishes; only the outermost call resets it, in the
     * finally block, even when the runnable throws.
     */
    public void execWithDisabledPeriodCheck(Runnable runnable) {
        if(periodCheckDisabled) {
            runnable.run();
        } else {
            periodCheckDisabled = true;
            try {
                runnable.run();
            } finally {
                periodCheckDisabled = false;
            }
        }
    }

    /**
     * Проверяет, что транзакция не относится к закрытому периоду ни одного из затрагиваемых ею подразделений.
     * @param transaction транзакция для проверки
     * @throws DisplayableException если транзакция относится к закрытому периоду
     */
    public void assertNotInClosedPeriod(AccountingTransaction transaction) throws DisplayableException {
        // When checking is disabled nothing is evaluated and no exception is thrown, whatever the
        // transaction date.
        if(isPeriodCheckDisabled()) {
            LOG.trace("Period check disabled. Transaction closed period check skipped.");
            return;
        }

        ImmutableCollection<DepartmentEntity> closedDepartments = getClosedDepartments(transaction);
        // An empty result means no affected department has a closed period covering the
        // transaction date, so the transaction is accepted.
        if(closedDepartments.isEmpty()) {
            return;
        }

        Collection<String> departmentInfos = Lists.newArrayList();
        for (DepartmentEntity dep : closedDepartments) {
            departmentInfos.add(
                    LocalizationUtil.getMessage(
                            RestoServerResources.Accounting_period_close_date,
                            dep.getName(),
                            DateUtils.DATETIME_FORMAT.format(dep.getPeriodCloseDate())
                    )
            );
        }

        // All closed departments are reported together in one exception, each with its name and
        // formatted period close date.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        validationInfo.tryAddErrors(
                departmentInfos,
                LocalizationUtil.getMessage(
                        RestoServerResources.Accounting_period_closed_transaction_declined, transaction
                )
        );
        throw new DisplayableException(validationInfo.getErrors());
    }

    /**
     * @param transaction транзакция для проверки
     * @return подразделения транзакции, для которых дата транзакции попадает в закрытый период
     */
    @NotNull
    static ImmutableCollection<DepartmentEntity> getClosedDepartments(@NotNull AccountingTransaction transaction) {
        // Departments are kept in the order getDepartments returns them; an empty department
        // list gives an empty result.
        ImmutableList.Builder<DepartmentEntity> result = ImmutableList.builder();
        for (DepartmentEntity dep : transaction.getDepartments()) {
            if (dep.isDateInClosedPeriod(transaction.getDate())) {
                result.add(dep);
            }
        }
        return result.build();
    }
}
