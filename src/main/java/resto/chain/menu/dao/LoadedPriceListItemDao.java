/*
 * Keeps price list items in memory and answers price lookups through two indexed views that the
 * constructor registers on the entity manager: one by department with a date for range searches,
 * one by document id. A day lookup walks each requested department (all indexed departments when
 * none are given). For each department it keeps one item per key: the latest item still in force
 * on the day, or, in next-price mode, the first item found that starts after the day. It then
 * merges the departments into one map. The DTO variant wraps that same map in a lazy
 * value-converting view.
 */
package resto.chain.menu.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

@ServiceContext(RestoContexts.AEM)
public class LoadedPriceListItemDao extends LoadedTimeTableItemDao<PriceListItemKey, PriceListItem> implements PriceListItemDao {

    /**
     * Department index over all items (alwaysTrue filter); its Date type is the value that
     * searchRange compares, taken from each item's date-from, with null dates ordered first.
     */
    private final IndexedView<PriceListItem, DepartmentEntity, Date> indexByDepartment = new DefaultIndexedView<>(
            "PriceListItem_department",
            PriceListItem.FUNCTION_DEPARTMENT,
            IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(),
            Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
            PriceListItem.FUNCTION_DATE_FROM, Ordering.natural().nullsFirst()
    );

    /**
     * Document index over all items, looked up by exact equality on the item's document id with
     * the EQUALITY_NOTNULL strategy.
     */
    private final IndexedView<PriceListItem, Guid, Guid> indexByDocumentId = new DefaultIndexedView<>(
            "PriceListItem_document",
            DocumentBasedTimeTableItem.FUNCTION_DOCUMENT_ID,
            IndexHashingStrategy.EQUALITY_NOTNULL,
            Predicates.alwaysTrue(),
            Entity.FUNCTION_ID, Ordering.natural(),
            Entity.FUNCTION_ID, Ordering.natural()
    );


    /**
     * Both views are added to the entity manager for PriceListItem during construction, so they
     * are in place before any lookup method here reads them.
     */
    public LoadedPriceListItemDao(AbstractMemoryEntityManager entityManager) {
        super(PriceListItem.class, entityManager);
        entityManager.addIndexedView(PriceListItem.class, indexByDepartment);
        entityManager.addIndexedView(PriceListItem.class, indexByDocumentId);
    }


    @Override
    public Collection<PriceListItem> getBy(AbstractDocument<?> doc) {
        // Returns every item whose document id equals doc's id; doc must be non-null because its
        // id is read directly.
        return indexByDocumentId.getAll(doc.getId());
    }

    @NotNull
    @Override
    public Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices) {
        //noinspection ConstantConditions
        if (day == null) throw new IllegalArgumentException();
        // The day is checked against the entity manager's period before any index is searched.
        entityManager.assertDateInPeriod(day);
        // Delegates to the multi-department overload; a null departments argument makes it scan
        // every department key in the index.
        Map<PriceListItemKey, PriceListItem> productsPricesByImpl = getProductsPricesByImpl(
                indexByDepartment, day, departments, products, getNextPrices);
        //noinspection ConstantConditions
        if (productsPricesByImpl == null) throw new IllegalStateException();
        return productsPricesByImpl;
    }

    @NotNull
    @Override
    public Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices,
            int knownRevision,
            @Nullable Date knownDay
    ) {
        //noinspection ConstantConditions
        if (day == null) throw new IllegalArgumentException();
        // Only full requests are served: a knownRevision of 0 or more, or any knownDay, is treated
        // as an incremental request and throws.
        if (knownRevision >= 0 || knownDay != null) {
            throw new NotImplementedException("in-memory revision update request not implemented");
        }
        Map<PriceListItemKey, PriceListItem> items = getPriceListsItemsBy(day, departments, products, getNextPrices);
        // Guava's transformValues returns a view that builds a PriceListItemDto on each value
        // access rather than copying the items map.
        final Map<PriceListItemKey, PriceListItemDto> map = Maps.transformValues(items, PriceListItemDto::new);
        //noinspection ConstantConditions
        if (map == null) throw new IllegalStateException();
        return map;
    }

    /**
     * Merges per-department results in department order; a null departments argument means every
     * department currently present in the index.
     */
    protected static <TItem extends KeyedTimeTableItem<PriceListItemKey>> Map<PriceListItemKey, TItem> getProductsPricesByImpl(
            @NotNull IndexedView<TItem, DepartmentEntity, Date> byDepartment,
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices) {
        //noinspection ConstantConditions
        if (byDepartment == null) throw new IllegalArgumentException();
        //noinspection ConstantConditions
        if (day == null) throw new IllegalArgumentException();

        final Collection<DepartmentEntity> departmentsToLook = departments == null ? byDepartment.getKeySet() : departments;

        // A linked map keeps entries in the order the departments were visited.
        Map<PriceListItemKey, TItem> result = Maps.newLinkedHashMap();
        for (DepartmentEntity department : departmentsToLook) {
            Map<PriceListItemKey, TItem> prices =
                    getProductsPricesByImpl(byDepartment, day, department, products, getNextPrices);
            // If two departments yield the same key, the later department's item replaces the
            // earlier one.
            result.putAll(prices);
        }
        return result;
    }


    /**
     * Single-department lookup: picks at most one item per key from the department index for the
     * given day.
     */
    @NotNull
    protected static <TItem extends KeyedTimeTableItem<PriceListItemKey>> Map<PriceListItemKey, TItem> getProductsPricesByImpl(
            @NotNull IndexedView<TItem, DepartmentEntity, Date> byDepartment,
            @NotNull Date day,
            @NotNull DepartmentEntity department,
            @Nullable Set<Product> products,
            boolean getNextPrices) {
        //noinspection ConstantConditions
        if (byDepartment == null) throw new IllegalArgumentException();
        //noinspection ConstantConditions
        if (day == null) throw new IllegalArgumentException();
        //noinspection ConstantConditions
        if (department == null) throw new IllegalArgumentException();

        List<TItem> items;
        // Next-price mode takes only items whose date is strictly after the day, so an item
        // starting on the day itself is excluded.
        if (getNextPrices) {
            items = new ArrayList<>(byDepartment.searchRange(department,
                    IntervalCriteria.greaterThan(day)));
        } else {
            // Current-price mode takes items whose date is on or before the day, including one
            // starting exactly on the day.
            items = new ArrayList<>(byDepartment.searchRange(department,
                    IntervalCriteria.lessOrEqualsThan(day)));
            // latest items first, so the first one per key wins
            Collections.reverse(items);
        }

        // A plain hash map, so the order of the returned entries is not defined.
        Map<PriceListItemKey, TItem> priceListItemMap = Maps.newHashMap();

        // An item is skipped if a product filter is given and does not contain its product, or, in
        // current-price mode, if it ended on or before the day. Example: for day 10, an item
        // running from 1 to 5 is skipped and one running from 3 to 20 is kept.
        for (TItem item : items) {
            if ((products != null && !products.contains(item.getKey().getProduct())) ||
                    !getNextPrices && DateUtils.isBeforeOrEqual(item.getDateTo(), day)) {
                continue;
            }

            PriceListItemKey key = item.getKey();
            // The first surviving item per key wins; in current-price mode the list was reversed,
            // so that is the latest one starting on or before the day.
            if (!priceListItemMap.containsKey(key))
                priceListItemMap.put(key, item);
        }

        //noinspection ConstantConditions
        if (priceListItemMap == null) throw new IllegalStateException();
        return priceListItemMap;
    }

}
