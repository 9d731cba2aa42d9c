/*
 * Answers price table lookups from the in-memory time table of the base class, narrowing the items
 * valid at a date to the given stores and products.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

@ServiceContext({RestoContexts.AEM})
public class LoadedPriceTableItemDao extends LoadedTimeTableItemDao<StoreProductPair, PriceTableItem>
		implements PriceTableItemDao {

	public LoadedPriceTableItemDao(AbstractMemoryEntityManager entityManager) {
		super(PriceTableItem.class, entityManager);
	}

	// A null collection places no restriction on its side, and an empty collection matches
	// nothing. Example: stores {A} with null products yields every pair of store A at that date.
	@Override
	public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date,
																	  @Nullable Collection<Store> stores,
																	  @Nullable Collection<Product> products) {

		if ((stores != null && stores.isEmpty()) || (products != null && products.isEmpty())) {
			return Collections.emptyMap();
		}

		if (stores == null && products == null) {
			return getAllByDate(date);
		}

		// Returns a filtered view over the map from getAllByDate rather than a copy. The arguments
		// are copied into hash sets once, when the predicate is built, so later changes to them do
		// not affect the result.
		return Maps.filterKeys(
				getAllByDate(date),
				new Predicate<StoreProductPair>() {

					Set<Store> storesSet = stores == null ? null : Sets.newHashSet(stores);
					Set<Product> productsSet = products == null ? null : Sets.newHashSet(products);

					@Override
					public boolean apply(StoreProductPair input) {
						if (input == null) {
							return false;
						}

						return (storesSet == null || storesSet.contains(input.getStore())) &&
								(productsSet == null || productsSet.contains(input.getProduct()));
					}
				}
		);
	}
}
