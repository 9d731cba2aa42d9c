/*
 * Reads income transactions from the database for a set of stores. getStoresIncomesIterator asks
 * the transactions DAO for a lazy range strictly before the given date over those stores, newest
 * first, and then keeps only general incomes that carry a product and are booked to one of the
 * stores.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;

/**
 * Класс для работы с БД. Предоставляет данные о транзакциях прихода из БД.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbIncomesDao extends AbstractIncomesDao {
    public DbIncomesDao(@NotNull TransactionsDao transactionsDao,
                        @NotNull EntityManager entityManager) {
        super(transactionsDao, entityManager);
    }

    public Iterator<? extends TransactionWrapper> getStoresIncomesIterator(final Date date, final Set<Store> stores) {
        // Applied on top of the store-keyed query: a transaction without a product, or whose
        // account is not a Store in the given set, is dropped.
        Predicate<TransactionWrapper> productStorePredicate = tx -> {
            Product product = tx.getProduct();
            Account account = tx.getAccount();
            return product != null && account instanceof Store && stores.contains(account);
        };

        // Sets.newHashSet hands the query its own copy of the stores, so later changes to the
        // caller's set do not reach it.
        Iterator<? extends TransactionWrapper> iterator =
                transactionsDao.getLazyDao().selectRange(
                        IntervalCriteria.lessThan(date),
                        Sets.newHashSet(stores),
                        TransactionsDao.SortOrder.DESCENDING);

        return Iterators.filter(iterator, Predicates.and(INCOME_PREDICATE, productStorePredicate));
    }
}
