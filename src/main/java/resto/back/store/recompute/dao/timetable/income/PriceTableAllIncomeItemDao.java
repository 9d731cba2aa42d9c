package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.TimeTableItemDao;

/**
 * Price table items of last incomes, keyed by store/product pair and looked up by date.
 */
public interface PriceTableAllIncomeItemDao
		extends TimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem> {

	/**
	 * @param date дата, на которую ищутся записи
	 * @param stores склады; если null, то все склады
	 * @return последние записи о приходах
	 */
	Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores);
}
