/*
 * Holds one named, numbered tab of a production order blank, with its item rows and the store it
 * targets. The store is given either as a Store or as a franchise store Guid, and getStoreUuid
 * resolves which of the two applies.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public class ProductionOrderBlankTab {

    private String name;

    @Nullable
    private Store store;

    @DefaultNull
    @Nullable
    private Guid franchiseStoreId;

    private int num;

    /**
     * Starts empty. setBlankItems replaces the list reference, so a list obtained earlier from
     * getBlankItems no longer belongs to this tab.
     */
    @NotNull
    private List<ProductionOrderBlankItem> blankItems = new ArrayList<>();

    public ProductionOrderBlankTab(){};

    public ProductionOrderBlankTab(String name, int num, Guid franchiseStoreId){
        this.name = name;
        this.num = num;
        this.franchiseStoreId = franchiseStoreId;
    }

    public List<ProductionOrderBlankItem> getBlankItems() {
        return blankItems;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public @Nullable Store getStore() {
        return store;
    }

    public void setStore(@Nullable  Store store) {
        this.store = store;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setBlankItems(List<ProductionOrderBlankItem> blankItems) {
        this.blankItems = blankItems;
    }

    public @Nullable Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    public void setFranchiseStoreId(@Nullable Guid franchiseStoreId) {
        this.franchiseStoreId = franchiseStoreId;
    }

    /**
     * Store takes precedence. With both store and franchiseStoreId set, the store's id is
     * returned; with only franchiseStoreId set, that Guid is converted. With neither set, a
     * RuntimeException is thrown.
     */
    public @org.jetbrains.annotations.NotNull UUID getStoreUuid(){
        if (store != null) {
            return store.getId().toUUID();
        }
        if (franchiseStoreId != null) {
            return franchiseStoreId.toUUID();
        }
        throw new RuntimeException(String.format("One of fields 'store' and 'franchiseStoreId' must not be null for %s", this));
    }

    @Override
    public String toString() {
        // Items are left out, so the text stays short however many rows the tab has.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("store", store)
                .add("franchiseStoreId", franchiseStoreId)
                .add("num", num)
                .toString();
    }
}
