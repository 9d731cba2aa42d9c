/*
 * Data-class holder that adds an outgoing document's store, revenue and expense accounts, session
 * and cash numbers, total cost and two difference flags to EditableDocumentListRecord. Its
 * accessors hold no logic. Defaults come from the DefaultNumber and DefaultBool annotations and
 * from the totalCost initializer.
 */
package resto.back.documents;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;

@SuppressWarnings("unused")
@DataClass
public class OutgoingDocumentListRecord extends EditableDocumentListRecord {

    private Store store;
    private Account revenueAccount;
    private Account expenseAccount;
    /**
     * Session and cash numbers default to 0 through DefaultNumber.
     */
    @DefaultNumber(0)
    private int sessionNumber;
    @DefaultNumber(0)
    private int cashNumber;
    /**
     * Starts as BigDecimal.ZERO and is marked NotNull for both Hibernate validation and JetBrains
     * analysis. Callers of setTotalCost must therefore pass a value, using ZERO for no cost rather
     * than null.
     */
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal totalCost = BigDecimal.ZERO;
    /**
     * Both difference flags default to false through DefaultBool.
     */
    @DefaultBool(false)
    private boolean hasDifference;
    @DefaultBool(false)
    private boolean hasCostDifference;

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    public Account getExpenseAccount() {
        return expenseAccount;
    }

    public void setExpenseAccount(Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(@org.jetbrains.annotations.NotNull BigDecimal totalCost) {
        this.totalCost = totalCost;
    }

    public boolean isHasDifference() {
        return hasDifference;
    }

    public void setHasDifference(boolean hasDifference) {
        this.hasDifference = hasDifference;
    }

    public boolean isHasCostDifference() {
        return hasCostDifference;
    }

    public void setHasCostDifference(boolean hasCostDifference) {
        this.hasCostDifference = hasCostDifference;
    }
}
