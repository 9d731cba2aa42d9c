/*
 * Keeps, for one store, a quantity and a cost per product in two maps. The setters drop an entry
 * when its value is zero and store it otherwise. The getters return BigDecimal.ZERO for a product
 * with no entry, so a missing key and a zero value read the same. The constructor that takes
 * AmountMap copies each key through these setters, so zero entries in the source are not kept.
 * getAmounts and getSums return the map fields themselves, not copies.
 */
package resto.back.store;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.utils.collect.AmountMap;

/**
 * Уточнение стоимости для конкретного склада.
 */
@DataClass
public class StoreBalance
{
    /**
     * Склад, для которого задана стоимость.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Store store;

    /**
     * Количества продуктов.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> amounts;

    /**
     * Стоимости продуктов.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> sums;

    /**
     * Создает пустое уточнение стоимости.
     */
    protected StoreBalance()
    {
        // Leaves store null and only creates the two empty maps.
        amounts = Maps.newHashMap();
        sums = Maps.newHashMap();
    }

    /**
     * Создает стоимостное уточнение для заданного склада.
     *
     * @param store склад, для которого задаются уточнения.
     */
    public StoreBalance(@org.jetbrains.annotations.NotNull Store store)
    {
        // A null store is rejected before either map is created.
        if (store == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'store' of resto/back/store/StoreBalance.<init> must not be null");
        }

        amounts = Maps.newHashMap();
        sums = Maps.newHashMap();
        this.store = store;
    }

    /**
     * Создает стоимостное уточнение для заданного склада.
     *
     * @param store     склад, для которого задаются уточнения.
     * @param amountMap таблица уточнения количества.
     * @param sumMap    таблица уточнения стоимости.
     */
    public StoreBalance(@org.jetbrains.annotations.NotNull Store store, @org.jetbrains.annotations.NotNull AmountMap<Product, BigDecimal> amountMap, @org.jetbrains.annotations.NotNull AmountMap<Product, BigDecimal> sumMap)
    {
        // The delegated constructor throws first for a null store. amountMap and sumMap are
        // checked after it, in that order.
        this(store);
        if (store == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'store' of resto/back/store/StoreBalance.<init> must not be null");
        }
        if (amountMap == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountMap' of resto/back/store/StoreBalance.<init> must not be null");
        }
        if (sumMap == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'sumMap' of resto/back/store/StoreBalance.<init> must not be null");
        }

        // Entries go through setAmount and setSum, so a product mapped to zero in either source is
        // left out. A null value coming from getAmount would make the setter throw
        // IllegalArgumentException.
        for(Product product : amountMap.getKeys())
        setAmount(product, amountMap.getAmount(product));

         for(Product product : sumMap.getKeys())
            setSum(product,sumMap.getAmount(product));
    }

    /**
     * Возвращает склад, для которого задана стоимость.
     *
     * @return склад, для которого задана стоимость.
     */
    @org.jetbrains.annotations.NotNull
    public Store getStore()
    {
        return store;
    }

    /**
     * Возвращает количество продукта, которое учитывается у данного склада.
     *
     * @param product продукт.
     * @return количество указанного продукта.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount(@org.jetbrains.annotations.NotNull Product product)
    {
        // A null product throws IllegalArgumentException before the map is read.
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/StoreBalance.getAmount must not be null");
        }
        // An absent product reads as zero, so callers never receive null. A product stored with 3
        // returns 3, and one never set or last set to 0 returns BigDecimal.ZERO.
        BigDecimal amount = amounts.get(product);
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        if (amount == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/StoreBalance.getAmount must not return null");
        }
        return amount;
    }

    /**
     * Задает количество из складского учета для заданного продукта.
     *
     * @param product продукт.
     * @param amount  новое количество.
     */
    public void setAmount(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amount)
    {
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/StoreBalance.setAmount must not be null");
        }
        if (amount == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amount' of resto/back/store/StoreBalance.setAmount must not be null");
        }

        // signum ignores scale, so 0 and 0.00 both remove the entry. A nonzero value such as 1.50
        // is stored with its scale as given, and negative values are kept.
        if (amount.signum() != 0) {
            amounts.put(product, amount);
        }
        else
        {
            amounts.remove(product);
        }
    }

    /**
     * Возвращает стоимость продукта, которая учитывается складом.
     *
     * @param product продукт.
     * @return стоимость продукта.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum(@org.jetbrains.annotations.NotNull Product product)
    {
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/StoreBalance.getSum must not be null");
        }
        // Same lookup as getAmount: no entry means BigDecimal.ZERO.
        BigDecimal sum = sums.get(product);
        if (sum == null) {
            sum = BigDecimal.ZERO;
        }
        if (sum == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/StoreBalance.getSum must not return null");
        }
        return sum;
    }

    /**
     * Задает стоимость из складского учета для заданного продукта.
     *
     * @param product продукт.
     * @param sum     новая стоимость.
     */
    public void setSum(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal sum)
    {
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/StoreBalance.setSum must not be null");
        }
        if (sum == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'sum' of resto/back/store/StoreBalance.setSum must not be null");
        }

        // Zero sums are removed just like zero amounts, which keeps only nonzero entries in the
        // sums map as long as callers write through this setter.
        if (sum.signum() != 0)
        {
            sums.put(product, sum);
        }
        else
        {
            sums.remove(product);
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, BigDecimal> getAmounts() {
        // Returns the live map. Writing to it changes this balance and skips the zero filter of
        // setAmount, so a 0 put there stays as an entry.
        Map<Product, BigDecimal> amounts = this.amounts;
        if (amounts == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/StoreBalance", "getAmounts"));
        }
        return amounts;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, BigDecimal> getSums() {
        // Same as getAmounts: returns the live sums map, and writes to it skip the zero rule of
        // setSum.
        Map<Product, BigDecimal> sums = this.sums;
        if (sums == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/StoreBalance", "getSums"));
        }
        return sums;
    }
}
