/*
 * Exposes one remote operation that turns a set of product and store pairs into replenishment
 * documents for a date. The algorithm type chosen by the caller produces one replenishment entry
 * per product line. Those entries then go to a grouper, which packs them into documents according
 * to the store and supplier grouping flags. Nothing is kept between calls, so each call stands on
 * its own.
 */
package resto.back.store.reorder;

import java.util.Collection;
import java.util.Date;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.reorder.algorithms.AverageAlgorithmParameters;
import resto.back.store.reorder.algorithms.ReplenishmentGrouper;
import resto.back.store.reorder.algorithms.StoreReplenishmentAlgorithmType;
import resto.caller.Arg;
import resto.caller.Op;
import resto.edi.documents.DocumentReplenishmentDto;
import resto.edi.documents.ProductReplenishmentDto;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.Pair;

@RemoteService(name = "storeReplenishment")
public class StoreReplenishmentService {

    /**
     * The two steps run strictly in sequence, because the grouper receives the algorithm's whole
     * result when it is constructed. The remote argument named useSupplierPrices arrives in the
     * Java parameter useInvoicePrices and is passed on under that name. The remaining flags and
     * the average parameters go to the algorithm unchanged.
     */
    @Op
    @NotTransacted
    public static Collection<DocumentReplenishmentDto> calculateReplenishments(@Arg("date") Date date,
                                                                               @Arg("supplier") User supplier,
                                                                               @Arg("productsAndStores") Collection<Pair<Product, Store>> productsAndStores,
                                                                               @Arg("excludeZeroAmounts") boolean excludeZeroAmounts,
                                                                               @Arg("useSupplierPrices") boolean useInvoicePrices,
                                                                               @Arg("groupByStore") boolean groupByStore,
                                                                               @Arg("groupBySupplier") boolean groupBySupplier,
                                                                               @Arg("type") StoreReplenishmentAlgorithmType type,
                                                                               @Arg("averageAlgorithmParameters") AverageAlgorithmParameters averageAlgorithmParameters,
                                                                               @Arg("includeStoreRemains") boolean includeStoreRemains) {
        Collection<ProductReplenishmentDto> result = type.getAlgorithmByType().calculateReplenishments(date, supplier, productsAndStores,
                excludeZeroAmounts, useInvoicePrices, averageAlgorithmParameters, includeStoreRemains);

        ReplenishmentGrouper grouper = new ReplenishmentGrouper(result, groupByStore, groupBySupplier);
        return grouper.groupReplenishments();
    }
}
