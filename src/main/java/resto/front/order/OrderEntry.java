/*
 * Abstract order line holding a dish, a quantity defaulting to one, an optional fixed unit price,
 * a deletion method and a removal type. Price falls back from the fixed price to the dish's
 * current sale price for the replication department, sum is price times amount, and subclasses
 * decide deletion state and write-off.
 */
package resto.front.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.TaxCategory;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.replication.dao.ReplicationDao;
import resto.utils.DecimalUtils;

/**
 * Пункт заказа
 */
@DataClass
public abstract class OrderEntry extends Entity  {

    private Product dish;

    /** Количество */
    protected BigDecimal amount = BigDecimal.ONE;

    /** Зафиксированная цена. Задана в пересчете на единицу */
    protected BigDecimal fixedPrice = null;

    /** Способ удаления пункта заказа */
    @IgnoreParseError(message = "Class is abstract or not compound")
    protected OrderDeletionMethod delMethod;

    protected RemovalType removalType;

    protected OrderEntry() {
    }

    protected OrderEntry(Guid id, Product dish) {
        super(id);
        this.dish = dish;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Product getDish() {
        return dish;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public @NotNull BigDecimal getSum() {
        return getSum(getPrice(), amount);
    }

    /**
     * Without a fixed price the dish's sale price for the current department is read on every
     * call, so it follows price changes until fixPrice runs.
     */
    public BigDecimal getPrice() {
        BigDecimal r;
        if (fixedPrice == null) {
            // Цена не фиксирована - берём текущую цену блюда
            if (dish != null) {
                ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
                r = dish.getSalePrice(replicationDao.getRmsDepartment());
            } else {
                r = null;
            }
        } else {
            r = fixedPrice;
        }
        // A missing dish or missing sale price yields zero, so getSum never sees a null price.
        return r == null ? BigDecimal.ZERO : r;
    }

    /**
     * Zero VAT when there is no dish or no tax category is found; the flag is passed through to
     * the dish's lookup.
     */
    public BigDecimal getVatPercent(boolean isTaxCategoryFromPriceListLicensed) {

        TaxCategory taxCategory = null;
        if (dish != null) {
            ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            taxCategory = dish.getTaxCategoryFromPriceListOrDefault(replicationDao.getRmsDepartment(), isTaxCategoryFromPriceListLicensed);
        }
        return taxCategory == null ? BigDecimal.ZERO : taxCategory.getVatPercent();
    }

    /** Зафиксировать цену */
    public void fixPrice() {
        // Only the first call captures a price; later calls keep it, and setFixedPrice(null) makes
        // getPrice live again.
        if (fixedPrice == null) fixedPrice = getPrice();
    }

    public void setFixedPrice(BigDecimal p) {
        fixedPrice = p;
    }

    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    public void setDish(Product d) {
        dish = d;
    }

    /** Нужно ли списывать позицию? */
    public abstract boolean shouldWriteoff();

    public abstract boolean isDeleted();

    public OrderDeletionMethod getDeletionMethod() {
        return delMethod;
    }

    public void setDeleted(OrderDeletionMethod method) {
        // Deletion state comes from the subclass; re-deleting an entry throws, and ChoiceOrderItem
        // sets its own flag only after this returns.
        if (isDeleted()) {
            throw RestoException.format("Item was already deleted");
        }
        delMethod = method;
    }

    public static @NotNull BigDecimal getSum(BigDecimal price, BigDecimal amount) {
        // Multiplies through the money math strategy, e.g. price 120 and amount 2.5 give 300
        // before whatever rounding that strategy applies.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(amount, price);
    }

    public RemovalType getRemovalType() {
        return removalType;
    }

    public void setRemovalType(RemovalType removalType) {
        this.removalType = removalType;
    }

    public CookingPlaceType getCookingPlaceType() {
        // A null dish makes this throw NullPointerException; ChoiceOrderItem overrides it with a
        // parent fallback.
        return getDish().getCookingPlaceType();
    }

    @Override
    protected String toStringOverride() {
        return "OrderEntry[" +
            getId() + "," +
            getDish() + "," +
            getAmount() +
            "]";
    }

}
