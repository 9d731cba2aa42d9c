/*
 * Database-backed access to assembly charts, the time-bounded records that the superclass keys by
 * product. One query finds charts whose items contain a given product during a date interval.
 * Another query reads the output comment of each product's chart valid at a given moment. Both
 * build Hibernate criteria on the current HibernateSession.
 */
package resto.back.store.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

@ServiceContext({RestoContexts.NOT_AEM})
public class DbAssemblyChartDao extends DbTimeTableItemDao<Product, AssemblyChart> implements AssemblyChartDao {

    public DbAssemblyChartDao() {
        // Passes the entity class and the PRODUCT property as the timetable key to the superclass.
        super(AssemblyChart.class, AssemblyChart.PRODUCT);
    }

    @Override
    public Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateInterval, @NotNull Product product) {
        // The query starts from chart items, not charts. Each item is joined to its chart under
        // alias "ac" so that the item's product and the chart's validity dates can be filtered
        // together.
        Criteria criteria = HibernateSession.get().createCriteria(AssemblyChartItem.class);
        criteria.createAlias(AssemblyChartItem.ASSEMBLY_CHART.getName(), "ac");

        final ComparableProperty<Date> dateFrom = TimeTableItem.getDateFromProperty(PreparedAssemblyChart.class).tableAlias("ac");
        final ComparableProperty<Date> dateTo = AssemblyChart.DATE_TO.tableAlias("ac");

        // A null bound leaves that side open. Otherwise the chart must overlap the interval. For
        // example, a chart valid from day 1 to day 10 is excluded for an interval starting at day
        // 10, because 10 is not greater than 10. A chart with a null end always passes.
        if (null != dateInterval.getFrom()) {
            criteria.add(HibernateUtil.or(dateTo.isNull(), dateTo.greaterThan(dateInterval.getFrom())));
        }
        if (null != dateInterval.getTo()) {
            // Strictness decides the edge case. With an interval ending at day 5, a chart starting
            // on day 5 is included only when the end is not strict.
            criteria.add(dateInterval.isStrictTo() ? dateFrom.lessThan(dateInterval.getTo()) :
                    dateFrom.lessOrEquals(dateInterval.getTo()));
        }

        criteria.add(AssemblyChartItem.PRODUCT.isEqualTo(product));
        // The projection groups by chart id, so a chart appears once even when several of its
        // items use the product.
        List<Guid> assemblyChartIds = ProjectionBuilder.list(criteria, AssemblyChartItem.ASSEMBLY_CHART_ID.typedGroupValue());
        List<AssemblyChart> result = Lists.newArrayList();
        // Charts are loaded one by one by id, which means one fetch per matched id.
        for (Guid assemblyChartId : assemblyChartIds) {
            result.add(HibernateUtil.fetchByIdStrict(AssemblyChart.class, assemblyChartId));
        }
        return CollectionsUtil.filterDuplicates(result);
    }

    @Override
    public Map<Product, String> getProductOutputComments(@NotNull final Date moment, @Nullable final Collection<Product> products) {
        // The criteria are built once for each productsPart that PropertyUtil.split1 hands to the
        // lambda, and all the results end up in criteriaResultList.
        List<CriteriaResult> criteriaResultList =
        PropertyUtil.split1(products, productsPart -> {
            final ProjectionBuilder projection = new ProjectionBuilder().append(AssemblyChart.PRODUCT.typedValue())
                                                                        .append(AssemblyChart.OUTPUT_COMMENT.typedValue());
            // A chart is valid when it starts at or before the moment and either has no end or
            // ends after it. A chart ending exactly at the moment is skipped, and one starting
            // exactly at it is used.
            final Criteria criteria = HibernateSession.get().createCriteria(AssemblyChart.class)
                    .add(TimeTableItem.getDateFromProperty(AssemblyChart.class).lessOrEquals(moment))
                    .add(HibernateUtil.or(TimeTableItem.DATE_TO.isNull(), TimeTableItem.DATE_TO.greaterThan(moment)))
                    .add(AssemblyChart.PRODUCT.isIn(productsPart));
            return projection.buildAndList(criteria);
        });
        Map<Product, String> result = Maps.newHashMap();
        for (CriteriaResult criteriaResult : criteriaResultList) {
            Product p = criteriaResult.get(AssemblyChart.PRODUCT.typedValue());
            String comment = criteriaResult.get(AssemblyChart.OUTPUT_COMMENT.typedValue());
            // Null or blank comments are dropped, so such products are absent from the map. If two
            // rows share a product, the later put wins.
            if (StringUtils.hasText(comment)) {
                result.put(p, comment);
            }
        }
        return result;
    }
}
