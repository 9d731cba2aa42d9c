/*
 * A time table of price table items keyed by store and product pair, with a date lookup that can
 * be narrowed to given stores and products.
 */
package resto.back.store.recompute.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.TimeTableItemDao;

public interface PriceTableItemDao extends TimeTableItemDao<StoreProductPair, PriceTableItem> {

	/**
	 * Null stores or null products place no restriction on that side. The in-memory implementation
	 * returns an empty map for an empty collection.
	 */
	Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date,
															   @Nullable Collection<Store> stores,
															   @Nullable Collection<Product> products);
}
