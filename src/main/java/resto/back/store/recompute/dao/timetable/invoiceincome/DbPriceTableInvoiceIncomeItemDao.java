/*
 * Loads from the database the price-table invoice-income records that are valid at a given date,
 * then keeps one record per product. The query runs through PropertyUtil.split1 with the store
 * collection. The rows it returns are then reduced in memory, so the record with the latest start
 * date survives for each product.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

/**
 * Реализация PriceTableInvoiceIncomeItemDao для доступа к БД.<br/>
 * Обеспечивает работу с данными, хранимыми в БД PriceTableInvoiceIncomeItem.
 */

@ServiceContext(value = RestoContexts.NOT_AEM)
public class DbPriceTableInvoiceIncomeItemDao
    extends DbTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
    implements PriceTableInvoiceIncomeItemDao {

    public DbPriceTableInvoiceIncomeItemDao() {

        // Items are keyed by their store-product property.
        super(PriceTableInvoiceIncomeItem.class,
                new Property(PriceTableInvoiceIncomeItem.STORE_PRODUCT));
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(final @NotNull Date date,
                                                                    @Nullable Collection<Store> stores) {

        // The lambda builds and runs one query for each storesPart that split1 supplies, and
        // split1 returns the combined items.
        Collection<PriceTableInvoiceIncomeItem> items = PropertyUtil.split1(
                stores, (PropertyValues storesPart) -> {

                        TypedCriteria<PriceTableInvoiceIncomeItem> criteria =
                                TypedCriteria.forClass(PriceTableInvoiceIncomeItem.class);
                        // A record is valid when dateFrom <= date < dateTo. For example, a record
                        // from 1 March to 1 April matches 1 March but not 1 April.
                        criteria.add(TimeTableItem.getDateFromProperty(PriceTableInvoiceIncomeItem.class).lessOrEquals(date));
                        criteria.add(TimeTableItem.DATE_TO.greaterThan(date));
                        // A null stores means all stores, so no store condition is added.
                        if (stores != null)
                            criteria.add(PriceTableInvoiceIncomeItem.STORE.isIn(storesPart));
                        return criteria.list();
                });

        // The map is keyed by product alone, not by store, so when several stores hold the same
        // product only one of their records is returned.
        Map<Product, PriceTableInvoiceIncomeItem> result = new HashMap<Product, PriceTableInvoiceIncomeItem>();
        for (PriceTableInvoiceIncomeItem item: items) {
            // Records without a store-product are skipped, since there is no product to key them
            // by.
            if (item.getStoreProduct() == null) continue;
            Product product = item.getStoreProduct().getProduct();
            // A null start date is treated as MIN_DATE, so such a record never replaces a dated
            // one.
            Date dateFrom = item.getDateFrom() == null? DateUtils.MIN_DATE: item.getDateFrom();
            if (result.containsKey(product)) {
                PriceTableInvoiceIncomeItem conainedItem = result.get(product);
                Date containedDateFrom = conainedItem.getDateFrom() == null? DateUtils.MIN_DATE: conainedItem.getDateFrom();
                // Only strictly earlier records are skipped; with equal start dates the item met
                // later replaces the earlier one. Example: the held item starts 5 Jan; a new one
                // from 3 Jan is skipped, and a new one from 5 Jan replaces it.
                if (dateFrom.getTime() < containedDateFrom.getTime()) // вносимый записью раньше имеющегося
                    continue ;
            }
            result.put(product, item);
        }
        return result.values();
    }
}
