/*
 * Splits computed replenishment lines into documents by store, by supplier, by both or by neither,
 * as chosen by the two flags fixed at construction.
 */
package resto.back.store.reorder.algorithms;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.edi.documents.DocumentReplenishmentDto;
import resto.edi.documents.ProductReplenishmentDto;
import resto.front.User;

/**
 * Группирует рассчитанные позиции пополнения в документы: по складу и (или) по поставщику.
 */
public class ReplenishmentGrouper {
    @NotNull
    private final Collection<ProductReplenishmentDto> replenishments;
    private final boolean groupByStore;
    private final boolean groupBySupplier;

    public ReplenishmentGrouper(@NotNull Collection<ProductReplenishmentDto> replenishments,
                                boolean groupByStore, boolean groupBySupplier) {
        this.replenishments = replenishments;
        this.groupByStore = groupByStore;
        this.groupBySupplier = groupBySupplier;
    }

    /**
     * @return документы в порядке первого появления их склада/поставщика среди позиций
     */
    @NotNull
    public Collection<DocumentReplenishmentDto> groupReplenishments() {
        Map<Pair<Store, User>, DocumentReplenishmentDto> documents = new LinkedHashMap<>();
        for (ProductReplenishmentDto replenishment : replenishments) {
            Store store = groupByStore ? replenishment.getStore() : null;
            User supplier = groupBySupplier ? replenishment.getSupplier() : null;
            documents.computeIfAbsent(Pair.with(store, supplier), key -> new DocumentReplenishmentDto(store, supplier))
                    .getItems().add(replenishment);
        }
        // Returns the map's values view rather than a copy.
        return documents.values();
    }
}
