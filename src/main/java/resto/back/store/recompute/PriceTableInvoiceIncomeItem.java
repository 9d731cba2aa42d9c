/*
 * A persisted, root-cached price entry declared to depend on ProductIncomeTransaction and loaded
 * through the time-table item loader.
 */
package resto.back.store.recompute;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.back.reports.StoreProductPair;
import resto.back.store.ProductIncomeTransaction;
import resto.back.timetable.TimeTable;
import resto.db.DependsOn;
import resto.db.RootCachedEntity;
import resto.db.hibernate.HibernateUtil;

@Entity
/**
 * Хранилище цен из любых поступлений со счета продукта
 */
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@DependsOn(ProductIncomeTransaction.class)
public class PriceTableInvoiceIncomeItem extends AbstractPriceTableItem {

    /**
     * The no-argument constructor is used by the persistence layer.
     */
    public PriceTableInvoiceIncomeItem() {
    }

    public PriceTableInvoiceIncomeItem(Date dateFrom, StoreProductPair storeProduct, ProductValue value) {
        // The start date is rounded with roundDateStrict before it is passed to the base item.
        super(HibernateUtil.roundDateStrict(dateFrom), storeProduct, value);
    }
}
