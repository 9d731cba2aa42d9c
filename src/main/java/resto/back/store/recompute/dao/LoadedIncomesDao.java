/*
 * Serves FIFO income lookups for each store and product pair by combining incomes preloaded from
 * the database, dated before the period start, with incomes inside the period that the base class
 * supplies. initialize must run first. It marks the departments that have price table keys at the
 * period start, then calls loadDataFor for the FIFO ones, which fills incomesBeforePeriod and
 * clears the mark. getIncomesIterator rejects any department that is still marked.
 */
package resto.back.store.recompute.dao;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация {@link IncomesDao}, загружает приходы до начала периода для подразделений с учетом по FIFO из БД
 * в память при инициализации. Последующие запросы обрабатываются в памяти.
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedIncomesDao extends AbstractIncomesDao implements ServerComponent {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Приходы до начала периода, загруженные из БД
     */
    private final Map<StoreProductPair, List<TransactionWrapper>> incomesBeforePeriod = new HashMap<>();

    /**
     * Подразделения, для которых данные о приходах до начала периода еще не загружены
     */
    private final Set<DepartmentEntity> notAvailableDepartments = Sets.newHashSet();

    /**
     * Its keys at the period start decide which departments initialize marks, and which pairs
     * loadDataFor loads when it is given no pairs.
     */
    private final PriceTable priceTable;

    public LoadedIncomesDao(@NotNull EntityManager entityManager, @NotNull TransactionsDao transactionsDao,
            @NotNull PriceTable priceTable) {
        super(transactionsDao, entityManager);
        this.priceTable = priceTable;
    }

    /**
     * Returns the pair's incomes from inside the period first, taken from the base class, followed
     * by the preloaded incomes dated before fromDate.
     */
    @Override
    protected Iterator<? extends TransactionWrapper> getIncomesIterator(@NotNull Date fromDate,
            @NotNull StoreProductPair storeProductPair) {

        DepartmentEntity department = storeProductPair.getStore().getDepartment();
        // A marked department has no preloaded incomes, or only some of them, so it is refused
        // until loadDataFor has run for it.
        if (notAvailableDepartments.contains(department)) {
            throw Exceptions.illegalState("Incomes data is not available for department '%s'", department.getName());
        }

        Date periodStartDate = entityManager.getPeriodStartDate();

        // A pair with nothing preloaded gets an empty list, which is also stored in the map, so
        // this is never null.
        Collection<TransactionWrapper> beforePeriod = incomesBeforePeriod.computeIfAbsent(storeProductPair, k -> new ArrayList<>());

        Iterator<? extends TransactionWrapper> beforePeriodIterator;
        if (beforePeriod != null) {
            // Only a leading run of entries dated on or after fromDate is dropped, and everything
            // after the first earlier entry is returned. This relies on the list keeping the order
            // in which loadDataFor appended it.
            PeekingIterator<TransactionWrapper> beforeIterator = Iterators.peekingIterator(beforePeriod.iterator());
            // отсекаем приходы не ранее fromDate
            while (beforeIterator.hasNext() && !beforeIterator.peek().getDate().before(fromDate)) {
                beforeIterator.next();
            }
            beforePeriodIterator = beforeIterator;
        } else {
            beforePeriodIterator = Collections.emptyIterator();
        }

        Iterator<? extends TransactionWrapper> concatIterator;
        // The check is strict. Example: if the period starts on day 1 and fromDate is day 10, the
        // base iterator supplies the period part. If fromDate is day 1 or earlier, only preloaded
        // incomes are returned.
        if (fromDate.after(periodStartDate)) {
            // какая-то часть приходов внутри периода, их отдает базовая реализация
            Iterator<? extends TransactionWrapper> insidePeriod = super.getIncomesIterator(fromDate, storeProductPair);
            concatIterator = Iterators.concat(insidePeriod, beforePeriodIterator);
        } else {
            concatIterator = beforePeriodIterator;
        }

        return concatIterator;
    }

    /**
     * A department that has no keys at the period start is never marked, and it receives only
     * inside-period incomes. A marked department that does not use FIFO stays blocked.
     */
    @Override
    public void initialize() {

        Collection<StoreProductPair> pairs = priceTable.getAllKeysByDate(entityManager.getPeriodStartDate());

        // запоминаем подразделения, по которым есть данные на начало периода
        for (StoreProductPair pair : pairs) {
            notAvailableDepartments.add(pair.getStore().getDepartment());
        }

        // загружаем данные для тех из них, у которых учет ведется по FIFO
        Collection<DepartmentEntity> departments = entityManager.getAll(DepartmentEntity.class);
        for (DepartmentEntity department : departments) {
            if (notAvailableDepartments.contains(department) && department.getAccountingMethod() == AccountingMethod.FIFO) {
                loadDataFor(department, pairs);
            }
        }
    }

    /**
     * For each pair of the department, collects the database incomes needed to cover the pair's
     * amount at the period start, then unblocks the department. Passing null pairs means the price
     * table keys at the period start are used.
     */
    public void loadDataFor(DepartmentEntity department, Collection<StoreProductPair> pairs) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("loadDataFor(%s)", department));
        }

        Date periodStartDate = entityManager.getPeriodStartDate();

        // The pairs are copied into a mutable set because completed pairs are removed from it
        // during the scan.
        Collection<StoreProductPair> storeProductPairs = Sets.newHashSet(pairs != null ? pairs : priceTable.getAllKeysByDate(
                periodStartDate));

        DbTransactionsDao dbTransactionsDao = new DbTransactionsDao(entityManager);
        DbIncomesDao incomesDao = new DbIncomesDao(dbTransactionsDao, entityManager);

        // Holds the amount per pair still to be covered by incomes; it is decreased as incomes are
        // taken.
        AmountMap<StoreProductPair, BigDecimal> amountMap = transactionsDao.getTotalDetailedAmount(periodStartDate);

        HibernateSession.execReadonly(() -> {
            // Only this department's stores are queried, so pairs belonging to other departments
            // never match and stay in the set.
            final Set<Store> stores = storeProductPairs.stream()
                    .map(StoreProductPair.FUNCTION_STORE::apply)
                    .filter(store -> store != null && department.equals(store.getDepartment()))
                    .collect(Collectors.toSet());

            Iterator<? extends TransactionWrapper> incomeIterator = incomesDao.getStoresIncomesIterator(periodStartDate, stores);

            while (incomeIterator.hasNext() && !storeProductPairs.isEmpty()) {

                TransactionWrapper tx = incomeIterator.next();
                Product product = tx.getProduct();
                Account account = tx.getAccount();

                if (product != null && account instanceof Store) {
                    StoreProductPair key = new StoreProductPair((Store) account, product);
                    // пропускаем пары, по которым приходы уже собраны
                    if (storeProductPairs.contains(key)) {
                        List<TransactionWrapper> incomes = incomesBeforePeriod.computeIfAbsent(key, k -> new ArrayList<>());
                        BigDecimal incomesLeft = amountMap.getAmount(key);
                        // The first income of a pair is always kept, even when its amount is zero
                        // or negative. Example: with an amount of 10 and incomes of 4, 5 and 3 in
                        // scan order, the remainder goes to 6, then 1, then -2. All three incomes
                        // are kept and the pair is completed.
                        if (incomes.isEmpty() || incomesLeft.signum() > 0) {
                            incomes.add(tx);
                            incomesLeft = incomesLeft.subtract(tx.getAmount());
                        }
                        // скорректировали остаток, проверяем его
                        if (incomesLeft.signum() > 0) {
                            // Still incomes to collect.
                            amountMap.setAmount(key, incomesLeft);
                        } else {
                            // Complete. No need to look for incomes anymore.
                            amountMap.remove(key);
                            // Once the pair is removed, its later incomes fail the contains check
                            // and are skipped.
                            storeProductPairs.remove(key);
                        }
                    }
                }
            }
        });

        // From this point getIncomesIterator serves this department.
        notAvailableDepartments.remove(department);
    }

}
