package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.TimeTableItemDao;

/**
 * DAO для работы с фактическими приходами: ценами, ценами по накладным
 */
public interface PriceTableInvoiceIncomeItemDao
    extends TimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem> {

    /**
     * Выбрать <em>ДЕЙСТВИТЕЛЬНЫЕ</em> на заданную дату записи о приходах для складов
     * @param date - дата
     * @param stores - склады
     * @return Collection<PriceTableInvoiceIncomeItem> - действительные записи
     *
     * @see resto.back.timetable.TimeTableItem для определения действительных записей
     */
    Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores);
}
