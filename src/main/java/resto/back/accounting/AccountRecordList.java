/*
 * Holds one account's register records together with its starting balance, the total of the
 * records' sums and whether the list may be edited.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AccountRecordList {
    private Account account;
    @NotNull
    private List<AccountRegisterRecord> records;
    private BigDecimal startBalance;
    private BigDecimal sumTotal;
    private boolean editable;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountRecordList() {
    }

    /**
     * Copies records into a new list, so later changes to the caller's collection don't reach this
     * object. sumTotal adds only the record sums: sums 10 and -4 give 6, an empty collection gives
     * zero, and startBalance is not included. editable is false when account is null.
     */
    public AccountRecordList(Account account, Collection<AccountRegisterRecord> records, BigDecimal startBalance) {
        this.account = account;
        this.records = new ArrayList<>(records);
        this.startBalance = startBalance;
        this.editable = account != null && account.isCustomTransactionsAllowed();

        this.sumTotal = BigDecimal.ZERO;
        for (AccountRegisterRecord record : records) {
            sumTotal = sumTotal.add(record.getSum());
        }
    }

    public List<AccountRegisterRecord> getRecords() {
        return records;
    }

    public Account getAccount() {
        return account;
    }

    public BigDecimal getStartBalance() {
        return startBalance;
    }

    public BigDecimal getSumTotal() {
        return sumTotal;
    }

    public boolean isEditable() {
        return editable;
    }
}
