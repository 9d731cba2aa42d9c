/*
 * A TimeTable of CurrencyRate items keyed by CurrencyEntity; getInstance fetches the shared
 * instance from RestoServiceLocator instead of building one.
 */
package resto.front.currency;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.core.RestoServiceLocator;

public class CurrencyRateTable extends TimeTable<CurrencyEntity, CurrencyRate> {

    protected CurrencyRateTable(TimeTableItemDao<CurrencyEntity, CurrencyRate> itemDao) {
        super(itemDao);
    }

    public static CurrencyRateTable getInstance() {
        return RestoServiceLocator.get(CurrencyRateTable.class);
    }
}
