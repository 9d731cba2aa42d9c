/*
 * Data row set once through the public constructor and read through getters; it has no setters.
 */
package resto.chain.production;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Строка консолидированной заявки, передаваемая клиентом для создания актов приготовления:
 * продукт, фасовка, количество и склад, на который нужно приготовить.
 */
@DataClass
public class ConsolidatedOrder {
    @Nullable
    private Product product;
    @Nullable
    private Guid containerId;
    /**
     * ZERO applies only to the no-argument constructor. The public one overwrites it with whatever
     * it is given, including null, because that parameter has no annotation.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    @Nullable
    private Store storeTo;

    /**
     * The no-argument constructor leaves the product, container and store null.
     */
    protected ConsolidatedOrder() {
    }

    /**
     * Every argument is stored as given, without checks.
     */
    public ConsolidatedOrder(@Nullable Product product, @Nullable Guid containerId, BigDecimal amount, @Nullable Store storeTo) {
        this.product = product;
        this.containerId = containerId;
        this.amount = amount;
        this.storeTo = storeTo;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }
}
