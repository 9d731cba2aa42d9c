/*
 * Sends each income item lookup to the database DAO while a Hibernate session is open, and to the
 * in-memory DAO otherwise, deciding again on every call.
 */
package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

public class AllPriceTableAllIncomeItemDao extends AEMTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
		implements PriceTableAllIncomeItemDao {

	/**
	 * Both DAOs are also passed to the base class; they are kept here so that getDao can choose
	 * between them on each call.
	 */
	private LoadedPriceTableAllIncomeItemDao loadedItemDao;
	private DbPriceTableAllIncomeItemDao dbItemDao;

	public AllPriceTableAllIncomeItemDao(LoadedPriceTableAllIncomeItemDao loadedItemDao,
										 DbPriceTableAllIncomeItemDao dbItemDao) {
		super(loadedItemDao, dbItemDao);
		this.loadedItemDao = loadedItemDao;
		this.dbItemDao = dbItemDao;
	}

	@Override
	public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
		return getDao().getStoreLastIncomes(date, stores);
	}

	/**
	 * The check runs on every call, so the same instance switches source as a session opens or
	 * closes, for example inside HibernateSession.execReadonly.
	 */
	@Override
	protected PriceTableAllIncomeItemDao getDao() {
		if (HibernateSession.isOpened()) {
			return dbItemDao;
		} else {
			return loadedItemDao;
		}
	}
}
