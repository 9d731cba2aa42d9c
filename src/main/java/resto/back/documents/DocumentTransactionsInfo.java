/*
 * Gathers product values for one document date, keyed by store and product pair. Each addData call
 * hands its pair and value to an AmountMap built on ProductValue.VECTOR_SPACE.
 * getProductValuesByStoreProduct returns that map's amounts. The date is set once in the
 * constructor and never changes.
 */
package resto.back.documents;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.ProductValue;
import resto.utils.collect.AmountMap;

public class DocumentTransactionsInfo {

    private final AmountMap<StoreProductPair, ProductValue> productValuesByStoreProduct;

    @NotNull
    private final DateTime date;


    public DocumentTransactionsInfo(@NotNull DateTime date) {

        // Each instance starts with its own empty map, so values added to one document's info
        // never reach another's.
        this.productValuesByStoreProduct = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
        this.date = date;
    }



    /**
     * Добавляет данные к учитываемым данным по документу
     *
     * @param key   Ключ
     * @param value Значение
     */
    public void addData(@NotNull StoreProductPair key,
                        @NotNull ProductValue value) {

        productValuesByStoreProduct.add(key, value);
    }

    @NotNull
    public Map<StoreProductPair, ProductValue> getProductValuesByStoreProduct() {

        return productValuesByStoreProduct.getAmounts();
    }



    @NotNull
    public DateTime getDate() {

        return date;
    }


}
