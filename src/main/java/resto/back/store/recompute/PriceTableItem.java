/*
 * A persisted, root-cached price entry for a store and product pair, used as the item type of
 * PriceTable.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.back.reports.StoreProductPair;
import resto.back.timetable.TimeTable;
import resto.db.RootCachedEntity;

@Entity
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
public class PriceTableItem extends AbstractPriceTableItem {

	protected PriceTableItem() {
	}

	public PriceTableItem(Date dateFrom, StoreProductPair storeProduct, BigDecimal price) {
		// A bare price is wrapped as a ProductValue with an amount of one.
		this(dateFrom, storeProduct, new ProductValue(price, BigDecimal.ONE));
	}

	public PriceTableItem(Date dateFrom, StoreProductPair storeProduct, ProductValue value) {
		// Unlike the income items, this constructor passes dateFrom on without rounding.
		super(dateFrom, storeProduct, value);
	}

}
