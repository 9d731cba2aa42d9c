/*
 * Abstract persisted base for stock-change events on a single product. Each event stores a resto
 * group, a creation date, the product and an amount, on top of the id and date held by RestoEvent.
 * Subclasses pass every value through the protected constructor and add their own fields. The
 * table is clustered on the date column. The front-side source override derives date from the
 * operational day of dateCreated.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.db.ConverterProperties;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.event.RestoEvent;
import resto.utils.DateUtils;

/**
 * Базовый класс для всех событий по изменению запасов
 */
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "date", clustered = true))
@FrontSourceEntity(override = "date ? calculateOperationalDayForDate(productStockEvent.getDateCreated())")
public abstract class ProductStockEvent extends RestoEvent {

    /**
     * This class never writes this field: the column is excluded from inserts and updates. Its
     * value comes only from the stored row, read by constant name into ProductStockEventType.
     */
    @Enumerated(EnumType.STRING)
    @ConverterProperties(createField = false, createGetter = false, createSetter = false, createConstructorArg = false)
    @Column(insertable = false, updatable = false)
    private ProductStockEventType dtype;

    @Column(nullable = false)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Group restoGroup;

    /** Дата создания */
    @NotNull
    private Date dateCreated;
    /** Блюдо */
    @Column(nullable = false)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product product;
    /** Количество */
    @Column(nullable = false)
    @NotNull
    private BigDecimal amount;

    /**
     * Leaves every field null for the persistence layer. Objects built this way break the NotNull
     * contracts of the getters until they are loaded or set.
     */
    protected ProductStockEvent() {
        this.dateCreated = null;
        this.restoGroup = null;
        this.amount = null;
        this.product = null;
    }

    /**
     * The event date and id go to RestoEvent. The remaining arguments fill this class's fields,
     * and all of them are expected to be non-null.
     */
    protected ProductStockEvent(Guid id, @NotNull Date date, @NotNull Date dateCreated,
            @NotNull Group restoGroup, @NotNull BigDecimal amount, @NotNull Product product) {
        super(id, date);
        this.dateCreated = DateUtils.copyDateNotNull(dateCreated);
        this.restoGroup = restoGroup;
        this.amount = amount;
        this.product = product;
    }

    /**
     * The base default is zero items. Neither subclass shown here overrides it, so both report
     * zero.
     */
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Group getRestoGroup() {
        return restoGroup;
    }

    public void setRestoGroup(@NotNull Group restoGroup) {
        this.restoGroup = restoGroup;
    }

    /**
     * The getter and setter go through DateUtils.copyDate, while the constructor uses
     * copyDateNotNull for the same field.
     */
    @NotNull
    public Date getDateCreated() {
        return DateUtils.copyDate(dateCreated);
    }

    public void setDateCreated(@NotNull Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
