/*
 * After a replicated sales event is saved, this moves its date to the closing date of its cash
 * session. Item sale events, accounting transactions and order payment events give the session id.
 * The matching CloseSessionEvent is looked up through the DAO, and the updated event is merged
 * back through the entity manager. Any other event type is left untouched.
 */
package resto.back.sales.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

/**
 * Переносит дату события на дату закрытия его кассовой смены.
 */
class SalesOperationalDayProcessor extends AbstractDataProcessor<RestoEvent> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final @NotNull CloseSessionEventsDao closeSessionEventsDao;
    private final @NotNull EntityManager em;

    SalesOperationalDayProcessor(
            @NotNull CloseSessionEventsDao closeSessionEventsDao,
            @NotNull EntityManager em) {
        super(RestoEvent.class);

        this.closeSessionEventsDao = closeSessionEventsDao;
        this.em = em;
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull RestoEvent entity, ReplicationContext replicationContext) {
        Guid sessionId = null;

        Class<? extends RestoEvent> entityClass = entity.getClass();
        // isAssignableFrom also matches subclasses, and the first matching branch supplies the
        // session id.
        if (ItemSaleEvent.class.isAssignableFrom(entityClass)){
            sessionId = ((ItemSaleEvent) entity).getSessionId();
        }
        else if (AccountingTransaction.class.isAssignableFrom(entityClass)){
            sessionId = ((AccountingTransaction) entity).getSessionId();
        }
        else if (OrderPaymentEvent.class.isAssignableFrom(entityClass)){
            sessionId = ((OrderPaymentEvent) entity).getSessionId();
        }

        // No session id means no lookup and no date change.
        if (sessionId != null) {
            CloseSessionEvent closeSessionEvent = closeSessionEventsDao.getBySessionId(sessionId);
            // A session that has no close event is only logged. The event keeps its own date and
            // replication carries on.
            if (closeSessionEvent == null) {
                LOG.error.format("CloseSessionEvent not found by sessionId %s", sessionId);
            } else {
                entity.setDate(closeSessionEvent.getDate());
                // The date is set after the entity was already saved, so the change is merged back
                // through em.
                em.merge(entity);
            }
        }
    }

    @Override
    public String getChangeId() {
        return "SalesOperationalDayRefactoring";
    }
}
