/*
 * Remote operations that read, build trees of, save and delete the assembly charts of products.
 * Most reads query the AssemblyChartTable singleton by product and date range and return one chart
 * collection per product; tree reads delegate to day or with-future recursive builders. Saves run
 * in a fixed order: permission check, then the editability check in assertAssemblyChartEditable,
 * then fixDates and the table insert inside a store session, then events and recursive nutrition
 * recalculation. The editability check takes the earliest start date across the stored and the
 * incoming versions. It tests that date against the accounting period start and the back-date
 * permissions.
 */
package resto.back.store;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.documents.DocumentService;
import resto.back.store.dao.LoadedAssemblyChartDao;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.back.timetable.TimeTableItemDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.BackEvents;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.Aggregator;
import resto.utils.DateUtils;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для работы с калькуляционными картами блюд.
 */

@RemoteService(name = "productCharts")
public class ProductsAssemblyChartService {

    /**
     * Logs save failures and the case where negative-balance validation is switched off.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Returns every chart of the product over the whole MIN_DATE..MAX_DATE range, each mapped to a
     * warning level. A chart stays OK when it is V_7_0-compatible, uses the COMMON size strategy
     * or writes off DIRECT. Any other chart starts at INFO and becomes WARN when a COMMON-size
     * chart among its tree's root nodes has no item with a size specification.
     */
    @Deprecated
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static Map<AssemblyChart, AssemblyChartVersionWarning> getAllAssemblyChartsForProduct(
            @Arg("product") Product product
    ) {
        Map<AssemblyChart, AssemblyChartVersionWarning> result = Maps.newHashMap();

        Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, DateUtils.MIN_DATE, DateUtils.MAX_DATE);

