/*
 * Manages the purchase-cost correction settings and runs the correction itself. Settings live in
 * one singleton CostCorrectionSettings row that is seeded once from properties.
 * getCostCorrectionType maps its distribute flag and cron string onto OFF, AUTO or SCHEDULE, and
 * applyCostCorrectionMethod keeps a Quartz cron trigger that fires CostCorrectionJob in step with
 * that mode. correctAllCosts first recomputes prepared assembly charts in dependency order, then
 * marks store balances for recomputation from each department's period start. While it runs, a
 * per-thread flag can force the correction.
 */
package resto.back.store.recompute.service.slidingavg;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.StoreSession;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.web.JspHelper;

/**
 * Хелпер для решения задач, связанных с пересчетом закупочных цен (&quot;коррекцией себестоимостей&quot;)
 * Содержит связанные методы, настройки и константы
 */
public class CostCorrectionHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Resolved once at class load; the parameter list here must match correctAllCosts exactly, or
     * class initialization fails with the rethrown NoSuchMethodException.
     */
    public static final Method CORRECT_ALL_COSTS_METHOD;
    /**
     * Create, reschedule and delete all address the single cost-correction trigger and job by
     * these names, so renaming one leaves an earlier trigger behind under the old name.
     */
    private static final String TRIGGER_NAME = "costCorrectionTrigger";
    private static final String JOB_NAME = "costCorrection";
    private static final String JOB_GROUP_NAME = "resto";
    private static final String TRIGGER_GROUP_NAME = "DEFAULT";
    /**
     * False by default; correctAllCosts sets it only for its own run and clears it in its finally
     * block, so other threads and later runs on this thread never see it set.
     */
    private static final ThreadLocal<Boolean> FORCE_COST_CORRECTION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    static {
        try {
            CORRECT_ALL_COSTS_METHOD = CostCorrectionHelper.class.getMethod("correctAllCosts", boolean.class, boolean.class, boolean.class, boolean.class, String.class, String.class, JspWriter.class);
        } catch (NoSuchMethodException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Точка входа: создает настройки при необходимости и применяет текущий режим коррекции
     */
    public static void applyCostCorrectionMethod() {
        // The settings row must exist before getCostCorrectionType reads the singleton.
        createCostCorrectionSettings();
        applyCostCorrectionMethod(getCostCorrectionType());
    }

    /**
     * Создание CostCorrectionSettings если их еще нет.
     */
    public static void createCostCorrectionSettings() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // Either property may be null when it is not configured; null falls back to
        // distribute=true and an empty cron.
        Boolean isDistributeCostCorrections = properties.isDistributeCostCorrections();
        String costCorrectionCron = properties.getCostCorrectionCron();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // When no settings row exists yet, one is seeded from the properties; the defaults of true
        // and an empty cron give AUTO mode.
        if (em.getAllNotDeletedCopy(CostCorrectionSettings.class).isEmpty()) {
            LOG.warn.format("Cost correction settings on replicating RMS will be replaced by Chain settings after replication.");

            CostCorrectionSettings settings = new CostCorrectionSettings();
            settings.setDistributeCostCorrections(isDistributeCostCorrections != null ? isDistributeCostCorrections : true);
            settings.setCostCorrectionCron(costCorrectionCron != null ? costCorrectionCron : "");

            settings.save();

            // The exception is built only so the warning carries a stack trace; it is never
            // thrown.
            RestoException re = RestoException.format(
                    "Cost correction properties 'is-distribute-cost-corrections=%s', 'cost-correction-cron=%s' moved to DB: entity %s[%s]." +
                    " Since 4.2 cost correction settings are set in iikoOffice/iikoChain: Administration/System settings.",
                    isDistributeCostCorrections != null ? isDistributeCostCorrections : true,
                    costCorrectionCron != null ? costCorrectionCron : "",
                    settings.getClass().getSimpleName(), settings.getId());
            LOG.warn.stacktrace(re);
        } else {
            CostCorrectionSettings settings = em.getSingleton(CostCorrectionSettings.class);

            // An existing row always wins. Properties that are set and differ are only reported,
            // never applied; for example, a property cron "0 0 3 * * ?" against a stored "" logs a
            // warning and keeps "". && binds tighter than ||, so a difference in either value is
            // enough.
            if (isDistributeCostCorrections != null && settings.isDistributeCostCorrections() != isDistributeCostCorrections ||
                    costCorrectionCron != null && !settings.getCostCorrectionCron().equals(costCorrectionCron)) {
                RestoException re = RestoException.format("Different cost correction settings in DB and properties; " +
                                "properties will be ignored: 'is-distribute-cost-corrections=%s', 'cost-correction-cron=%s';" +
                                " DB settings will be used: 'distributeCostCorrections=%s', 'costCorrectionCron=%s'." +
                                " Since 4.2 cost correction settings are set in iikoOffice/iikoChain: Administration/System settings.",
                        isDistributeCostCorrections, costCorrectionCron,
                        settings.isDistributeCostCorrections(), settings.getCostCorrectionCron());
                LOG.warn.stacktrace(re);
            }
        }
    }

    /**
     * Метод управления отключением / включением автоматического режима коррекции
     *
     * @param correctionType Тип корректировки себестоимости (OFF, AUTO, SCHEDULE)
     */
    public static void applyCostCorrectionMethod(CostCorrectionType correctionType) {
        // OFF and AUTO both remove the trigger, and only SCHEDULE keeps one; a null type throws
        // NullPointerException from the switch.
        switch (correctionType) {
            case OFF:
            case AUTO:
                deleteCronTask();
                break;
            case SCHEDULE:
                createOrUpdateCronTask();
                break;
        }
    }

    public static boolean isForceCostCorrection() {
        return FORCE_COST_CORRECTION.get();
    }

    /**
     * Создание или обновление cron-задачи для коррекции себестоимостей
     */
    public static void createOrUpdateCronTask() {
        CostCorrectionSettings costCorrectionSettings = RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);
        final Scheduler scheduler = RestoServiceLocator.getInstance().getService(Scheduler.class);
        try {
            // Parsing the stored cron happens here, before the job is touched, so an invalid
            // expression throws ParseException, which is only logged, and any existing trigger
            // stays as it was.
            CronTrigger costCorrectionTrigger = new CronTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME, JOB_NAME, JOB_GROUP_NAME, costCorrectionSettings.getCostCorrectionCron());
            // The job is stored with replace=true before any trigger refers to it, so repeated
            // calls simply overwrite it.
            scheduler.addJob(new JobDetail(JOB_NAME, JOB_GROUP_NAME, CostCorrectionJob.class), true);
            // The trigger is scheduled the first time and rescheduled when it already exists, so
            // repeated calls never add a second trigger.
            if (scheduler.getTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME) == null) {
                scheduler.scheduleJob(costCorrectionTrigger);
                LOG.info("Cost correction cron-task was created with cron-expression: " + costCorrectionSettings.getCostCorrectionCron());
            } else {
                scheduler.rescheduleJob(TRIGGER_NAME, TRIGGER_GROUP_NAME, costCorrectionTrigger);
                LOG.info("Cost correction cron-task was updated with cron-expression: " + costCorrectionSettings.getCostCorrectionCron());
            }
        } catch (SchedulerException | ParseException e) {
            LOG.error.format(e, "Failed on creating or updating cost correction cron-task");
        }
    }

    /**
     * Получение типа коррекции: OFF, AUTO, SCHEDULE
     *
     * @return Тип коррекции
     */
    public static CostCorrectionType getCostCorrectionType() {
        final CostCorrectionSettings costCorrectionSettings = RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);
        if (costCorrectionSettings.isDistributeCostCorrections()) {
            // Example: distribute=true with cron "" gives AUTO, and with any non-empty cron gives
            // SCHEDULE; distribute=false gives OFF whatever the cron holds.
            return costCorrectionSettings.getCostCorrectionCron().isEmpty() ? CostCorrectionType.AUTO : CostCorrectionType.SCHEDULE;
        } else {
            return CostCorrectionType.OFF;
        }
    }

    /**
     * Удаление cron-задачи для коррекции себестоимостей
     */
    public static void deleteCronTask() {
        final Scheduler scheduler = RestoServiceLocator.getInstance().getService(Scheduler.class);
        try {
            // Unscheduling only when the trigger exists makes repeat calls harmless; scheduler
            // failures are logged, not thrown.
            if (scheduler.getTrigger(TRIGGER_NAME, TRIGGER_GROUP_NAME) != null) {
                scheduler.unscheduleJob(TRIGGER_NAME, TRIGGER_GROUP_NAME);
                LOG.info("Cost correction cron-task deleted");
            }
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed on deleting cost correction cron-task");
        }
    }

    /**
     * Пересчет технологических карт и себестоимостей на складах
     */
    public static void correctAllCosts(boolean recomputeAll, boolean forceCorrection, boolean chartsOnly, boolean chartsOnlyApplyV7Changes, @Nullable String storeName, @Nullable String productName, @Nullable JspWriter out) {
        // The same manager is used as an EntityManager here and cast back to AsyncEntityManager
        // below for getAllCached.
        final EntityManager entityManager = (EntityManager) RestoServiceLocator.get(AsyncEntityManager.class);
        // At least one of recomputeAll, a store name or a product name is needed; otherwise only
        // "Nothing to do" is logged. A product name alone still covers every selected store, and a
        // store name alone covers every product.
        if (recomputeAll || storeName != null || productName != null) {
            entityManager.runTransacted(() -> {
                final DepartmentEntity thisDepartment = ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();
                // When this node serves a single department, stores are limited to it; otherwise
                // deps is null, which the log below describes as all departments.
                final Set<DepartmentEntity> deps = thisDepartment == null ? null : Collections.singleton(thisDepartment);
                // A name selects the first entity whose name contains it (see getByName); without
                // a name, all stores of the selected departments, or all products, are used.
                final Collection<Store> stores = storeName == null ? CorporationService.getStores(deps, true) : Collections.singleton(CostCorrectionHelper.getByName(Store.class, storeName));
                final Collection<Product> products = productName == null ? entityManager.getAll(Product.class) : Collections.singleton(CostCorrectionHelper.getByName(Product.class, productName));

                // Set inside the transaction and reset in the finally block below; a run without
                // forcing leaves the flag untouched.
                if (forceCorrection) {
                    FORCE_COST_CORRECTION.set(true);
                }
                //noinspection ConstantConditions
                try (StoreSessionAccessor access = RestoServiceLocator.get(StoreSessionAccessor.class)) {
                    access.beginUpdate();
                    final Date dateFrom = entityManager.getPeriodStartDate();

                    if(recomputeAll) {
                        JspHelper.logInfo(LOG, out, String.format("Recomputing all products and stores (%s)...", thisDepartment == null ? "of all departments" : "this department only"));
                    } else {
                        if (productName != null) {
                            JspHelper.logInfo(LOG, out, String.format("Recomputing products: %s", products));
                        }
                        if (storeName != null) {
                            JspHelper.logInfo(LOG, out, String.format("Recomputing stores: %s", stores));
                        }
                    }
                    JspHelper.logInfo(LOG, out, String.format("Current cost correction mode: '%s', and it is forced now: '%s'", getCostCorrectionType(), forceCorrection));

                    {
                        JspHelper.logInfo(LOG, out, String.format("Recomputing assembly charts from %tF", dateFrom));

                        final Set<Product> productsWithCharts = Sets.newHashSet();

                        final AssemblyChartTable assemblyChartTable = RestoServiceLocator.get(AssemblyChartTable.class);
                        productsWithCharts.addAll(assemblyChartTable.getAllKeys());

                        final PreparedAssemblyChartTable preparedAssemblyChartTable = RestoServiceLocator.get(PreparedAssemblyChartTable.class);
                        productsWithCharts.addAll(preparedAssemblyChartTable.getAllKeys());

                        // Only products that have a chart in either table and are also among the
                        // selected products get their charts recomputed.
                        productsWithCharts.retainAll(products);

                        final Multimap<Product, Product> dependencies = HashMultimap.create();
                        // Each edge runs from a chart's product to one of its ingredient products.
                        // It is built from all cached charts, not only the selected ones, so
                        // ordering still respects ingredients outside the selection.
                        Collection<AssemblyChart> charts = ((AsyncEntityManager) entityManager).getAllCached(AssemblyChart.class);

                        for (AssemblyChart chart : charts) {
                            for (AssemblyChartItem item : chart.getItems()) {
                                dependencies.put(chart.getProduct(), item.getProduct());
                            }
                        }
                        // продукты упорядочиваются по зависимостям между техкартами и их ингредиентами
                        final List<Product> productsWithChartsSorted = CollectionsUtil.getSortedByDependency(productsWithCharts, dependencies, true);

                        for (Product product : productsWithChartsSorted) {
                            // Copied into a list because the loop below may update the charts and
                            // this list is reused afterwards for firstChartDate.
                            charts = Lists.newArrayList(assemblyChartTable.getAll(product));
                            for (AssemblyChart chart : charts) {
                                if (chartsOnlyApplyV7Changes) { // помечаем техкарту как совместимую с v7
                                    // The same updating()/update() bracket used by the settings
                                    // setters, so the compatibility change is recorded.
                                    chart.updating();
                                    chart.setVersionCompatibility(AssemblyChartVersionCompatibility.V_7_0);
                                    chart.update();
                                }
                                // Each chart is recomputed from the later of its own start and the
                                // period start, up to its end; for example, a chart starting on
                                // day 10 with the period starting on day 20 is recomputed from day
                                // 20.
                                preparedAssemblyChartTable.recomputePrepared(product, chart, Ordering.natural().max(chart.getDateFrom(), dateFrom), chart.getDateTo());
                            }

                            // The first chart in table order gives the start of chart coverage.
                            // With no charts the gap runs to MAX_DATE, so the whole period from
                            // dateFrom is recomputed with a null chart.
                            final Date firstChartDate = charts.isEmpty() ? DateUtils.MAX_DATE : charts.iterator().next().getDateFrom();
                            if (dateFrom.before(firstChartDate)) {
                                preparedAssemblyChartTable.recomputePrepared(product, null, dateFrom, firstChartDate);
                            }
                        }
                    }

                    // Store balances are recomputed only when neither charts-only flag is set, so
                    // applying the compatibility change also skips store recomputation.
                    if (!chartsOnly && !chartsOnlyApplyV7Changes) {
                        final StoreSession transactions = access.get();

                        // Dates are kept sorted, with department names sorted under each date;
                        // this map serves only the log summary below.
                        SortedMap<Date, SortedSet<String>> recomputeDatesByDepartment = new TreeMap<>();

                        for (Store store : stores) {
                            DepartmentEntity department = store.getDepartment();
                            // Each store marks every selected product as changed from its own
                            // department's period start, so departments with different starts are
                            // recomputed over different ranges.
                            Date storeRecomputeDate = CorporationService.getPeriodStartDate(department);

                            recomputeDatesByDepartment.computeIfAbsent(storeRecomputeDate, d -> new TreeSet<>())
                                    .add(department.getName());

                            for (Product product : products) {
                                transactions.onBalanceChanged(storeRecomputeDate, store, product);
                            }
                        }

                        JspHelper.logInfo(LOG, out, "Stores of following departments will be recomputed:");
                        recomputeDatesByDepartment.entrySet().stream()
                                .forEach(entry -> JspHelper.logInfo(LOG, out, String.format(" * from %tF: (%d total) %s", entry.getKey(), entry.getValue().size(), entry.getValue())));

                        JspHelper.logInfo(LOG, out, "Recomputing...");

                        // "Recomputing..." is logged right before flushChanges applies the marks
                        // made above; the negative-balance pass below then reads balances through
                        // the DAO.
                        access.flushChanges();

                        for (Store store : stores) {
                            // The second pass starts at the later of the global period start and
                            // the store department's start.
                            final Date recalcDate = Ordering.natural().max(dateFrom, CorporationService.getPeriodStartDate(store.getDepartment()));

                            for (Product product : products) {
                                final TransactionsDao transDao = RestoServiceLocator.get(TransactionsDao.class);
                                BigDecimal balance = transDao.getTotalAmount(recalcDate, store, product);
                                // A negative opening balance looks for the first transaction on or
                                // after recalcDate at which getTotalAmount is no longer negative,
                                // marks the balance changed from that moment, and stops. For
                                // example, -5 at the start followed by incomes of +3 and +4 gives
                                // totals of -2 and then 2, so the mark lands on the second
                                // income's date. If no total reaches zero, nothing more is marked.
                                if (balance.signum() < 0) {
                                    Iterator<? extends TransactionWrapper> wrappers = transDao.selectRange(IntervalCriteria.greaterOrEqualsThan(recalcDate), store, product, TransactionsDao.SortOrder.ASCENDING);
                                    while (wrappers.hasNext()) {
                                        TransactionWrapper wrapper = wrappers.next();
                                        balance = transDao.getTotalAmount(wrapper.getDate(), store, product);
                                        if (balance.signum() >= 0) {
                                            transactions.onBalanceChanged(wrapper.getDate(), store, product);
                                            JspHelper.logInfo(LOG, out, String.format("Recomputing from negative balance on period start %tF using income on %tF %<tT, store: '%s', product: '%s'", recalcDate, wrapper.getDate(), store.getName(), product.getName()));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        JspHelper.logInfo(LOG, out, "Do not recompute stores");
                    }
                    // Reached only when everything above succeeds; an exception skips it and goes
                    // straight to the finally block.
                    access.endUpdate();
                }finally {
                    // Runs even on failure, so "Recomputing finished" does not mean the run
                    // succeeded; it also resets the force flag when this run set it.
                    JspHelper.logInfo(LOG, out, "Recomputing finished");
                    if (forceCorrection) {
                        FORCE_COST_CORRECTION.set(false);
                    }
                }
            });
        } else {
            JspHelper.logInfo(LOG, out, "Nothing to do");
        }
    }

    public static <T extends LocalizableNamePersistedEntity> T getByName(Class<T> clazz, String name) {
        // The match is a case-insensitive substring on the trimmed name, and the first entity in
        // getAll order that contains it is returned. A null name throws NullPointerException here,
        // and no match throws a RestoException naming the class.
        name = name.trim().toLowerCase();
        final EntityManager entityManager = (EntityManager) RestoServiceLocator.get(AsyncEntityManager.class);
        for (T item : entityManager.getAll(clazz)) {
            if (item.getName().toLowerCase().contains(name)) {
                return item;
            }
        }
        throw RestoException.format("'%s' with name containing '%s' not found", clazz.getSimpleName(), name);
    }
}
