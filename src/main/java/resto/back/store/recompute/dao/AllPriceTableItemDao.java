/*
 * Routes price-table lookups to one of two DAOs: the database DAO while a Hibernate session is
 * open, otherwise the in-memory one. Both are passed to the base class and also kept here so that
 * getDao can choose between them.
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
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

/**
 * Общий канал, обеспечивающий доступ как к данным о ценах в памяти, так и в БД,
 * с преференцией БД, когда она работает
 */
public class AllPriceTableItemDao extends AEMTimeTableItemDao<StoreProductPair, PriceTableItem>
        implements PriceTableItemDao {
    private LoadedPriceTableItemDao loadedItemDao;
    private DbPriceTableItemDao dbItemDao;

    public AllPriceTableItemDao(LoadedPriceTableItemDao loadedItemDao,
                                DbPriceTableItemDao dbItemDao) {
        super(loadedItemDao, dbItemDao);
        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    @Override
    public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date,
                                                                      @Nullable Collection<Store> stores,
                                                                      @Nullable Collection<Product> products) {
        return getDao().getForStoresProducts(date, stores, products);
    }

    @Override
    protected PriceTableItemDao getDao() {
        // Checked on every call rather than once, so the same instance switches source as sessions
        // open and close; getForStoresProducts goes through this choice too.
        if (HibernateSession.isOpened()) {
            return dbItemDao;
        } else {
            return loadedItemDao;
        }
    }
}
