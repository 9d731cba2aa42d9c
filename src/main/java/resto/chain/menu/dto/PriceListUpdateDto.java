/*
 * Carries one price-list update for a target day up to a given revision, of type FULL or DIFF.
 * Item prices are split into current, expired and next maps keyed by the PriceListItemKey entity,
 * alongside a set of deleted item ids and document headers keyed by Guid. All collections start
 * empty and are returned live, so the producer fills them through the getters after construction.
 */
package resto.chain.menu.dto;

import com.google.common.base.MoreObjects;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.PriceListItemKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class PriceListUpdateDto {
    /**
     * The no-arg constructor sets this to -1.
     */
    private final int revisionTo;

    @NotNull
    private final LocalDate targetDay;

    @NotNull
    private final PriceListUpdateType updateType;

    /**
     * Lookups in this and the two maps below depend on PriceListItemKey's equals and hashCode.
     */
    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> currentPrices = new HashMap<>();

    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> expiredPrices = new HashMap<>();

    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> nextPrices = new HashMap<>();

    @NotNull
    private final Set<Guid> deletedItemIds = new HashSet<>();

    @NotNull
    private final Map<Guid, TreeMenuChangeDocumentHeaderDto> documents = new HashMap<>();

    /**
     * Leaves targetDay and updateType null despite their NotNull annotations.
     */
    @ConstructorWithoutArgs
    protected PriceListUpdateDto() {
        revisionTo = -1;
        targetDay = null;
        updateType = null;
    }

    public PriceListUpdateDto(int revisionTo, @NotNull LocalDate targetDay, @NotNull PriceListUpdateType updateType) {
        this.revisionTo = revisionTo;
        this.targetDay = targetDay;
        this.updateType = updateType;
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    @NotNull
    public LocalDate getTargetDay() {
        return targetDay;
    }

    @NotNull
    public PriceListUpdateType getUpdateType() {
        return updateType;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getCurrentPrices() {
        return currentPrices;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getExpiredPrices() {
        return expiredPrices;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getNextPrices() {
        return nextPrices;
    }

    @NotNull
    public Set<Guid> getDeletedItemIds() {
        return deletedItemIds;
    }

    @NotNull
    public Map<Guid, TreeMenuChangeDocumentHeaderDto> getDocuments() {
        return documents;
    }

    /**
     * Logs only the collection sizes, via CollectionsUtil.tryGetSize, to keep the output short.
     * The documents map is not included.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("revisionTo", revisionTo)
                .add("targetDay", targetDay)
                .add("updateType", updateType)
                .add("currentPrices", CollectionsUtil.tryGetSize(currentPrices))
                .add("expiredPrices", CollectionsUtil.tryGetSize(expiredPrices))
                .add("nextPrices", CollectionsUtil.tryGetSize(nextPrices))
                .add("deletedItems", CollectionsUtil.tryGetSize(deletedItemIds))
                .toString();
    }
}
