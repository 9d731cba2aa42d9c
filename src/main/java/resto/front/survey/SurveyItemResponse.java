/*
 * Stores one answer to a survey item as a persistent entity. It holds a required SurveyItem
 * reference, an optional delivery order id and a mark. The full constructors set the mark through
 * setMark, so only 0 and 100 can be stored. The no-arg and id-only constructors leave the item
 * null and the mark at its default 0. The Property constants name the deliveryOrderId and
 * surveyItem fields for typed property access.
 */
package resto.front.survey;

import java.util.UUID;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.upgrade.FillFactorGroup;

/**
 * Ответ на пункт анкеты
 */

@Entity
@AccessType("field")
@DataClassEntityField
@TableIndexes(
        value = {
                @TableIndex(columnNames = {"deliveryOrderId", "deliveryid"})
        },
        fillFactor = FillFactorGroup.SPARSE
)
@DependsOn(SurveyItem.class)
public class SurveyItemResponse extends resto.db.Entity {

    public static final Property<Guid> DELIVERY_ORDER_ID = new Property<>("deliveryOrderId");

    public static final Property<SurveyItem> SURVEY_ITEM = new Property<>("surveyItem");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid deliveryOrderId;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private SurveyItem surveyItem;

    @NotNull
    private int mark; // оценка должна быть проинициализирована!

    @ConstructorWithoutArgs
    public SurveyItemResponse() {
        surveyItem = null;
    }

    public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id) {
        super(id);
        surveyItem = null;
    }

    public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id,
                              @org.jetbrains.annotations.NotNull SurveyItem surveyItem,
                              int mark) {
        super(id);
        this.surveyItem = surveyItem;
        // This goes through setMark rather than a plain assignment, so a mark of 50, for example,
        // throws IllegalArgumentException from the constructor.
        setMark(mark);
    }

    public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id, @Nullable Guid deliveryOrderId,
                              @org.jetbrains.annotations.NotNull SurveyItem surveyItem,
                              int mark) {
        // The call delegates first, so the item and mark are set and checked, then adds the
        // delivery order id, which may be null.
        this(id, surveyItem, mark);
        this.deliveryOrderId = deliveryOrderId;
    }

    @Nullable
    public Guid getDeliveryOrderId() {
        return deliveryOrderId;
    }

    @org.jetbrains.annotations.NotNull
    public SurveyItem getSurveyItem() {
        return surveyItem;
    }

    public int getMark() {
        return mark;
    }

    // Both this method and getSurveyItemId dereference surveyItem, so it must be set first. The
    // no-arg and id-only constructors leave it null until setSurveyItem is called.
    public SurveyType getSurveyItemType() {
        return surveyItem.getType();
    }

    @org.jetbrains.annotations.NotNull
    public UUID getSurveyItemId() {
        return surveyItem.getId().toUUID();
    }

    public void setDeliveryOrderId(@Nullable Guid deliveryOrderId) {
        this.deliveryOrderId = deliveryOrderId;
    }

    public void setSurveyItem(@org.jetbrains.annotations.NotNull SurveyItem surveyItem) {
        this.surveyItem = surveyItem;
    }

    public void setMark(int mark) {
        // допустимы только оценки 0 и 100
        if (mark != 0 && mark != 100) {
            // Any other value, such as 1 or 50, is rejected, and the current mark stays unchanged.
            throw new IllegalArgumentException(String.format("Not supported mark value: %d.", mark));
        }
        this.mark = mark;
    }
}
