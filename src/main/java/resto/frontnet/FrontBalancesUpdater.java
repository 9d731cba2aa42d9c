/*
 * Recomputes the common front sale limits from stock balances and keeps them current by listening
 * to transaction commits. When auto update is on, initialize first forces the common list mode. On
 * a non-chain server with auto update on, it also computes the balances once if any store exists
 * and registers itself as a before-commit listener. onCommit looks for store accounting
 * transactions dated on or before the operation day and runs the recalculation when it finds one.
 * The recalculation writes one common amount per selling product, based on the grouped totals as
 * of the end of today.
 */
package resto.frontnet;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.Store;
import resto.back.store.dao.AssemblyChartDao;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.TransactionCommitListener;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

/**
 * Выставление баланса блюд на фронте.
 * Пересчитывается автоматически перед фиксацией транзакции, затрагивающей складские проводки.
 * <p>
 * Работает только если {@link RestoProperties#isFrontBalancesAutoUpdate} равен true.
 */
public class FrontBalancesUpdater implements ServerComponent, TransactionCommitListener<CachedEntity> {

    private final AsyncEntityManager entityManager;

    private final RestoProperties restoProperties;

    public FrontBalancesUpdater(
            AsyncEntityManager entityManager,
            RestoProperties restoProperties
    ) {
        this.entityManager = entityManager;
        this.restoProperties = restoProperties;
    }

    @Override
    public void initialize() {
        final FrontBalances balances = FrontBalances.getInstance();

        // Auto update writes only into the common list, so group lists are switched off here;
        // otherwise updateFrontBalancesUnsafe would throw.
        if (restoProperties.isFrontBalancesAutoUpdate() && balances.isUseStopListForGroup()) {
            balances.setStopListMode(false);
        }
        // При запуске сервера (не сети) сразу посчитаем значения
        if (!ServerInstance.isChain() && restoProperties.isFrontBalancesAutoUpdate()) {
            // но только если есть хотя бы один склад
            if (!entityManager.getAllNotDeletedCopy(Store.class).isEmpty()) {
                updateFrontBalancesUnsafe();
            }
            // Подпишемся на изменения, чтобы обновлять баланс
            entityManager.addBeforeTransactionCommitListener(this);
        }
    }

    @Override
    public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
        // The operation date is cut to the start of the day, and each transaction date is cut the
        // same way. A posting at 14:30 on the operation day therefore compares equal and still
        // counts.
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        // Scans created and deleted entities together with the keys of backup, and findAny stops
        // at the first store transaction found. A transaction counts if either its source part or
        // its target part is a store part.
        final boolean storeChange = Stream.of(created, backup.keySet(), deleted)
                .flatMap(Collection::stream)
                .filter(x -> x instanceof AccountingTransaction)
                .map(x -> (AccountingTransaction) x)
                .filter(at -> DateUtils.isBeforeOrEqual(DateUtils.toStartOfTheDay(at.getDate()), today))
                .filter(at -> at.getType().getFromPartType().isStoreTransaction() ||
                        at.getType().getToPartType().isStoreTransaction())
                .findAny().isPresent();

        if (storeChange) {
            updateFrontBalances();
        }
    }

    private void updateFrontBalances() {
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        // Ничего не делаем на сервере сети, на стартующем сервере
        // и когда выставление остатков выключено
        if (!runtimeManager.isStarted() || ServerInstance.isChain() ||
                !restoProperties.isFrontBalancesAutoUpdate()) {
            return;
        }

        // Reached only on a started, non-chain server with auto update on.
        updateFrontBalancesUnsafe();
    }

    private void updateFrontBalancesInsideRestoExecutor() {
        entityManager.runTransacted(this::updateFrontBalances);
    }

    private void updateFrontBalancesUnsafe() {
        final FrontBalances balances = FrontBalances.getInstance();
        // Same condition as in initialize, but here it throws instead of switching modes, because
        // setCommonAmount cannot write while group lists are active.
        if (restoProperties.isFrontBalancesAutoUpdate() && balances.isUseStopListForGroup()) {
            throw RestoException.format("Can't set common balance when 'front-balances-auto-update' = 'true' " +
                    "and stop lists used for groups. Please set 'front-balances-auto-update' = 'false' in 'resto.properties' and restart rms server.");
        }
        // Остатки на конец текущего дня
        final Date startTime = new LocalDate().toLocalDateTime(
                new LocalTime(23, 59, 59, 500)).toDate();

        final AssemblyChartDao assemblyChartDao = RestoServiceLocator.get(AssemblyChartDao.class);

        // The department is used only for the menu inclusion check below.
        final DepartmentEntity department = CorporationService.getRMSCorporatedHierarchy().getDepartment();

        // Collections2.filter returns a live view, so this predicate, including the chart lookup,
        // runs again each time sellingProducts is iterated.
        Collection<Product> sellingProducts = Collections2.filter(
                entityManager.getAllNotDeletedCopy(Product.class),
                product -> {
                    // Работаем только с продукцией, включённой в меню
                    if (!product.isIncludedInMenu(department)) {
                        return false;
                    }
                    // A product is kept if it has no chart at the end of the day or if its chart
                    // uses the DIRECT write-off strategy; any other strategy excludes it.
                    final AssemblyChart chart = assemblyChartDao.getByDate(product, startTime);
                    // Оставляем продукцию без техкарты или с прямым списанием
                    return (chart == null) || (chart.getWriteoffStrategy() == ProductWriteoffStrategy.DIRECT);
                }
        );

        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // Totals are taken as of startTime, the current day at 23:59:59.500, and limited to the
        // selling products.
        AmountMap<Product, BigDecimal> productBalances
                = AmountMap.newInstance(transactionsDao.getTotalGroupedAmount(startTime).getAmounts(sellingProducts));

        for (Product x : sellingProducts) {
            // The size id is null, so each product gets one entry without a size, and
            // setCommonAmount overwrites any earlier value for that key.
            balances.setCommonAmount(x.getId(), null, productBalances.getAmount(x));
        }
    }

}
