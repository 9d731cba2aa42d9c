/*
 * Looks up accounts and stores by code through an in-memory index. The index is registered with
 * the entity manager in the constructor. Its key pairs an entity's runtime class with its code, so
 * every lookup must name the exact class it wants.
 */
package resto.back.store.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.HashSet;
import java.util.Set;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

public class LoadedAccountsStoresDao {
    /**
     * The key uses getClass(), so an entity is indexed under its concrete class only. The
     * alwaysTrue predicate admits every Account into the index.
     */
    private final DefaultIndexedView<Account, Pair<Class<? extends Account>, String>, String, Guid> indexByCode =
            new DefaultIndexedView<>(
                    "Account_pairClassCode",
                    from -> Pair.<Class<? extends Account>, String> create(from.getClass(), from.getCode()),
                    IndexHashingStrategy.EQUALITY,
                    Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID,
                    Ordering.natural(),
                    LocalizableNamePersistedEntity.FUNCTION_NAME,
                    Ordering.natural()
            );

    /**
     * The index is attached to the entity manager here, and the lookups below read from it.
     */
    public LoadedAccountsStoresDao(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(Account.class, indexByCode);
    }

    /**
     * Возвращаем склады по коду
     *
     * @param code код этого склада/счёта
     * @return найденные склады (пустое множество, если таковых не нашлось)
     */
    public Set<Store> getStoresByCode(final String code) {
        // Only entities whose runtime class is exactly Store match; a subclass instance would be
        // keyed under its own class. The result is copied into a new HashSet, so callers may
        // modify it.
        return new HashSet<>(indexByCode.getAll(Pair.<Class<? extends Account>, String> create(Store.class, code)));
    }

    /**
     * Возвращаем счета класса Account с заданным кодом
     */
    public Set<Account> getAccountsByCode(final String code) {
        // The key names Account.class, so Store objects and other subclasses with the same code
        // are not returned.
        return new HashSet<>(indexByCode.getAll(Pair.<Class<? extends Account>, String> create(Account.class, code)));
    }
}
