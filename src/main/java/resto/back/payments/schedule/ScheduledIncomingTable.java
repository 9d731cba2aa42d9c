/*
 * Time table of ScheduledIncoming items keyed by Guid; the constructor hands TimeTable the item
 * class, ScheduledPayment.ID as key property and the DAO factory.
 */
package resto.back.payments.schedule;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

/**
 * Таблица с задачами на оприходование запланированного поступления
 */
public class ScheduledIncomingTable extends TimeTable<Guid, ScheduledIncoming> {

    protected ScheduledIncomingTable(final TimeTableItemDaoFactory itemDaoFactory) {
        super(ScheduledIncoming.class, ScheduledPayment.ID, itemDaoFactory);

    }

}
