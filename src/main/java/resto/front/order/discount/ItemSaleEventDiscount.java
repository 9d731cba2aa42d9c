/*
 * Persisted record of one discount or surcharge applied to one item sale event, holding the
 * event's id and date, the discount event id, the discount type, the amount, the dish amount and
 * combo details. The constructor places the amount in exactly one of two sums according to the
 * isDiscount flag, leaving the other at zero. Rows are indexed by sale event date (clustered) and
 * by sale event id. The nested loader keys records by that date, saves them through
 * update-or-merge and reports them as neither cacheable nor preloaded. Records sort with
 * surcharges before discounts.
 */
package resto.front.order.discount;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductSize;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

/**
 * Данная таблица нужна для определения списка скидок/надбавок по которым пробивали
 * ItemSaleEvent то есть к каким ItemSaleEvent была применена какая скидка/надбавка
 *
 * @see ItemSaleEvent
 */
@Entity
@AccessType("field")
@TableIndexes({
        // The clustered index is on the same column the loader uses as its timestamp key
        // (ISE_DATE), so date-ordered reads follow the physical row order.
        @TableIndex(
                columnNames = "itemSaleEventDate",
                clustered = true
        ),
        @TableIndex(
                columnNames = "itemSaleEventId"
        )
})
@FrontSourceEntity(override = "itemSaleEventDate ? ise.getDate()")
@RootCachedEntity(loader = ItemSaleEventDiscount.ItemSaleEventDiscountsLoader.class)
public class ItemSaleEventDiscount extends CachedEntity implements Comparable<ItemSaleEventDiscount> {

    // Query property names; their strings must match the field names itemSaleEventId and
    // itemSaleEventDate.
    public static final Property<Guid> ISE = new Property<>("itemSaleEventId");

    public static final ComparableProperty<Date> ISE_DATE = new ComparableProperty<>("itemSaleEventDate");

    /**
     * ID ItemSaleEvent к которому применени была скидка
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid itemSaleEventId;
    /**
     * Дата ItemSaleEvent на котором применена скидка
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date itemSaleEventDate;
    /**
     * ID события, в котором применена скидка
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid discountEventId;
    /**
     * Тип скидки примененной к ItemSaleEvent {@link resto.front.order.discount.DiscountType}
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DiscountType discountType;
    /**
     * Сумма скидки {@link ItemSaleEvent}
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;

    /**
     * Сумма надбавки {@link ItemSaleEvent}
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal increaseSum;

    /**
     * Количество блюд на которые применена скидка {@link ItemSaleEvent}
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishAmount;

    /**
     * Это скидка
     */
    @NotNull
    private boolean isDiscount;

    /**
     * Количество комбо меню
     */
    private int comboAmount;

    /**
     * Имя блюда комбо-обеда
     */
    @DefaultNull
    @Nullable
    private String comboName;

    /**
     * ID блюда в котором содержится комбо
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid comboId;

    /**
     * Имя группы из которой размещается комбо-блюдо {@link #comboId}
     */
    @DefaultNull
    @Nullable
    private String comboGroupName;

