/*
 * Classifies a transaction part as an account, a store, a cost-affecting store, a counteragent, or
 * any kind.
 */
package resto.back.accounting;

import resto.db.DataClass;

@DataClass
public enum AccountingTransactionPartType {
    ACCOUNT,
    STORE,
    STORE_COST_AFFECTED,
    COUNTERAGENT,
    ANY;

    public boolean isStoreTransaction() {
        // STORE counts as a write-off and STORE_COST_AFFECTED as income.
        return this == STORE || this == STORE_COST_AFFECTED;
    }

    public boolean isStoreWriteoff() {
        return this == STORE;
    }

    public boolean isStoreIncome() {
        return this == STORE_COST_AFFECTED;
    }
}
