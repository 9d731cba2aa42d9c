/*
 * Runs database lookups of item sale events by order id or session id, each through one
 * TypedCriteria query. Lookups that take a collection pass it to PropertyUtil.split1, which runs
 * an IN query for each part. The session-batch variants share one private helper, and they differ
 * only in the PROCESSED value they pass.
 */
package resto.back.sales.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;

/**
 * Dao реализация {@link ItemSaleEventsDao}.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbSaleEventsDao implements ItemSaleEventsDao {
    @Override
    public Collection<ItemSaleEvent> getByOrderId(Guid orderId) {
        // An order can hold many sold items, so this returns a list, unlike the single result the
        // payment lookup gives per order.
        return TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.ORDER_ID.isEqualTo(orderId))
                .list();
    }

    @Override
    public Collection<ItemSaleEvent> getByOrderIds(Collection<Guid> orderIds) {
        return PropertyUtil.<ItemSaleEvent>split1(
                orderIds,
                orderIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.ORDER_ID.isIn(orderIdsPart))
                        .list());
    }

    @Override
    public Collection<ItemSaleEvent> getBySessionId(Guid sessionId) {
        return TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    @Override
    public Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds) {
        // Passing null lets isOptionalEqualTo leave PROCESSED unfiltered, which matches the
        // single-session getBySessionId.
        return getBySessionIdsAndCriterion(sessionIds, null);
    }

    @Override
    public Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId) {
        // Both restrictions must hold, so only the session's events whose PROCESSED flag is false
        // are returned.
        return TypedCriteria.forClass(ItemSaleEvent.class)
                .addAll(
                        ItemSaleEvent.SESSION_ID.isEqualTo(sessionId),
                        ItemSaleEvent.PROCESSED.isEqualTo(false)
                ).list();
    }

    @Override
    public Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds) {
        // Passing false gives the batch form of getNotProcessedBySessionId.
        return getBySessionIdsAndCriterion(sessionIds, false);
    }

    private Collection<ItemSaleEvent> getBySessionIdsAndCriterion(@NotNull Collection<Guid> sessionIds, @Nullable final Boolean processed) {
        // The PROCESSED restriction is added to every per-part query, so the same filter holds
        // across all parts of sessionIds.
        return PropertyUtil.<ItemSaleEvent>split1(
                sessionIds,
                sessionIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.PROCESSED.isOptionalEqualTo(processed))
                        .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                        .list());
    }
}
