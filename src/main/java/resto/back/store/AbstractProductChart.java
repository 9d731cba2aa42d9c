/*
 * An abstract time-table entry keyed by a product that owns a list of chart items kept by the
 * subclass. addItem both appends an item and points the item back at this chart. validate reports
 * any item whose chart id differs from this chart's id. getItems exposes a read-only view of the
 * subclass's list.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.validate.ValidationInfo;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractProductChart<TItem extends AbstractProductChartItem> extends AbstractKeyedTimeTableItem<Product> {
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Product product;

    /**
     * Product starts null here despite the not-null markers, so it must be assigned before the
     * chart is used or validated.
     */
    @ConstructorWithoutArgs
    protected AbstractProductChart() {
        this.product = null;
    }

    protected AbstractProductChart(Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
        super(applyingDate);
        this.product = product;
    }

    protected AbstractProductChart(Guid id, Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
        super(id, applyingDate);
        this.product = product;
    }

    /**
     * The time table keys entries by product, so each product has its own series of dated charts.
     */
    @Override
    public Product getKey() {
        return product;
    }
    
    /**
     * Empty hook that subclasses may override.
     */
    public void beforeSave() {
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);
        for (TItem item : getItems()) {
            // Compares ids rather than instances, so an item pointing to another copy of this
            // chart with the same id passes. item.getChart() must not be null here.
            if (!item.getChart().getId().equals(getId())) {
                info.error(item + " isn't item of " + this, null);
            }
        }
    }
    
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        updating();
        this.product = product;
        update();
    }
    
    /**
     * @return неизменяемый список ингредиентов
     */
    public List<TItem> getItems() {
        // The view is live: later changes to the subclass list show through it, but the view
        // itself rejects writes.
        return Collections.unmodifiableList(getModifiableItems());
    }

    /**
     * @return изменяемый список ингредиентов
     */
    protected abstract List<TItem> getModifiableItems();

    /**
     * Добавляет ингредиент.
     * Потомки должны сами позаботиться, чтобы данный товар не наличествовал уже в списке ингредиентов.
     */
    public void addItem(TItem chartItem) {
        // No duplicate check is made here. The back-reference is set only after the item is
        // appended.
        getModifiableItems().add(chartItem);
        chartItem.setChart(this);
    }

    public abstract TItem addItem(Product product, BigDecimal amount);

    public boolean removeItem(TItem item) {
        // Removal leaves the item's chart reference unchanged.
        return getModifiableItems().remove(item);
    }

}
