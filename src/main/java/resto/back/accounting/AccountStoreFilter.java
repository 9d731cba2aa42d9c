/*
 * A Guava predicate that keeps accounts whose isStore flag equals the one given at construction.
 */
package resto.back.accounting;

import com.google.common.base.Predicate;

public class AccountStoreFilter implements Predicate<Account> {

    private boolean isStore;

    public AccountStoreFilter(boolean store) {
        this.isStore = store;
    }

    @Override
    public boolean apply(Account account) {
        return account.isStore() == isStore;
    }
}
