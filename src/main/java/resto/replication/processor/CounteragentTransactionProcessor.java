package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.CounteragentTransaction;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ReplicationContext;

public class CounteragentTransactionProcessor extends AbstractDataProcessor<CounteragentTransaction> {

    public CounteragentTransactionProcessor() {
        super(CounteragentTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CounteragentTransaction o) {
        // Transactions of type TARIFF_PERCENT and transactions tied to a schedule item or
        // attendance entry are not accepted.
        return (o.getScheduleItem() == null && o.getAttendanceEntry() == null) &&
                o.getType() != TransactionType.TARIFF_PERCENT;
    }

    /**
     * Выгружаем только транзакции, не привязанные к смене и явке и не имеющие тип TARIFF_PERCENT.
     */
    @Override
    public Criterion getCriterion(Class replicatedClass, ReplicationContext replicationContext) {
        return HibernateUtil.and(
                CounteragentTransaction.SCHEDULE_ITEM_ID.isNull(),
                CounteragentTransaction.ATTENDANCE_ENTRY_ID.isNull(),
                CounteragentTransaction.TYPE.isNotEqualTo(TransactionType.TARIFF_PERCENT)
        );
    }
}
