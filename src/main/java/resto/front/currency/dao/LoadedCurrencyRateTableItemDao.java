/*
 * Specialises the loaded time-table item DAO for CurrencyEntity and CurrencyRate. It passes the
 * CurrencyRate class and the caller's memory entity manager straight to the base class.
 */
package resto.front.currency.dao;

import resto.back.timetable.LoadedTimeTableItemDao;
import resto.db.AbstractMemoryEntityManager;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRate;

/**
 * Dao для курсов валют
 */
public class LoadedCurrencyRateTableItemDao extends LoadedTimeTableItemDao<CurrencyEntity, CurrencyRate> {

    public LoadedCurrencyRateTableItemDao(AbstractMemoryEntityManager entityManager) {
        super(CurrencyRate.class, entityManager);
    }
}