    /**
     * ID группы из которой размещается комбо-блюдо {@link #comboId}
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid comboGroupId;

    /**
     * Размер блюда комбо-обеда {@link #comboId}
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize comboSize;

    // No-arg constructor for the persistence layer, which with field access writes the fields
    // directly; until then the non-null fields are left null.
    protected ItemSaleEventDiscount() {
        itemSaleEventId = null;
        itemSaleEventDate = null;
        discountType = null;
        discountSum = null;
        increaseSum = null;
        dishAmount = null;
    }

    // itemSaleEvent must be non-null because its id and date are read at once; discountEventId
    // should also be non-null, since compareTo orders by it.
    public ItemSaleEventDiscount(@org.jetbrains.annotations.NotNull ItemSaleEvent itemSaleEvent,
                                 Guid discountEventId,
                                 @org.jetbrains.annotations.NotNull DiscountType discountType,
                                 @org.jetbrains.annotations.NotNull BigDecimal sum,
                                 @org.jetbrains.annotations.NotNull BigDecimal dishAmount,
                                 boolean isDiscount,
                                 int comboAmount) {

        // Each construction draws a new Guid, so applying the same discount type to the same sale
        // event twice yields two distinct records.
        super(Guid.next());

        this.itemSaleEventId = itemSaleEvent.getId();
        // The date is stored as the event returns it, whereas setItemSaleEventDate goes through
        // DateUtils.copyDate.
        this.itemSaleEventDate = itemSaleEvent.getDate();
        this.discountEventId = discountEventId;
        this.discountType = discountType;
        // Worked example: sum 15 with isDiscount true gives discountSum 15 and increaseSum 0; with
        // isDiscount false it gives discountSum 0 and increaseSum 15.
        this.discountSum = isDiscount ? sum : BigDecimal.ZERO;
        this.increaseSum = isDiscount ? BigDecimal.ZERO : sum;
        this.dishAmount = dishAmount;
        this.isDiscount = isDiscount;
        this.comboAmount = comboAmount;
    }

    public int getItemsCount(){
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getItemSaleEventId() {
        return itemSaleEventId;
    }

    public void setItemSaleEventDate(@org.jetbrains.annotations.NotNull Date itemSaleEventDate) {
        // The loader reads this date through ISE_DATE as its timestamp key, so changing it changes
        // where the record falls in date-based loading.
        this.itemSaleEventDate = DateUtils.copyDate(itemSaleEventDate);
    }

    @org.jetbrains.annotations.NotNull
    public Date getItemSaleEventDate() {
        return itemSaleEventDate;
    }


    // Not marked non-null, but compareTo compares by this id, so a null here makes comparison
    // throw NullPointerException.
    public Guid getDiscountEventId() {
        return discountEventId;
    }

    @org.jetbrains.annotations.NotNull
    public DiscountType getDiscountType() {
        return discountType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncreaseSum() {
        return increaseSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    // Only the dish amount changes; discountSum and increaseSum keep the values set at
    // construction.
    public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    public int getComboAmount() {
        return comboAmount;
    }

    // No constructor or setter here assigns the combo fields, so they hold values only when the
    // persistence layer fills them and are null otherwise.
    @Nullable
    public String getComboName() {
        return comboName;
    }

    @Nullable
    public Guid getComboId() {
        return comboId;
    }

    @Nullable
    public String getComboGroupName() {
        return comboGroupName;
    }

    @Nullable
    public Guid getComboGroupId() {
        return comboGroupId;
    }

    @Nullable
    public ProductSize getComboSize() {
        return comboSize;
    }

    // Boolean natural order puts false before true, so a surcharge sorts before any discount
    // whatever its event id. Ties break by discount event id, then by the record's own id, so two
    // different records compare equal only if their ids match.
    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount obj) {
        return Comparator.comparing(ItemSaleEventDiscount::isDiscount, Ordering.natural())
                .thenComparing(ItemSaleEventDiscount::getDiscountEventId)
                .thenComparing(ItemSaleEventDiscount::getId)
                .compare(this, obj);
    }

    // Passes the entity class, the ISE_DATE property, an extractor that reads the sale event date,
    // and two flags as they stand to TimestampedEntityLoader.
    public static class ItemSaleEventDiscountsLoader extends TimestampedEntityLoader<ItemSaleEventDiscount> {
        protected ItemSaleEventDiscountsLoader() {
            super(
                    ItemSaleEventDiscount.class,
                    ISE_DATE,
                    entity -> entity.getItemSaleEventDate(),
                    true,
                    false
            );
        }

        @Override
        public void save(@org.jetbrains.annotations.NotNull CachedEntity entity) {
            // The cast means only ItemSaleEventDiscount instances can be saved here; any other
            // CachedEntity throws ClassCastException.
            super.updateOrMerge((ItemSaleEventDiscount) entity);
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        @Override
        public boolean isPreloadRequired() {
            return false;
        }

        @Override
        public boolean isCachedInMemory(ItemSaleEventDiscount entity) {
            // Defers to isCacheable, so every entity answers false; changing isCacheable changes
            // both answers together.
            return isCacheable();
        }
    }
}
