/*
 * Gets and sets an optional revenue debit account; null means no account is set.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;

/**
 * Счёт выручки.
 */
public interface WithRevenueDebitAccount {

    @Nullable
    Account getRevenueDebitAccount();

    void setRevenueDebitAccount(@Nullable Account revenueDebitAccount);
}
