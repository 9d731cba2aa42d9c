package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Store reference with an internal-transfer flag and an optional GLN. No field has a setter, so
 * values are fixed at construction.
 */
@DataClass
public class StoreInfo
{
    private ByValue<Store> store;

    private boolean useForInternalTransfers;

    @DefaultNull
    @Nullable
    private String gln;

    protected StoreInfo()
    {
    }

    /**
     * Создает новый объект {@link StoreInfo}.
     * @param store склад.
     * @param useForInternalTransfers признак того что нужно использовать склад для внутренних перемещений (а не для внешних поставок).
     */
    public StoreInfo(ByValue<Store> store, boolean useForInternalTransfers)
    {
        // This constructor leaves gln null.
        this.store = store;
        this.useForInternalTransfers = useForInternalTransfers;
    }

    public StoreInfo(ByValue<Store> store, boolean useForInternalTransfers, @Nullable String gln) {
        this.store = store;
        this.useForInternalTransfers = useForInternalTransfers;
        this.gln = gln;
     }

    /**
     * Возвращает склад.
     *
     * @return склад.
     */
    public ByValue<Store> getStore()
    {
        return store;
    }

    /**
     * Признак того что нужно использовать склад для внутренних перемещений (а не для внешних поставок).
     *
     * @return признак использования склада для внутренних перемещений.
     */
    public boolean isUseForInternalTransfers()
    {
        return useForInternalTransfers;
    }

    @Nullable
    public String getGln() {
        return gln;
    }
}
