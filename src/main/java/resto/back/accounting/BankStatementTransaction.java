/*
 * Pairs an account register record with the account on the corresponding side of the entry, as
 * used to build a bank statement. The three static Guava functions pull out the record's
 * department, this corresponding account and the record's own account, for grouping or indexing
 * lists of these rows.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

/**
 * Банковская операция, используемая для построения выписки.
 */
@DataClass
public class BankStatementTransaction {

    /**
     * Department comes from the register record, not from this object.
     */
    public static final Function<BankStatementTransaction, DepartmentEntity>
            FUNCTION_DEPARTMENT = bankStatementTransaction -> bankStatementTransaction.getRecord().getDepartment();

    /**
     * Corresponding-side account, which differs from FUNCTION_ACCOUNT below: that one returns the
     * record's own account.
     */
    public static final Function<BankStatementTransaction, Account>
            FUNCTION_CORR_ACCOUNT = bankStatementTransaction -> bankStatementTransaction.getAccount();

    public static final Function<BankStatementTransaction, Account>
            FUNCTION_ACCOUNT = bankStatementTransaction -> bankStatementTransaction.getRecord().getAccount();

    @NotNull
    Account account;

    @NotNull
    AccountRegisterRecord record;

    protected BankStatementTransaction() {
    }

    public BankStatementTransaction(@NotNull Account account, @NotNull AccountRegisterRecord record) {
        this.account = account;
        this.record = record;
    }

    /**
     * Счёт корреспондирующей стороны
     */
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public AccountRegisterRecord getRecord() {
        return record;
    }

    public void setRecord(AccountRegisterRecord record) {
        this.record = record;
    }
}
