/*
 * Routes each PriceTableInvoiceIncomeItemDao call to one of two backends, chosen on every call.
 * While a Hibernate session is open, calls go to the database-backed DAO; otherwise they go to the
 * in-memory loaded DAO. Both backends are also handed to the superclass, and getStoreLastIncomes
 * delegates through getDao.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

public class AllPriceTableInvoiceIncomeItemDao
        extends AEMTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
        implements PriceTableInvoiceIncomeItemDao {

    private LoadedPriceTableInvoiceIncomeItemDao loadedItemDao;
    private DbPriceTableInvoiceIncomeItemDao dbItemDao;

    public AllPriceTableInvoiceIncomeItemDao(
            LoadedPriceTableInvoiceIncomeItemDao loadedItemDao,
            DbPriceTableInvoiceIncomeItemDao dbItemDao) {

        super(loadedItemDao, dbItemDao);
        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    @Override
    protected PriceTableInvoiceIncomeItemDao getDao() {

        // The check runs on each call, so one instance follows sessions as they open and close.
        if (HibernateSession.isOpened())
            return dbItemDao;
        return loadedItemDao;
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        return getDao().getStoreLastIncomes(date, stores);
    }
}
