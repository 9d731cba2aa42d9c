/*
 * Keeps the dateTo of each store specification equal to the latest dateTo among the prepared
 * assembly charts whose items use it. An index maps a specification id to its charts, and a
 * listener added in initialize reacts to chart events: creation and update set the date to the
 * larger of this chart's dateTo and the latest other chart's, while deletion falls back to the
 * latest remaining chart. When no chart is left, the date becomes notUsedDate, one second before
 * the period start. The constructor adds the index, initialize must run before any event because
 * it sets notUsedDate, and dispose removes the listener.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.StoreSpecificationEntity;
import resto.back.timetable.TimeTableItem;
import resto.config.ServerComponent;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.index.IndexHashingStrategy;
import resto.index.MultiIndexedView;
import resto.utils.DateUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

public class StoreSpecificationDateUpdater implements ServerComponent {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Key function of the index: a chart is filed under the id of each of its items'
     * specifications, and items without a specification add nothing.
     */
    private static final Function<? super PreparedAssemblyChart, ? extends Collection<Guid>> FUNCTION_STORE_SPECIFICATIONS =
            chart -> chart.getItems().stream()
                    .map(preparedAssemblyChartItem -> preparedAssemblyChartItem.getStoreSpecificationEntity())
                    .filter(Objects::nonNull)
                    .map(Entity::getId)
                    .collect(Collectors.toList());
    private final AbstractMemoryEntityManager entityManager;
    /**
     * One second before the entity manager's period start; set in initialize and null until then.
     * It is the dateTo given to a specification that no chart uses.
     */
    private Date notUsedDate;
    // Для того, чтобы найти к-н. PrepareAssemblyChart по StoreSpecification
    private final MultiIndexedView<PreparedAssemblyChart, Guid, Date, Guid> indexByStoreSpecificationId =
            new MultiIndexedView<>("PreparedAssemblyChart_storeSpecificationEntity",
                    FUNCTION_STORE_SPECIFICATIONS,
                    IndexHashingStrategy.IDENTITY,
                    Predicates.<PreparedAssemblyChart>alwaysTrue(),
                    Entity.FUNCTION_ID,
                    Ordering.<Guid>natural(),
                    TimeTableItem.FUNCTION_DATE_TO,
                    Ordering.<Date>natural().reverse().nullsLast());

    private final ObjectEventListener<PreparedAssemblyChart> eventListener = new PrepareAssemblyChartEventListener();

    public StoreSpecificationDateUpdater(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
        // Added in the constructor, before initialize registers the listener, so the index is in
        // place by the time chart events are handled.
        this.entityManager.addIndexedView(PreparedAssemblyChart.class, indexByStoreSpecificationId);
    }

    @Override
    public void initialize() {
        notUsedDate = Date.from(entityManager.getPeriodStartDate().toInstant().minusSeconds(1));
        entityManager.addListener(PreparedAssemblyChart.class, eventListener);
    }

    public void dispose() {
        entityManager.removeListener(PreparedAssemblyChart.class, eventListener);
    }

    /**
     * Выбирает из индекса PreparedAssemblyChartItem по StoreSpecification.id последний PreparedAssemblyChart,
     * исключая исходный
     *
     * @param storeSpecificationId {@link StoreSpecificationEntity#getId() идентификатор} спецификации
     * @param exclude              {@link PreparedAssemblyChart}, который нужно исключить
     * @return Последний (по {@link PreparedAssemblyChart#getDateTo() дате окончания}) {@link PreparedAssemblyChart}
     * или {@code null}, если таковых не осталось
     * @see #shrinkSpecificationDate(PreparedAssemblyChart, StoreSpecificationEntity)
     */
    @Nullable
    private PreparedAssemblyChart getLatestChartByStoreSpecification(Guid storeSpecificationId,
                                                                     PreparedAssemblyChart exclude) {
        // Takes the first chart under this specification id that is neither the same instance nor
        // has the same id. The index sorts by dateTo descending with null last, so this is the
        // latest other chart. Matching on id as well also skips another instance of the same
        // chart.
        return Iterables.find(indexByStoreSpecificationId.getAll(storeSpecificationId),
                chart -> chart != exclude && !Objects.equals(chart.getId(), exclude.getId()),
                null);
    }

    /**
     * Для удаления. Если приготовление, в котороим использована этот элемент спецификации, удаляется, то изменим
     * dateTo у StoreSpecificationEntity.
     *
     * @param chart         {@link PreparedAssemblyChart}, который будет удален
     * @param specification {@link StoreSpecificationEntity}, который используется в этом {@link PreparedAssemblyChart}
     * @see #getLatestChartByStoreSpecification(Guid, PreparedAssemblyChart)
     */
    private void shrinkSpecificationDate(@NotNull PreparedAssemblyChart chart,
                                         @Nullable StoreSpecificationEntity specification) {
        if (specification == null || chart.getDateTo() == null) {
            // Не задана дата окончнаия использования спецификации
            return;
        }
        // With no other chart, or if the latest one has no dateTo, the specification falls back to
        // notUsedDate. Example: remaining charts ending on day 10 and day 3 give day 10, and no
        // remaining chart gives notUsedDate.
        PreparedAssemblyChart latestChart = getLatestChartByStoreSpecification(specification.getId(), chart);
        Date newDate = latestChart == null ? notUsedDate : Util.guardNull(latestChart.getDateTo(), notUsedDate);
        // Written only on change, so handling the same specification again, for example from
        // several items of one chart, leaves it untouched.
        if (!newDate.equals(specification.getDateTo())) {
            specification.setDateTo(newDate);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting specification.dateTo to %s for specification %s", newDate, specification));
            }
        }
    }

    /**
     * Для вставки/редактирования.
     * Изменим dateTo у StoreSpecificationEntity на максимум latestChartDate, updatedChartDate
     *
     * @param chart         добавляемый/изменяемый {@link PreparedAssemblyChart}
     * @param specification {@link StoreSpecificationEntity}, который используется в этом {@link PreparedAssemblyChart}
     * @see DateUtils#max(Date...)
     */
    private void adjustSpecificationDateByChartDate(@NotNull PreparedAssemblyChart chart,
                                                    @Nullable StoreSpecificationEntity specification) {
        if (specification == null || chart.getDateTo() == null) {
            // Не задана дата окончнаия использования спецификации
            return;
        }

        // Unlike deletion, the chart being handled still counts. Example: another chart ends on
        // day 10; if this one ends on day 15 the specification gets day 15, and if an update moves
        // it to day 5 the specification drops back to day 10.
        PreparedAssemblyChart latestChart = getLatestChartByStoreSpecification(specification.getId(), chart);
        Date latestChartDate = latestChart == null ? notUsedDate : Util.guardNull(latestChart.getDateTo(), notUsedDate);
        Date updatedChartDate = Util.guardNull(chart.getDateTo(), notUsedDate);
        Date newSpecificationDate = DateUtils.max(latestChartDate, updatedChartDate);
        if (!newSpecificationDate.equals(specification.getDateTo())) {
            specification.setDateTo(DateUtils.max(latestChartDate, updatedChartDate));
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting specification.dateTo to %s for specification %s", newSpecificationDate, specification));
            }
        }
    }

    public Date getNotUsedDate() {
        return notUsedDate;
    }

    /**
     * Each item of the chart is handled separately, so one chart event can move the dates of
     * several specifications.
     */
    private class PrepareAssemblyChartEventListener implements ObjectEventListener<PreparedAssemblyChart> {
        @Override
        public void onCreated(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onCreated: " + chart);
            }
            for (final PreparedAssemblyChartItem item : chart.getItems()) {
                adjustSpecificationDateByChartDate(chart, item.getStoreSpecificationEntity());
            }
        }

        /**
         * Nothing is done before an update; onUpdated recalculates from the chart's new state.
         */
        @Override
        public void onUpdating(PreparedAssemblyChart chart) {
        }

        @Override
        public void onUpdated(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onUpdated: " + chart);
            }
            for (final PreparedAssemblyChartItem item : chart.getItems()) {
                adjustSpecificationDateByChartDate(chart, item.getStoreSpecificationEntity());
            }
        }

        @Override
        public void onDeleted(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onDeleted: " + chart);
            }
            // Uses shrink rather than adjust, so the deleted chart's own dateTo no longer counts.
            for (final PreparedAssemblyChartItem item : chart.getItems()) {
                shrinkSpecificationDate(chart, item.getStoreSpecificationEntity());
            }
        }
    }
}
