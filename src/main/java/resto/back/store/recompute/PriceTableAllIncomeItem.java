/*
 * A persisted, root-cached price entry for incomes of any type, declared to depend on
 * AccountingTransaction and loaded through the time-table item loader.
 */
package resto.back.store.recompute;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.back.accounting.AccountingTransaction;
import resto.back.reports.StoreProductPair;
import resto.back.timetable.TimeTable;
import resto.db.DependsOn;
import resto.db.RootCachedEntity;
import resto.db.hibernate.HibernateUtil;

@Entity
/**
 * Хранилище цен любых типов поступлений продукта
 */
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@DependsOn(AccountingTransaction.class)
public class PriceTableAllIncomeItem extends AbstractPriceTableItem {

    /**
     * The no-argument constructor is used by the persistence layer.
     */
    public PriceTableAllIncomeItem() {
    }

    public PriceTableAllIncomeItem(Date dateFrom, StoreProductPair storeProduct, ProductValue value) {
        // The start date is rounded with roundDateStrict before it is stored, so entries line up
        // with the rounded dates used elsewhere.
        super(HibernateUtil.roundDateStrict(dateFrom), storeProduct, value);
    }
}
