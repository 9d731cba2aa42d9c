/*
 * Compares two enum versions. It applies the class-level checks and also compares the enum values,
 * ignoring their order. It reports no field children, so compare, validate and the change
 * description never descend below the enum itself.
 */
package resto.model.compare;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.EnumInfo;

/**
 * Declares changes in enum compared to another verson
 */
public class EnumChangeInfo extends ClassChangeInfo {
    public EnumChangeInfo(EnumInfo currentItemInfo, EnumInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    public EnumInfo getCurrentItemInfo() {
        // The cast holds because the only constructor takes EnumInfo on both sides.
        return (EnumInfo) super.getCurrentItemInfo();
    }

    @Override
    public EnumInfo getNewItemInfo() {
        return (EnumInfo) super.getNewItemInfo();
    }

    @Override
    @NotNull
    protected ChangeStatus localCompare() {
        ChangeStatus status = super.localCompare();
        // Value order is ignored: [A, B] against [B, A] stays NOT_CHANGED, while adding C gives
        // CHANGED.
        if (status == ChangeStatus.NOT_CHANGED
                && !CollectionUtils.isEqualCollection(getCurrentItemInfo().getValues(), getNewItemInfo().getValues())) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    public Collection<FieldChangeInfo> getSubItems() {
        // The empty set replaces the cached field pairs of the parent class.
        return Collections.emptySet();
    }
}
