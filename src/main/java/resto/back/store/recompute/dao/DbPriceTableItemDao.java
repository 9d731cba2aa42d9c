/*
 * Reads price-table items from the database. getForStoresProducts fetches the items in effect at a
 * date for the given stores and products, querying in chunks of both lists, and then keeps one
 * item per store-product pair.
 */
package resto.back.store.recompute.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

/**
 * Обеспечивает доступ к данным о ценах в БД
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbPriceTableItemDao extends DbTimeTableItemDao<StoreProductPair, PriceTableItem>
        implements PriceTableItemDao {
    public DbPriceTableItemDao() {
        // The base class is given the item type and the store-product property that serves as its
        // key.
        super(PriceTableItem.class, new Property<StoreProductPair>(PriceTableItem.STORE_PRODUCT));
    }


    @Override
    public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull final Date date,
                                                                      @Nullable Collection<Store> stores,
                                                                      @Nullable Collection<Product> products) {
        // запрашиваем по частям списков складов и продуктов
        Collection<PriceTableItem> items =
                PropertyUtil.<PriceTableItem, Store, Product>split2(stores, products, pli -> pli.getStoreProduct().getProduct(),
                        (storesPart, productsPart) -> {
                            // Half-open interval test: an item whose dateFrom equals the date is
                            // included, one whose dateTo equals it is not.
                            TypedCriteria<PriceTableItem> criteria = TypedCriteria.forClass(PriceTableItem.class)
                                    .add(TimeTableItem.getDateFromProperty(PriceTableItem.class).lessOrEquals(date))
                                    .add(PriceTableItem.DATE_TO.greaterThan(date))
                                    .add(PriceTableItem.STORE.isIn(storesPart))
                                    .add(PriceTableItem.PRODUCT.isIn(productsPart));
                            return criteria.list();
                        });

        Map<StoreProductPair, PriceTableItem> res = new HashMap<>();
        for (PriceTableItem item : items) {
            StoreProductPair key = item.getStoreProduct();
            // Items without a store-product pair cannot be keyed and are skipped.
            if (key == null) {
                continue;
            }
            // A null dateFrom counts as the minimum date, so such an item loses to any dated one.
            // Example: two items for one pair starting at day 1 and day 10, both in effect on day
            // 15, leave the day 10 item; with equal dateFrom the one read later replaces the
            // earlier because the test is >=.
            Date dateFrom = item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();
            if (!res.containsKey(key) ||
                    (dateFrom.getTime() >= (res.get(key).getDateFrom() == null
                            ? DateUtils.MIN_DATE.getTime()
                            : res.get(key).getDateFrom().getTime()))) {
                res.put(key, item);
            }
        }

        return res;
    }
}
