/*
 * Holds a customer's feedback for one delivery: the delivery id, a map of integer marks keyed by
 * Guid, and an optional free-text comment. All three are set once in the constructor and only read
 * after that.
 */
package resto.front.survey;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;

@DataClass
@FrontSourceEntity
public class CustomerOpinion extends CachedEntity {

    @NotNull
    private final Guid deliveryId;

    @NotNull
    @org.hibernate.validator.NotNull
    private final Map<Guid, Integer> marks = Maps.newHashMap();

    private final String comment;

    public int getItemsCount() {
        return 0;
    }

    public CustomerOpinion() {
        this.deliveryId = null;
        this.comment = null;
    }

    public CustomerOpinion(@NotNull Guid deliveryId,
                           @NotNull Map<Guid, Integer> marks,
                           @Nullable String comment) {
        this.deliveryId = deliveryId;
        // Entries are copied into the entity's own map, so later changes to the caller's map do
        // not reach it. getMarks, however, returns this internal map itself.
        this.marks.putAll(marks);
        this.comment = comment;
    }

    @NotNull
    public Guid getDeliveryId() {
        return deliveryId;
    }

    @NotNull
    public Map<Guid, Integer> getMarks() {
        return marks;
    }

    @Nullable
    public String getComment() {
        return comment;
    }
}
