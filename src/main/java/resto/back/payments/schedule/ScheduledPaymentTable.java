package resto.back.payments.schedule;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

/**
 * Таблица с задачами на выполнение запланированных платежей и поступлений
 */
public class ScheduledPaymentTable extends TimeTable<Guid, ScheduledPayment> {

    protected ScheduledPaymentTable(final TimeTableItemDaoFactory itemDaoFactory) {
        // Rows are keyed by the ScheduledPayment.ID property.
        super(ScheduledPayment.class, ScheduledPayment.ID, itemDaoFactory);

    }

}
