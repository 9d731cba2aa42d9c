/*
 * Reads and writes Delivery entities through the current Hibernate session, mostly by building
 * TypedCriteria filters on status, group, date, customer, department or linked order. Methods
 * marked @UsesDB run inside a session the caller already holds. getClosedByPeriod instead loads
 * its group in an entity-manager transaction and then opens a read-only session itself. Order ids
 * are matched by staging them in a temporary table under a fresh request id. Session and
 * department lists are handed to PropertyUtil.split1, and each query runs inside its callback.
 */
package resto.front.delivery.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RestoTemp;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryStatus;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.validate.Validator;

public class DeliveryDao {
    /**
     * The only user is getGroupByIdFromEntityManager; every other method goes through
     * HibernateSession directly.
     */
    private final EntityManager entityManager;

    public DeliveryDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @UsesDB(write = true)
    public void saveOrUpdate(@NotNull Delivery delivery) {
        // The customer's revision is bumped before validation and saving. A delivery without a
        // customer skips that step.
        Customer customer = delivery.getCustomer();
        if(customer != null) customer.bumpRevision();

        // Validation runs before the session call, so a delivery that fails it by throwing is
        // never passed to saveOrUpdate.
        Validator.validate(delivery);

        HibernateSession.get().saveOrUpdate(delivery);
    }

    @UsesDB
    public @NotNull Collection<Delivery> getActiveByGroup(@NotNull Group group) {
        // A delivery counts as active in any of these five statuses; every other status, closed
        // ones included, is left out.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.GROUP.isEqualTo(group))
                .add(Delivery.STATUS.isIn(
                        DeliveryStatus.UNCONFIRMED, DeliveryStatus.NEW,
                        DeliveryStatus.ON_WAY, DeliveryStatus.DELIVERED, DeliveryStatus.WAITING
                ))
                .list();
    }

    @NotTransacted
    public @NotNull Collection<Delivery> getClosedByPeriod(@NotNull IntervalCriteria<Date> dateCriteria, @NotNull Guid groupId) {
        // The group is resolved first in its own entity-manager transaction, and that entity is
        // then used as the equality value inside the read-only query.
        Group group = getGroupByIdFromEntityManager(groupId);

        // All three restrictions apply together: a closed status, a date inside the interval, and
        // the given group.
        return HibernateSession.execReadonly(() -> (
                TypedCriteria.forClass(Delivery.class)
                        .add(Delivery.STATUS.isIn(DeliveryStatus.CLOSED_STATUSES))
                        .add(Delivery.DATE.satisfies(dateCriteria))
                        .add(Delivery.GROUP.isEqualTo(group))
                        .list()
        ));
    }

    private Group getGroupByIdFromEntityManager(Guid groupId) {
        return entityManager.callTransacted(() -> entityManager.getStrict(Group.class, groupId));
    }

    @UsesDB
    public @Nullable Delivery tryGetById(Guid id) {
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.ID.isEqualTo(id))
                .uniqueResult();
    }

    @UsesDB(write = true)
    public Collection<Delivery> getByOrderIds(Set<Guid> orderIds) {
        // Declared as writing because the order ids are inserted into a temporary table before the
        // query runs.
        Criteria rootCriterion = HibernateSession.get().createCriteria(Delivery.class);
        // Collapses repeated instances of the same Delivery in the result list into one.
        rootCriterion.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

        // A fresh request id keeps this call's temporary rows apart from rows written under any
        // other request id.
        Guid requestId = Guid.next();
        try {
            RestoTemp.fillData(HibernateSession.getJDBCConnection(), requestId, orderIds);
            DetachedCriteria criteria = RestoTemp.detachedCriteria(requestId);

            rootCriterion.add(Delivery.ORDER_ID.isIn(criteria));
            return rootCriterion.list();

        } finally {
            // Runs whether the query succeeds or throws, so rows staged under this request id do
            // not outlive the call.
            RestoTemp.clearData(HibernateSession.getJDBCConnection(), requestId);
        }
    }

    /**
     * Возвращает доставки, привязанные к заказам, оплаченным в указанных сессиях.
     */
    @UsesDB
    public Collection<Delivery> getBySessionIds(Collection<Guid> sessionIds) {
        // The callback builds a fresh criteria for the values PropertyUtil.split1 passes it.
        return PropertyUtil.split1(sessionIds, values -> {
            Criteria rootCriterion = HibernateSession.get().createCriteria(Delivery.class, "d");
            rootCriterion.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

            // The subquery selects the order ids of payment events in the given sessions. A
            // delivery matches when its own order id is among them.
            DetachedCriteria orderCriteria = DetachedCriteria.forClass(OrderPaymentEvent.class)
                    .add(OrderPaymentEvent.SESSION_ID.isIn(values))
                    .setProjection(OrderPaymentEvent.ORDER_ID.value());

            rootCriterion.add(Subqueries.propertyIn(Delivery.ORDER_ID.getName(), orderCriteria));
            return rootCriterion.list();
        });
    }

    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getAllCustomerDeliveries(@NotNull Customer customer) {
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.CUSTOMER.isEqualTo(customer))
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getClosedCourierDeliveriesWithoutCoordinates(@NotNull Date dateFrom, @NotNull Date dateTo) {
        // The date range goes through DateUtils.getBizDaysCriteria, and only closed courier
        // deliveries whose latitude is still null are selected.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
                .add(Delivery.STATUS.isEqualTo(DeliveryStatus.CLOSED))
                .add(Delivery.IS_SELF_SERVICE.isEqualTo(false))
                .add(Delivery.LATITUDE.isNull())
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getClosedCourierDeliveries(Date dateFrom, Date dateTo) {
        // This is the counterpart of the query above: it selects the same closed courier
        // deliveries, but only those that already have a latitude.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
                .add(Delivery.STATUS.isEqualTo(DeliveryStatus.CLOSED))
                .add(Delivery.IS_SELF_SERVICE.isEqualTo(false))
                .add(Delivery.LATITUDE.isNotNull())
                .list();
    }

    @UsesDB
    public @NotNull Collection<Delivery> getByInterval(Date dateFrom, Date dateTo, @Nullable List<DepartmentEntity> departments) {
        // Dates run from dateFrom inclusive up to dateTo, as betweenIncludingLower defines them,
        // and each delivery must also belong to one of the given departments.
        return PropertyUtil.split1(departments, values ->
                TypedCriteria.forClass(Delivery.class)
                        .add(Delivery.DATE.satisfies(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)))
                        .add(Delivery.DEPARTMENT.isIn(values))
                        .list()
        );
    }
}
