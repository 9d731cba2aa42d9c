/*
 * Reads income items from the database that are valid at a date, optionally only for given stores.
 * It reduces them to one item per product, keeping the one with the latest start date.
 */
package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

/**
 * Реализация {@link PriceTableAllIncomeItemDao} для поиска в БД
 */
@ServiceContext({ RestoContexts.NOT_AEM })
public class DbPriceTableAllIncomeItemDao extends DbTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
		implements PriceTableAllIncomeItemDao {

	// Tells the base class that items are keyed by the STORE_PRODUCT property.
	public DbPriceTableAllIncomeItemDao() {
		super(PriceTableAllIncomeItem.class, new Property(PriceTableAllIncomeItem.STORE_PRODUCT));
	}

	@Override
	public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {

		// Runs the criteria once for each part of the stores produced by PropertyUtil.split1. An
		// item matches when it starts on or before the date and ends after it.
		Collection<PriceTableAllIncomeItem> items = PropertyUtil.split1(stores, storesPart -> {
			TypedCriteria<PriceTableAllIncomeItem> criteria = TypedCriteria.forClass(PriceTableAllIncomeItem.class)
					.add(TimeTableItem.getDateFromProperty(PriceTableAllIncomeItem.class).lessOrEquals(date))
					.add(TimeTableItem.DATE_TO.greaterThan(date));

			// With null stores no store condition is added, so items from every store are read.
			if (stores != null) {
				criteria.add(PriceTableAllIncomeItem.STORE.isIn(storesPart));
			}

			return criteria.list();
		});

		// Оставляем для каждого продукта запись с самой поздней датой начала
		Map<Product, PriceTableAllIncomeItem> result = new HashMap<>();
		for (PriceTableAllIncomeItem item : items) {

			if (item.getStoreProduct() == null) {
				continue;
			}
			Product product = item.getStoreProduct().getProduct();

			// Отсутствующая дата начала считается минимальной
			Date dateFrom = item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();
			// Items from different stores that share a product compete for one entry. On an equal
			// start date the later item in query order wins. Example: a kept item with no start
			// date loses to one starting on day 5.
			if (result.containsKey(product)) {
				PriceTableAllIncomeItem containedItem = result.get(product);
				Date containedDateFrom = containedItem.getDateFrom() == null ? DateUtils.MIN_DATE : containedItem.getDateFrom();
				if (dateFrom.getTime() < containedDateFrom.getTime()) {
					continue;
				}
			}

			result.put(product, item);
		}

		return result.values();
	}
}
