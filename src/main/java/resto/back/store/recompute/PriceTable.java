/*
 * Holds prices in a time table keyed by store and product pair. Lookups return ProductValue.ZERO
 * when no item or no value exists for the key. Bulk reads for sets of stores and products go
 * straight to PriceTableItemDao. getAllKeys runs an HQL query when a DbEntityManager is in use and
 * otherwise falls back to the base table.
 */
package resto.back.store.recompute;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.dao.PriceTableItemDao;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

public class PriceTable extends TimeTable<StoreProductPair, PriceTableItem> {

	private final EntityManager entityManager;
	private final PriceTableItemDao priceTableItemDao;

	public PriceTable(PriceTableItemDao itemDao, EntityManager entityManager) {
		super(itemDao);
		priceTableItemDao = itemDao;
		this.entityManager = entityManager;
	}

	@Override
	@NotNull
	public Collection<StoreProductPair> getAllKeys() {
        // Grouping by store and product returns each pair once. row[0] and row[1] follow the order
        // of the select list.
        if (entityManager instanceof DbEntityManager) {
            final Query query =
                    new QueryBuilder("select storeProduct.store, storeProduct.product from PriceTableItem group by storeProduct.store, storeProduct.product").
                            createQuery(HibernateSession.get());
            final List<Object[]> list = query.list();
			final List<StoreProductPair> pairs = Lists.newArrayList();
			for (final Object[] row : list) {
				pairs.add(new StoreProductPair((Store) row[0], (Product) row[1]));
			}
            return pairs;
        } else {
			return super.getAllKeys();
        }
    }

    @Nullable
    public PriceTableItem getByDateBefore(StoreProductPair key, Date date) {
        // Takes items that start strictly before date and returns the last one, or null when there
        // is none.
        final Collection<PriceTableItem> previousItems = getAllByCriteria(key, IntervalCriteria.lessThan(date));

        return CollectionsUtil.lastOrNull(previousItems);
    }

	public ProductValue getProductValue(StoreProductPair key, Date date) {
		final PriceTableItem item = getByDate(key, date);

		return item != null && item.getValue() != null ? item.getValue() : ProductValue.ZERO;
	}

	public Map<StoreProductPair, ProductValue> getProductsValues(@Nullable Collection<Store> stores, @Nullable Collection<Product> products,
																			 @NotNull Date date) {
		// Collectors.toMap throws if two items share a store and product pair or if a value is
		// null. Unlike getProductValue, missing values are not replaced with ZERO.
		return priceTableItemDao.getForStoresProducts(date, stores, products).values().stream().collect(Collectors.toMap(AbstractPriceTableItem::getStoreProduct, AbstractPriceTableItem::getValue));
	}

	public Map<StoreProductPair, Date> getProductsLastIncomes(@Nullable Collection<Store> stores, @Nullable Collection<Product> products,
																			 @NotNull Date date) {
		// The start date of each item is used as the date of the last income for its pair.
		return priceTableItemDao.getForStoresProducts(date, stores, products).values().stream().collect(Collectors.toMap(AbstractPriceTableItem::getStoreProduct, AbstractKeyedTimeTableItem::getDateFrom));
	}

	@Nullable
	public Date getDateFromBefore(StoreProductPair storeProductPair, Date currentDate) {
		// Asks the DAO directly instead of going through getAllByCriteria as getByDateBefore does.
		final PriceTableItem prevItem = priceTableItemDao.getByDateBefore(storeProductPair, currentDate);

		return prevItem == null ? null : prevItem.getDateFrom();
	}

	public ProductValue getPriceBefore(StoreProductPair key, Date date) {
		final PriceTableItem item = getByDateBefore(key, date);

		return item != null && item.getValue() != null ? item.getValue() : ProductValue.ZERO;
	}

	public static PriceTable getInstance() {
		return RestoServiceLocator.get(PriceTable.class);
	}
}
