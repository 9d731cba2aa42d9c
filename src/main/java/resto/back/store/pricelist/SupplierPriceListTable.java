package resto.back.store.pricelist;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.front.User;

/**
 * Расписание прайс-листов поставщиков: ключ — поставщик.
 */
public class SupplierPriceListTable extends TimeTable<User, SupplierPriceList> {

    /**
     * Items are keyed by the SUPPLIER property of SupplierPriceList.
     */
    public SupplierPriceListTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(SupplierPriceList.class, SupplierPriceList.SUPPLIER, itemDaoFactory);
    }

    /**
     * Прайс-лист поставщика не влияет на складские данные, поэтому пересчёт при его замене не нужен.
     */
    @Override
    protected boolean isRecomputeNeeded(SupplierPriceList newItem, SupplierPriceList oldItem) {
        return false;
    }
}
