/*
 * Immutable value that pairs an account with an optional counteragent user; equality and hash code
 * cover both fields, so instances can serve as map or set keys in reports.
 */
package resto.back.reports;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.front.User;
import resto.utils.Pair;

public final class AccountCounteragentPair {
    @NotNull
    private final Account account;
    @Nullable
    private final User counteragent;

    /**
     * Unpacks a Pair whose first element is the account and whose second, the counteragent, may be
     * null.
     */
    public AccountCounteragentPair(Pair<Account, User> pair) {
        this(pair.getFirst(), pair.getSecond());
    }

    public AccountCounteragentPair(@NotNull Account account, @Nullable User counteragent) {
        this.account = account;
        this.counteragent = counteragent;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof; because the class is final, both
        // checks give the same result.
        if (o == null || !o.getClass().equals(AccountCounteragentPair.class)) return false;

        AccountCounteragentPair that = (AccountCounteragentPair) o;

        // Guava's Objects.equal treats two null counteragents as equal, so pairs without a
        // counteragent match on account alone.
        return Objects.equal(account, that.account) && Objects.equal(counteragent, that.counteragent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(account, counteragent);
    }

    @Override
    public String toString() {
        return String.format("{account=%s, counteragent=%s}", account, counteragent);
    }

    public static AccountCounteragentPair create(Account account, User counteragent) {
        return new AccountCounteragentPair(account, counteragent);
    }
}
