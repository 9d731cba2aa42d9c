/*
 * Extends a product document line with an optional measure unit and an optional container id that
 * refers to a container inside the line's product. getContainer and getProductContainerKey both
 * treat a null id and Guid.EMPTY the same way, as meaning no container. The container itself is
 * not stored and is looked up from the product on each call.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.production.ProductContainerKey;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
@MappedSuperclass
@AccessType("field")
public abstract class AbstractProductWithUnitDocumentItem extends AbstractProductDocumentItem implements ProductWithUnitDocumentItem
{
    /**
     * Единица измерения для количества
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit amountUnit;

    /**
     * Внутренний id тары в продукте
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid containerId;

    /**
     * Получает единицу измерения количества
     */
    @Nullable
    @Override
    public MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    /**
     * Устанавливает единицу измерения количества
     * @param amountUnit единица измерения количества
     */
    @Override
    public void setAmountUnit(@Nullable MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable Guid containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public Container getContainer() {
        // The lookup goes to the current product, so after setProduct the same containerId is
        // resolved against the new product's containers.
        return containerId == null || Guid.EMPTY.equals(containerId) ? null : getProduct().getContainerById(containerId);
    }

    @NotNull
    public ProductContainerKey getProductContainerKey() {
        // Guid.EMPTY is turned into null, and a null id stays null, so a line with no container
        // and one with the empty id produce the same key for the product.
        return new ProductContainerKey(getProduct(), Guid.EMPTY.equals(getContainerId()) ? null : getContainerId());
    }

    /**
     * Unit and container id stay null, which both getters allow.
     */
    protected AbstractProductWithUnitDocumentItem() {}

    /**
     * @param num позиция в документе
     * @param product продукт
     * @param amount количество
     * @param amountUnit единица измерения количества
     * @param containerId ид тары
     */
    protected AbstractProductWithUnitDocumentItem(int num, @NotNull Product product, @NotNull BigDecimal amount, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        // The parent constructor stores the number, product and amount and assigns the new Guid;
        // unit and container id may be null.
        super(num, product, amount);
        this.amountUnit = amountUnit;
        this.containerId = containerId;
    }
}
