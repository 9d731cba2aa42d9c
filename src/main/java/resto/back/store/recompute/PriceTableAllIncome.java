/*
 * Holds prices of the latest incomes of any kind, keyed by store and product pair. Besides the
 * inherited time-table lookups, it offers a bulk read of each store's last incomes through its own
 * DAO.
 */
package resto.back.store.recompute;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.dao.timetable.income.PriceTableAllIncomeItemDao;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;

/**
 * Хранилище цен последних поступлений (любых).
 */
public class PriceTableAllIncome extends TimeTable<StoreProductPair, PriceTableAllIncomeItem> {

	/**
	 * Kept with its specific type so that getStoreLastIncomes can reach the DAO method the base
	 * table does not expose.
	 */
	private PriceTableAllIncomeItemDao priceTableItemDao;

	public PriceTableAllIncome(PriceTableAllIncomeItemDao itemDao) {
		super(itemDao);
		priceTableItemDao = itemDao;
	}

	public static PriceTableAllIncome getInstance() {
		return RestoServiceLocator.get(PriceTableAllIncome.class);
	}

	/**
	 * The stores argument may be null and is passed to the DAO unchanged.
	 */
	public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@Nullable Collection<Store> stores, @NotNull Date date) {
		return priceTableItemDao.getStoreLastIncomes(date, stores);
	}
}
