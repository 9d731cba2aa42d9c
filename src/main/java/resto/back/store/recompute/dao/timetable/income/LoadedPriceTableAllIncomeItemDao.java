/*
 * Serves income item lookups from the in-memory time table of the base class, returning the items
 * valid at a date either for all stores or for the given ones.
 */
package resto.back.store.recompute.dao.timetable.income;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

@ServiceContext({RestoContexts.AEM})
public class LoadedPriceTableAllIncomeItemDao extends LoadedTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
		implements PriceTableAllIncomeItemDao {

	public LoadedPriceTableAllIncomeItemDao(AbstractMemoryEntityManager entityManager) {
		super(PriceTableAllIncomeItem.class, entityManager);
	}

	// Null stores returns every item valid at the date, and an empty collection returns nothing.
	// Items are not reduced, so there is one item per store and product key of getAllByDate.
	@Override
	public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
		if (stores == null) {
			return getAllByDate(date).values();
		}

		if (stores.isEmpty()) {
			return Collections.emptyList();
		}

		// Returns the values of a live view, filtered through a hash set copied from stores when
		// the predicate is created.
		return Maps.filterKeys(
				getAllByDate(date),
				new Predicate<StoreProductPair>() {

					Set<Store> storesSet = Sets.newHashSet(stores);

					@Override
					public boolean apply(StoreProductPair input) {
						if (input == null) {
							return false;
						}

						return storesSet.contains(input.getStore());
					}
				}
		).values();
	}
}
