/*
 * Holds one product row of a blank tab: id, product, position, comment, optional container id and
 * the stores where the row does not apply. Values come from the constructor and are read through
 * getters. No setters exist, so excludedStores changes only by editing the returned list.
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConverterProperties;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public class ProductionOrderBlankItem {

    private Guid id;

    /**
     * Null only after the protected no-argument constructor; the public constructor assigns the
     * product it receives.
     */
    @NotNull
    private @org.jetbrains.annotations.NotNull Product product = null;

    private int position;

    private String comment;

    /**
     * Only the container's id is kept, taken from the constructor's Container. A null container
     * leaves it null, and no setter is generated for it.
     */
    @DefaultNull
    @ConverterProperties(createSetter = false)
    private Guid containerId;

    @NotNull
    private @org.jetbrains.annotations.NotNull List<Store> excludedStores = new ArrayList<>();

    protected ProductionOrderBlankItem() { }

    /**
     * Это просто тип "продукт - профиль хранения"
     */
    public ProductionOrderBlankItem(Guid id, @org.jetbrains.annotations.NotNull Product product, @Nullable Container container, int position, String comment)
    {
        this.id = id;
        this.product = product;
        this.containerId = (container == null ? null : container.getId());
        this.position = position;
        this.comment = comment;
    }

    public Guid getId() {
        return id;
    }

    @NotNull
    public @org.jetbrains.annotations.NotNull Product getProduct() {
        return product;
    }

    public int getPosition() {
        return position;
    }

    public String getComment() {
        return comment;
    }

    public Guid getContainerId() {
        return containerId;
    }

    /**
     * Cписок складов, на которых не применяется бланк
     */
    public @org.jetbrains.annotations.NotNull List<Store> getExcludedStores() {
        return excludedStores;
    }


}
