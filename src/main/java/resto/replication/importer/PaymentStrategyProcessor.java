/*
 * Decides, for each incoming PaymentStrategy during replication import, whether to replicate it,
 * and keeps the payment table in step with saved and deleted strategies. processReplicatable lets
 * a strategy through when it has no end date or its end date lies inside the entity manager's
 * current period; otherwise it logs a warning and skips the strategy. The save-or-update hook and
 * the deletion hook mirror each change into the injected PaymentTable.
 */
package resto.replication.importer;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор для импорта PaymentStrategy с обновлением таблицы выплат.
 */
public class PaymentStrategyProcessor extends AbstractDataProcessor<PaymentStrategy> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;
    private final PaymentTable paymentTable;

    /**
     * Both collaborators are stored as given, without null checks.
     */
    protected PaymentStrategyProcessor(EntityManager em, PaymentTable paymentTable) {
        super(PaymentStrategy.class);
        this.em = em;
        this.paymentTable = paymentTable;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentStrategy paymentStrategy,
                                                          ReplicationContext replicationContext) {
        final Date dateTo = paymentStrategy.getDateTo();

        // Импортируются только записи, относящиеся к текущему периоду.
        final IntervalCriteria<Date> currentPeriod = em
                .getCurrentPeriod(true);
        // A strategy with no end date is always imported. One whose end date falls outside the
        // current period, such as one ending before the period starts, is logged with its employee
        // and skipped.
        if (dateTo != null && !IntervalCriteria.contains(currentPeriod, dateTo)) {
            LOG.warn.format("Skip import out-of-period record %s for employee %s", paymentStrategy, paymentStrategy
                    .getEmployee());
            return EntityReplicationAction.NOT_REPLICATE;
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {
        // Runs for each strategy being saved or updated, so the payment table follows the
        // replicated value.
        paymentTable.insertOrUpdateItem(entity, true);
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {
        // The table entry is removed by the strategy's id, and the method returns true in every
        // case.
        paymentTable.deleteItem(entity.getId(), true);
        return true;
    }
}
