/*
 * Specialises the database-backed time-table item DAO for CurrencyEntity and CurrencyRate. The
 * constructor passes the base class the CurrencyRate class and its CURRENCY constant.
 */
package resto.front.currency.dao;

import resto.back.timetable.DbTimeTableItemDao;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRate;

/**
 * Dao для курсов валют
 */
public class DbCurrencyRateTableItemDao extends DbTimeTableItemDao<CurrencyEntity, CurrencyRate> {

    public DbCurrencyRateTableItemDao() {
        super(CurrencyRate.class, CurrencyRate.CURRENCY);
    }
}
