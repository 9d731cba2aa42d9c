/*
 * Queries user events from the database that match a time interval, a minimum revision and, when
 * given, event types and orderNum attribute values, returning a lazy iterator ordered by date then
 * id. Order numbers are parsed to BigDecimal and stripped of trailing zeros, and the stored
 * attribute value is normalized the same way. The filter lists and a function that reads an
 * event's normalized order number are handed to PropertyUtil.lazySplit2, and the lambda builds one
 * criteria query for each pair of list parts it receives.
 */
package resto.event.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;

public class EventsDao {

    @UsesDB
    public Iterator<UserEvent> getEvents(@NotNull final IntervalCriteria<Date> timeCriteria, final int fromRevision, @Nullable final Collection<String> eventTypes, @Nullable final Collection<String> orderNums) {
        // Null means no order-number filter; stripping trailing zeros makes "5.0" and "5" the same
        // value, matching how the extractor below normalizes stored numbers.
        final Collection<BigDecimal> nums = orderNums == null ? null : orderNums.stream().map(BigDecimal::new).map(DecimalUtils::stripTrailingZeros).collect(Collectors.toList());

        return PropertyUtil.lazySplit2(eventTypes, nums, event -> {
            // Yields null for events with no orderNum attribute.
            final UserEventAttribute uae = event.getAttribute("orderNum");
            return uae == null ? null : uae.getValueNumber().stripTrailingZeros();
        }, (eventTypesPart, numsPart) -> {
            // Revision is bounded only from below; the date condition comes from timeCriteria.
            final TypedCriteria<UserEvent> criteria = new TypedCriteria<>(UserEvent.class) //
                    .add(UserEvent.DATE.satisfies(timeCriteria)) //
                    .add(UserEvent.REVISION_PROPERTY.greaterOrEquals(fromRevision))//
                    .add(UserEvent.EVENT_TYPE.isIn(eventTypesPart)) //
                    ;

            // The order-number filter is a subquery selecting the event ids of orderNum attributes
            // whose numeric value is in numsPart, and the event id must be among them.
            if (nums != null) {
                final Criterion fieldCriterion = HibernateUtil.and(UserEventAttribute.ATTRIBUTE_NAME.isEqualTo("orderNum"), UserEventAttribute.VALUE_NUMBER.isIn(numsPart));
                final DetachedCriteria attributeCriteria = DetachedCriteria.forClass(UserEventAttribute.class);

                attributeCriteria.add(fieldCriterion);
                attributeCriteria.setProjection(Projections.property(UserEventAttribute.ATTRIBUTE_EVENT_ID.getName()));

                criteria.add(Subqueries.propertyIn(UserEvent.ID.getName(), attributeCriteria));
            }

            // Ascending by date.
            criteria.addOrder(UserEvent.DATE, true);
            criteria.addOrder(UserEvent.ID, true); // для стабильности сортировки

            // Returned lazily rather than loaded at once.
            return criteria.lazyList();
        });
    }

    @UsesDB
    public Iterator<UserEvent> getEvents(@NotNull final IntervalCriteria<Date> timeCriteria) {
        // All revisions from 0, with no event-type or order-number filter.
        return getEvents(timeCriteria, 0, null, null);
    }

}
