/*
 * Modifier line tied to a parent order item, tracking deletion with its own flag and falling back
 * to the parent's cooking place when its dish has none.
 */
package resto.front.order;

import org.apache.commons.beanutils.BeanPredicate;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;

import resto.back.store.Product;
import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ChoiceOrderItem extends OrderEntry implements Cloneable {

    private boolean deleted = false;

    private OrderItem parent;

    protected ChoiceOrderItem() { }

    /**
     * No parent is set, so isRequired is false.
     */
    public ChoiceOrderItem(Product dish) {
        super(Guid.next(), dish);
    }

    public ChoiceOrderItem(Product dish, Guid id, OrderItem parent) {
        super(id, dish);
        this.parent = parent;
    }

    @Override
    public ChoiceOrderItem deepClone(Guid newId) {
        return (ChoiceOrderItem)super.deepClone(newId);
    }

    /**
     * setDeleted throws when already flagged, so a repeat call fails before the flag changes.
     */
    public void markDeleted(OrderDeletionMethod method) {
        super.setDeleted(method);
        deleted = true;
    }

    /**
     * Resets method and flag, allowing markDeleted again.
     */
    public void undoDeletion() {
        delMethod = null;
        deleted = false;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean shouldWriteoff() {
        // Live items are always written off; deleted ones per their method, e.g. nowo_dm false,
        // cafe_dm true, none false.
        return !deleted || (delMethod != null && delMethod.isShouldWriteoff());
    }

    public boolean isRequired() {
        if (parent == null) {
            return false;
        }
        // Looks for a modifier entry of the parent dish whose modifier bean property equals this
        // dish and whose required property is true; no parent means false.
        return CollectionUtils.exists(parent.getDish().getModifiers(), PredicateUtils.andPredicate(
                new BeanPredicate("modifier", PredicateUtils.equalPredicate(getDish())),
                new BeanPredicate("required", PredicateUtils.equalPredicate(true))));
    }

    public OrderItem getParent() {
        return parent;
    }

    @Override
    public CookingPlaceType getCookingPlaceType() {
        CookingPlaceType placeType = getDish().getCookingPlaceType();
        if (placeType != null) {
            return placeType;
        }
        /* На случай если у модификатора тип приготовления не задан,
        * нужно воспользоваться ТК основного блюда (parent.getCookingPlaceType()).
        * */
        return parent != null ? parent.getCookingPlaceType() : null;
    }

    @Override
    protected String toStringOverride() {
        return "ChoiceOrderItem[" +
            getId() + "," +
            getDish() + "," +
            getAmount() +
            ", deleted:" + deleted +
            "]";
    }
}
