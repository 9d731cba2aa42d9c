package resto.edi.documents;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClass;
import resto.front.User;

/**
 * Документ пополнения склада: позиции пополнения одного склада и (или) одного поставщика.
 * null в складе или поставщике — позиции не сгруппированы по этому признаку.
 */
@DataClass
public class DocumentReplenishmentDto {
    @Nullable
    private final Store store;
    @Nullable
    private final User supplier;
    /**
     * The list is final but mutable: getItems returns this list, and items are added through it.
     */
    @NotNull
    private final List<ProductReplenishmentDto> items = new ArrayList<>();

    public DocumentReplenishmentDto(@Nullable Store store, @Nullable User supplier) {
        this.store = store;
        this.supplier = supplier;
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public List<ProductReplenishmentDto> getItems() {
        return items;
    }
}
