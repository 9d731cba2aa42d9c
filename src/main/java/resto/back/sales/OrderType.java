/*
 * Named, persisted and cached order type entity that links to one service type. The service type
 * is given to the public constructor and can be changed later through its setter.
 */
package resto.back.sales;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Тип заказа (например, «Доставка курьером», «Самовывоз»), привязанный к типу обслуживания.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class OrderType extends LocalizableNamePersistedEntity {
    /** Тип обслуживания заказа */
    @Updatable
    private OrderServiceType orderServiceType;

    /**
     * The protected no-argument constructor leaves orderServiceType null until it is set.
     */
    protected OrderType() {
    }

    public OrderType(Guid id, String name, OrderServiceType orderServiceType) {
        super(id, name);
        this.orderServiceType = orderServiceType;
    }

    public OrderServiceType getOrderServiceType() {
        return orderServiceType;
    }

    public void setOrderServiceType(OrderServiceType orderServiceType) {
        this.orderServiceType = orderServiceType;
    }
}
