/*
 * Holds prices from product incomes, keyed by store and product pair. It adds a bulk read of each
 * store's last incomes, delegated to its own DAO.
 */
package resto.back.store.recompute;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.dao.timetable.invoiceincome.PriceTableInvoiceIncomeItemDao;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;

/**
 * Хранилище цен из любых поступлений со счета продукта
 */
public class PriceTableInvoiceIncome extends TimeTable<StoreProductPair, PriceTableInvoiceIncomeItem> {

    /**
     * Kept with its specific type so that getStoreLastIncomes can call the DAO directly.
     */
    private final PriceTableInvoiceIncomeItemDao priceTableItemDao;

    public PriceTableInvoiceIncome(PriceTableInvoiceIncomeItemDao itemDao) {
        super(itemDao);
        priceTableItemDao = itemDao;
    }

    public static PriceTableInvoiceIncome getInstance() {
        return RestoServiceLocator.get(PriceTableInvoiceIncome.class);
    }

    /**
     * A null stores argument is passed on to the DAO unchanged.
     */
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@Nullable Collection<Store> stores, @NotNull Date date) {
        return priceTableItemDao.getStoreLastIncomes(date, stores);
      }
}