        for (AssemblyChart chart : charts) {
            AssemblyChartVersionWarning status = AssemblyChartVersionWarning.OK;

            //карты версии 7.0, карты общего размера и карты с прямым списанием не проверяем
            if (chart.getVersionCompatibility() != AssemblyChartVersionCompatibility.V_7_0 &&
                    chart.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON &&
                    chart.getWriteoffStrategy() != ProductWriteoffStrategy.DIRECT) {
                //просматриваем все карты дерева; если у карты общего размера ни для одного компонента
                //не задан размер, то предупреждаем
                final AssemblyChartsTree tree = getAllAssemblyChartsRecursive(chart);
                // INFO is the level for any chart that reaches the tree scan; only a component
                // chart without sizes raises it further.
                status = AssemblyChartVersionWarning.INFO;
                for (AssemblyChartNode node : tree.getRoot().getNodes()) {
                    AssemblyChart internalChart = node.getChart();

                    // Only COMMON-size component charts are inspected; component charts with any
                    // other strategy cannot trigger WARN.
                    if (internalChart.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON) {
                        continue;
                    }

                    //проверяем, заполнены ли размеры в списке компонентов, если хоть по одной из них хоть чтото задано то продолжаем проверку
                    boolean containsSize = internalChart.getItems().stream().anyMatch(i -> i.getProductSizeSpecification() != null);
                    if (!containsSize) {
                        status = AssemblyChartVersionWarning.WARN;
                        // WARN is the highest level, so the first component chart without sizes
                        // ends the scan.
                        break;
                    }
                }
            }

            result.put(chart, status);
        }
        return result;
    }


    /**
     * Получение списка загруженных для блюд калькуляционных карт
     *
     * @param dishes блюда
     * @return загруженные для блюд из списка калькуляционные карты
     */
    @Op
    @NotNull
    public static Map<Product, Collection<AssemblyChart>> getLoadedAssemblyCharts(@Arg("dishes") @NotNull List<Product> dishes) {
        // The loaded-charts DAO answers for each dish separately, giving one map entry per dish.
        final TimeTableItemDao<Product, AssemblyChart> dao = RestoServiceLocator.get(LoadedAssemblyChartDao.class);

        // A dish listed twice makes Collectors.toMap throw IllegalStateException for the duplicate
        // key, and a null collection from getAll makes it throw NullPointerException.
        return dishes.stream().collect(Collectors.toMap(d -> d, dao::getAll));
    }

    /**
     * Получает полный список техкарт, которые действуют начиная с заданной даты.
     *
     * @param dateFrom начало отсчета.
     * @return Коллекция с полным списком техкарт соответствующих заданному условию
     */
    @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyChartsForProducts(@Arg("dateFrom") Date dateFrom,
                                                                                          @Arg("products") List<Product> products) {

        // The range is dateFrom..MAX_DATE for every product, so all charts still in force on or
        // after dateFrom are returned; a repeated product simply overwrites its own entry.
        Map<Product, Collection<AssemblyChart>> result = Maps.newHashMap();

        for (Product product : products) {
            Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, DateUtils.MAX_DATE);
            result.put(product, charts);
        }
        return result;
    }

    /**
     * Получает полный список техкарт, которые действуют начиная с даты dateFrom.
     *
     * @param dateFrom дата начала периода
     * @return Коллекция с полным списком техкарт, соответствующих заданному условию
     */
    @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyCharts(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                @Arg("department") @Nullable DepartmentEntity department) {
        // Passes a null dateTo, unlike getAllAssemblyChartsForProducts, which closes the range
        // with MAX_DATE.
        return getAllAssemblyChartsIntersection(dateFrom, null, department);
    }

    /**
     * Возвращает карту с блюдами (продуктами и полуфабрикатами) и соответствующими ему технологическими картами,
     * которые действуют с даты начала до даты конца.
     *
     * @param dateFrom дата, с которой карты должны действовать
     * @param dateTo   дата, до которой карты должны действовать
     * @return карта с блюдами и технологическими картами
     */
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyChartsIntersection(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                           @Arg("dateTo") @Nullable Date dateTo,
                                                                                           @Arg("department") @Nullable DepartmentEntity department) {
        Map<Product, Collection<AssemblyChart>> result = Maps.newHashMap();
        // Starts from every product key of the chart table; the table itself decides which
        // products appear there.
        java.lang.Iterable<Product> products = AssemblyChartTable.getInstance().getAllKeys();

        // With a department, null keys and products hidden from that department are dropped before
        // the loop; without one, every key is kept.
        if (department != null) {
            products = Iterables.filter(products, Predicates.and(
                    Predicates.notNull(),
                    ProductTreeEntity.isVisibleForPredicate(department)));
        }

        for (Product product : products) {
            // This null check is what skips null keys when no department filter was applied.
            if (product != null) {
                Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, dateTo);
                result.put(product, charts);
            }
        }
        return result;
    }

    /**
     * Like getAllAssemblyChartsForProducts, but the caller supplies both ends of the range; a
     * repeated dish yields one entry.
     */
    @Op
    @UsesDB
    public static Map<Product, Collection<AssemblyChart>> getAssemblyChartsIntersection(
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("dishes") List<Product> dishes) {
        HashMap<Product, Collection<AssemblyChart>> result = new HashMap<>();
        for (Product dish : dishes) {
            Collection<AssemblyChart> loadedCharts = AssemblyChartTable.getInstance().getAllByIntersection(dish, dateFrom, dateTo);
            result.put(dish, loadedCharts);
        }
        return result;
    }

    /**
     * getAllAssemblyChartsForProduct calls this to reach the component charts of each version.
     */
    @Op
    @UsesDB
    public static AssemblyChartsTree getAllAssemblyChartsRecursive(@Arg("assemblyChart") AssemblyChart assemblyChart) {
        // The tree is built as of the chart's start date, with no department filter.
        return new AssemblyChartsTree(
                new AssemblyChartsTreeDayRecursiveBuilder(assemblyChart.getDateFrom(), null).
                        buildRecursiveByChart(assemblyChart)
        );
    }

    /**
     * Строит деревья карт за дату
     *
     * @param date       дата, на которую строятся деревья
     * @param products   продукты, для которых строим деревья
     * @param department подразделение, для которого видны продукты
     * @return деревья карт по продуктам
     */
    @Op
    @UsesDB
    public static Map<Product, AssemblyChartsTree> getAssemblyChartsTree(@Arg("dateFrom") @NotNull Date date,
                                                                          @Arg("products") @Nullable List<Product> products,
                                                                          @Arg("department") @Nullable DepartmentEntity department) {
        // Builds one tree per product as of the single given day, with product visibility limited
        // to the department.
        return new AssemblyChartsTreeDayRecursiveBuilder(date, department).buildRecursiveByProducts(products);
    }

    @UsesDB
    public static Map<Product, Collection<AssemblyChartsTree>> getCurrentAndFutureAssemblyChartTrees(@NotNull Date dateFrom,
                                                                                                     @Nullable List<Product> products,
                                                                                                     @Nullable DepartmentEntity department) {
        return new AssemblyChartsTreeWithFutureRecursiveBuilder(dateFrom, department).buildRecursiveByProducts(products);
    }

    /**
     * Сохранение технологической карты
     *
     * @param chart     новая версия технологической карты
     * @param overwrite перезаписывать существующую карту
     * @return статус результата.
     */
    @NotTransacted
    @Op(waitFlush = true)
    public static AssemblyChartSaveResult saveAssemblyChart(@Arg("chart") AssemblyChart chart, @Arg("overwrite") boolean overwrite) {
        // The permission is checked only on this remote entry; the three-argument overload does
        // not check it, so server-side callers must do so themselves.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ASSEMBLY_CHART);
        // Passes false, so the negative store balance validation stays on for remote saves.
        return saveAssemblyChart(chart, overwrite, false);
    }

    /**
     * Метод сохранения технологические карты с настроечным параметром.
     *
     * @param chart                         техкарта
     * @param overwrite                     на случай редактирования существующих карт на дату
     * @param disableNegativeBalancesCheck  отключить проверку отрицательных остатков
     */
    @NotTransacted
    public static AssemblyChartSaveResult saveAssemblyChart(AssemblyChart chart, boolean overwrite, boolean disableNegativeBalancesCheck) {
        // The whole save runs in its own store session, so calling this while one is already open
        // on the accessor fails at once.
        StoreSessionAccessor storeSession = RestoServiceLocator.get(StoreSessionAccessor.class);
        if (storeSession.isOpened()) {
            throw new NotImplementedException("Nested store transactions are not implemented");
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        try {
            // техкарта и сессия пересчёта склада живут в контексте RestoExecutor: транзакция идёт там,
            // с сессией терминала и контекстом проверок вызывающего
            RestoServiceLocator.get(AsyncEntityManagerUtil.class).callNowWithSessionAndContext(() -> em.runTransacted(() -> {

                // Editability is checked inside the transaction, before anything is read or
                // written for this chart.
                assertAssemblyChartEditable(Collections.singleton(chart));

                // Existence is read before the insert so that, afterwards, the updated or the
                // created event can be fired correctly.
                boolean isExist = AssemblyChartTable.getInstance().isExisting(chart.getId());
                StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create();
                // When the check is disabled, the template runs without enablePermissions or a
                // warnings setting; otherwise warnings follow the caller's validation context.
                if (disableNegativeBalancesCheck) {
                    //не проверяем остатки при редактировании
                    LOG.info("Negative store balances validation is disabled. All store balances recalculations will be " +
                            "processed without validations.");
                } else {
                    boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
                    storeSessionTemplate.enablePermissions().setEnableWarnings(enableWarnings);
                }
                // fixDates runs inside the session, before insertOrUpdateItem, so the table only
                // ever sees day-truncated, clamped dates.
                storeSessionTemplate.exec(() -> {
                    fixDates(chart);
                    AssemblyChartTable.getInstance().insertOrUpdateItem(chart, overwrite);
                });

                // The product is stamped with the saving user and operation date only after the
                // chart insert has succeeded.
                chart.getProduct().setUserModified(TerminalSessionImpl.getUserSafe());
                chart.getProduct().setAssemblyChartModified(TerminalSessionImpl.getOpDate());
                if (isExist) {
                    BackEvents.fireAssemblyChartUpdated(chart.getProduct());
                } else {
                    BackEvents.fireAssemblyChartCreated(chart.getProduct());
                }

                //пересчитываем нутрицию здесь
                ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null,
                        NutritionValueRecalcStrategy.RECALC_USAGES);
            }));

            // OK is returned only once the transaction has completed; an AssemblyChartException
            // becomes its own result, and any other exception propagates.
            return AssemblyChartSaveResult.OK;
        } catch (AssemblyChartException e) {
            // Logged at info level because the failure goes back to the caller as a result status
            // rather than an exception.
            LOG.info("Assembly chart save error", e);
            return e.getResult();
        }
    }

    /**
     * Сохранение списка технологических карт
     *
     * @param charts список технологические карты
     */
    @Op
    public static void saveAssemblyChartList(@Arg("charts") Collection<AssemblyChart> charts) throws DisplayableException {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ASSEMBLY_CHART);
        // Unlike saveAssemblyChart, editability is checked before the store session opens, and
        // each chart's stored version is loaded for the date check.
        assertAssemblyChartEditable(charts);

        try {
            // техкарты вставляются в складской сессии, как в saveAssemblyChart
            boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            // All charts share one store session, so they are inserted together under the same
            // warnings setting.
            StoreSessionTemplate.create().enablePermissions().setEnableWarnings(enableWarnings).exec(() -> {
                for (AssemblyChart chart : charts) {
                    fixDates(chart);
                    // Charts whose range is empty after truncation are skipped: a chart from 10:00
                    // to 18:00 of one day gets both dates set to that midnight, so it is neither
                    // inserted nor recalculated.
                    if (chart.getDateTo().compareTo(chart.getDateFrom()) != 0) {
                        // insertItemOver is used here instead of insertOrUpdateItem, and no
                        // created or updated event is fired for list saves.
                        AssemblyChartTable.getInstance().insertItemOver(chart);

                        //пересчитываем нутрицию здесь
                        ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null,
                                NutritionValueRecalcStrategy.RECALC_USAGES);
                    }
                }
            });
        } catch (AssemblyChartException ex) {
            // SELF_REFERENCE and CYCLIC_REFERENCE statuses become localized displayable errors;
            // any other chart failure is rethrown unchanged.
            if (ex.getResult() != null && ex.getResult().getStatus() == AssemblyChartSaveStatus.SELF_REFERENCE) {
                throw DisplayableException.message(RestoServerErrors.AssemblyChart_self_reference_detected).cause(ex);
            }
            if (ex.getResult() != null && ex.getResult().getStatus() == AssemblyChartSaveStatus.CYCLIC_REFERENCE) {
                throw DisplayableException.message(RestoServerErrors.AssemblyChart_cyclic_reference_detected).cause(ex);
            }
            throw ex;
        }
    }

    @Op
    public static void deleteAssemblyChart(@Arg("chartId") Guid chartId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ASSEMBLY_CHART);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // The chart is loaded before deletion so that its product is still known for the event and
        // the nutrition recalculation.
        AssemblyChart chart = em.get(AssemblyChart.class, chartId);
        // An unknown id still passes through the editability check with an empty set, so the
        // edition and server-mode rule applies even then.
        assertAssemblyChartEditable(chart != null ? Collections.singleton(chart) : Collections.emptySet());

        // The delete is issued even when no chart was found; events and recalculation happen only
        // for an existing chart.
        AssemblyChartTable.getInstance().deleteItem(chartId, false);
        if (chart!=null) {
            BackEvents.fireAssemblyChartDeleted(chart.getProduct());
            ProductsService.updateNutritionValueRecursiveIfNeeded(chart.getProduct(), null, null,
                    NutritionValueRecalcStrategy.RECALC_USAGES);
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isAssemblyChartsEditable() {
        // Any one of three conditions is enough: a standalone server, the property allowing
        // changes on a replicated server, or a chain edition.
        return ServerInstance.getCurrent().isStandaloneRms() ||
                RestoServiceLocator.get(RestoProperties.class).isAllowAssemblyChartChangesInReplicationRms() ||
                EditionManager.INSTANCE.current().isChain();
    }




    /**
     * Normalizes the chart range in place: dateFrom is truncated to the day, a null becomes
     * MIN_DATE and anything earlier is raised to MIN_DATE. dateTo is truncated and capped at
     * MAX_DATE, and a null becomes MAX_DATE.
     */
    private static void fixDates(AssemblyChart chart) {
        Date dateFrom = (chart.getDateFrom() != null)
                ? DateUtils.truncateToDay(chart.getDateFrom())
                : DateUtils.MIN_DATE;
        if (dateFrom.before(DateUtils.MIN_DATE)) {
            dateFrom = DateUtils.MIN_DATE;
        }
        chart.setDateFrom(dateFrom);

        if (chart.getDateTo() != null) {
            Date dateTo = DateUtils.truncateToDay(chart.getDateTo());
            // If truncation yields null, the chart's original dateTo is left as it was.
            if (dateTo != null) {
                if (dateTo.after(DateUtils.MAX_DATE)) {
                    dateTo = DateUtils.MAX_DATE;
                }
                chart.setDateTo(dateTo);
            }
        } else {
            chart.setDateTo(DateUtils.MAX_DATE);
        }
    }

    private static void assertAssemblyChartEditable(Collection<AssemblyChart> charts) {
        if (!isAssemblyChartsEditable()) {
            throw DisplayableException.error(RestoServerErrors.AssemblyChart_changes_allowed_in_Chain_only);
        }

        // The stored versions are added too, so moving a chart's start later is still checked
        // against its old start: a stored start of March 1 edited to April 1 still gives March 1
        // as the minimum.
        final Collection<AssemblyChart> allCharts = Lists.newArrayList();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (AssemblyChart chart : charts) {
            AssemblyChart oldChart = em.get(AssemblyChart.class, chart.getId());
            if (oldChart != null) {
                allCharts.add(oldChart);
            }
        }
        allCharts.addAll(charts);

        // Нельзя изменять даты карт заранее до текущего учетного периода
        final Date minDate = Functions.aggregate(Iterables.transform(allCharts, AssemblyChart.FUNCTION_DATE_FROM), Functions.minAggregator());
        // A null minimum skips both the accounting-period check and the permission checks.
        if (minDate != null) {
            final Date periodStartDate = em.getClientPeriodStartDate();
            // A start before the client period start is rejected, and both dates are formatted
            // into the error.
            if (minDate.compareTo(periodStartDate) < 0) {
                throw DisplayableException.error(RestoServerErrors.AssemblyChart_applies_from_date_outside_accounting_period,
                        DateUtils.DATETIME_FORMAT.format(minDate), DateUtils.DATETIME_FORMAT.format(periodStartDate));
            }

            // This starts at MAX_DATE, so if every chart is a service chart, MAX_DATE is what the
            // permission checks receive.
            Date minUserChartDate = DateUtils.MAX_DATE;
            // проверяем только изменения пользовательских карт
            for (AssemblyChart chart : allCharts) {
                final ProductType productType = chart.getProduct().getType();
                // A service chart is an empty chart whose product type has ASSEMBLE as its default
                // write-off strategy; such charts do not lower the date checked for permissions.
                final boolean serviceEmptyChart = ProductWriteoffStrategy.getDefaultFor(productType) == ProductWriteoffStrategy.ASSEMBLE
                        && chart.getItems().isEmpty();
                // сервисные карты не проверяем
                if (!serviceEmptyChart) {
                    minUserChartDate = Ordering.<Date>natural().min(minUserChartDate, chart.getDateFrom());
                }
            }
            // The back-date and closing-period permissions are checked against the earliest start
            // among user charts only.
            DocumentService.assertBackDatePermission(minUserChartDate);
            DocumentService.assertClosingPeriodPermission(minUserChartDate, null);
        }
    }
}
