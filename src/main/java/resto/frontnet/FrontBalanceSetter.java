/*
 * Carries one request to change the sale limits held by FrontBalances, which reads it in
 * setAmount. When relative is true, the stopListItem amount is added to an existing entry for the
 * product and size key. Otherwise removeFromStop chooses between removing that key and putting
 * stopListItem under it; a null productId with removeFromStop clears the whole list. groupId
 * selects the per-group list when group lists are in use.
 */
package resto.frontnet;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.utils.math.Decimal;

@DataClass
@FrontSourceEntity
public class FrontBalanceSetter extends CachedEntity {
    @Nullable
    private Guid productId;

    @Nullable
    private Guid productSizeId;

    @DefaultNull
    private StopListItem stopListItem;

    private boolean removeFromStop;

    @Nullable
    private Guid groupId;

    /**
     * Defaults to false, so an absolute set is done unless setRelative(true) is called.
     */
    @DefaultBool(false)
    private boolean relative;

    public FrontBalanceSetter() {
    }

    public FrontBalanceSetter(@Nullable Guid groupId, @Nullable Guid productId, @Nullable Guid productSizeId,
                              BigDecimal amount) {
        this.groupId = groupId;
        this.productId = productId;
        this.productSizeId = productSizeId;
        // For a relative setter this amount is a delta: an entry of 5 with an amount of -2 becomes
        // 3.
        stopListItem = new StopListItem(Decimal.valueOf(amount));
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @Nullable
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    public StopListItem getStopListItem() {
        return stopListItem;
    }

    public boolean isRemoveFromStop() {
        return removeFromStop;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }

    public void setGroupId(@Nullable Guid groupId) {
        this.groupId = groupId;
    }

    public boolean isRelative() {
        return relative;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }
}
