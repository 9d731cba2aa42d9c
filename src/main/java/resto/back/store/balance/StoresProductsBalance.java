/*
 * Holds one snapshot of product balances for each store at a single timestamp. The snapshot is
 * built from two maps keyed by store–product pair, one of amounts and one of sums. The public
 * constructor groups those pairs by store into StoreBalance objects. Readers then ask for one
 * store's balance or for the set of stores present. The no-argument constructor only creates an
 * empty map.
 */
package resto.back.store.balance;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

@DataClass
public class StoresProductsBalance {
    /**
     * Only the map is initialised here; the timestamp field is left unassigned by this
     * constructor.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected StoresProductsBalance() {
        balances = Maps.newHashMap();
    }

    public StoresProductsBalance(
            @NotNull Date timestamp,
            @NotNull AmountMap<StoreProductPair, BigDecimal> amountMap,
            @NotNull AmountMap<StoreProductPair, BigDecimal> sumMap
    ) {
        balances = Maps.newHashMap();

        this.timestamp = DateUtils.copyDate(timestamp);

        /* При отсутствии одного из значений (количество или сумма) на остальное в данном конструкторе не обращается внимание,
         * поэтому объединение нужно для того, чтобы учесть отсутствующее значение в любом случае */
        Set<StoreProductPair> storeProductPairs = Sets.union(amountMap.getKeys(), sumMap.getKeys());

        // Each pair from the union is visited once. For a pair missing from one map, whatever that
        // map's getAmount returns for the absent key is written as-is.
        for (StoreProductPair pair : storeProductPairs) {
            Store store = pair.getStore();
            Product product = pair.getProduct();

            BigDecimal amount = amountMap.getAmount(pair);
            BigDecimal sum = sumMap.getAmount(pair);

            // A StoreBalance is created the first time a store is seen, so each store has exactly
            // one entry however many products it has. For example, pairs (S1,P1), (S1,P2) and
            // (S2,P1) give two entries.
            if (!balances.containsKey(store)) {
                balances.put(store, new StoreBalance(store));
            }

            // Amount and sum for the product are both set on the same StoreBalance, so they stay
            // paired per product.
            balances.get(store).setAmount(product, amount);
            balances.get(store).setSum(product, sum);
        }
    }

    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NotNull
    private Date timestamp;

    @org.hibernate.validator.NotNull
    @NotNull
    private Map<Store, StoreBalance> balances;

    /**
     * Returns null for a store that had no pair in either source map.
     */
    @Nullable
    public StoreBalance getBalance(Store store) {
        return balances.get(store);
    }

    /**
     * Возвращает множество складов, для которых есть остатки продуктов
     */
    @NotNull
    public Collection<Store> getStores() {
        // This is a read-only view over the map's key set, so callers cannot add or remove stores
        // through it.
        return Collections.unmodifiableCollection(balances.keySet());
    }
}
