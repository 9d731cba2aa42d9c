/*
 * Groups an account with an optional department and an optional counteragent into one key, so data
 * can be grouped or looked up by these three together in hash maps and sets. All three fields are
 * final, and equals and hashCode both use exactly these fields. The static functions take one part
 * out of each key, for example when transforming a collection of keys.
 */
package resto.back.accounting.dao;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.utils.Named;

public class AccountDepartmentCounteragentKey {
    /**
     * These Guava functions read the fields directly, so a null department or counteragent is
     * passed on as null.
     */
    public static final Function<AccountDepartmentCounteragentKey, Account> FUNCTION_ACCOUNT =
            input -> input.account;

    public static final Function<AccountDepartmentCounteragentKey, DepartmentEntity> FUNCTION_DEPARTMENT =
            input -> input.department;

    public static final Function<AccountDepartmentCounteragentKey, User> FUNCTION_COUNTERAGENT =
            input -> input.counteragent;

    @NotNull
    private final Account account;
    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final User counteragent;

    /**
     * Only the account is marked not-null. A null department or counteragent counts as a value of
     * its own, so a key with a null department differs from one with a department.
     */
    public AccountDepartmentCounteragentKey(@NotNull final Account account, @Nullable final DepartmentEntity department, @Nullable final User counteragent) {
        this.account = account;
        this.department = department;
        this.counteragent = counteragent;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys always have equal hashes.
        return Objects.hashCode(account, department, counteragent);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final AccountDepartmentCounteragentKey that = (AccountDepartmentCounteragentKey) obj;
        return Objects.equal(account, that.account)
                && Objects.equal(department, that.department)
                && Objects.equal(counteragent, that.counteragent);
    }

    @Override
    public String toString() {
        // Shows the names of the parts, taken through Named.FUNCTION_NAME, instead of each
        // object's own toString.
        return MoreObjects.toStringHelper(this)
                .add("account", Named.FUNCTION_NAME.apply(account))
                .add("department", Named.FUNCTION_NAME.apply(department))
                .add("counteragent", Named.FUNCTION_NAME.apply(counteragent))
                .toString();
    }
}
