/*
 * Declares the price list item DAO contract on top of the generic time table DAO: lookup by source
 * document, a per-day price lookup over departments and products, and a DTO form of that lookup
 * that also takes known-revision arguments.
 */
package resto.chain.menu.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;

public interface PriceListItemDao extends TimeTableItemDao<PriceListItemKey, PriceListItem> {

    /**
     * Returns the items tied to the given document.
     */
    Collection<PriceListItem> getBy(AbstractDocument<?> doc);

    /**
     * Returns items keyed by price list key for the day; null departments or products mean no
     * filter on that dimension, and getNextPrices selects items starting after the day instead of
     * those in force on it.
     */
    @NotNull
    Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices);

    /**
     * Same lookup as DTOs; in the in-memory implementation in this package, a knownRevision of 0
     * or more or a non-null knownDay throws NotImplementedException.
     */
    @NotNull
    Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices,
            int knownRevision,
            @Nullable Date knownDay);

}
