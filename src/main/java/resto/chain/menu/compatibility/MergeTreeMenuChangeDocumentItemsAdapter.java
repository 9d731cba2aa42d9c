/*
 * Converts the items of a TreeMenuChangeDocument between two XML layouts: one with a single
 * "department" reference per item, and one with a "departments" collection per item. upgrade sorts
 * the items with ITEMS_COMPARATOR, wraps each in a MergedDocumentItem and collapses equal keys
 * into one item whose department list is the union of theirs. downgrade does the reverse: it turns
 * every item into one copy per department. Both directions replace the whole "items" property and
 * renumber "num" from 0 across the new list.
 */
package resto.chain.menu.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.replication.conversion.ModelChangeAdapter;

public class MergeTreeMenuChangeDocumentItemsAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    /**
     * Returns false and leaves the entity untouched when it has no "items" property; otherwise it
     * always returns true.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }

        // Позиции, отличающиеся только подразделением, объединяются в одну со списком подразделений
        final Map<MergedDocumentItem, MergedDocumentItem> mergedItems = new LinkedHashMap<>();
        entity.getProperty("items").getCollectionValue().stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    final MergedDocumentItem mergedItem = new MergedDocumentItem(item);
                    // Keys are compared by the MergedDocumentItem base class's equality. On a
                    // match the first item seen is kept and the new item's department is appended
                    // to it, so the surviving XML is the first one in comparator order. The other
                    // items' XML is dropped except for their department element.
                    mergedItems.merge(mergedItem, mergedItem, (existing, justCreated) -> {
                        existing.getDepartments().addAll(justCreated.getDepartments());
                        return existing;
                    });
                });
        // The counter is shared across the stream, so the merged items get "num" 0, 1, 2 and so on
        // in LinkedHashMap insertion order.
        final AtomicInteger num = new AtomicInteger(0);
        // The old property is deleted before the new one is created, so the new collection holds
        // only the merged items.
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(
                mergedItems.values().stream()
                        .map((MergedDocumentItem mergedItem) -> mergedItem.toNewFormat(num.getAndIncrement()))
                        .collect(Collectors.toList())
        );
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }

        // Каждая позиция разворачивается в отдельную позицию на каждое подразделение
        final List<XMLValue> flatItems = new ArrayList<>();
        // One counter runs over all expanded copies, so "num" stays continuous across items. For
        // example, items with 2 and 3 departments yield num 0 to 4.
        final AtomicInteger num = new AtomicInteger(0);
        entity.getProperty("items").getCollectionValue().stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    // An item without "departments", or whose departments all have a null GUID,
                    // produces no copies and so disappears from the result.
                    final Collection<XMLValue> departments = Optional.ofNullable(item.tryGetPropertyValue("departments", XMLValue::getCollectionValue)).orElseGet(Collections::emptyList);
                    // getAndUpdate hands out the current id and stores a fresh Guid.next() for the
                    // next call. For an item with id A and three departments, the copies get A,
                    // then G1, then G2, so only the first copy keeps the original id.
                    final AtomicReference<Guid> itemId = new AtomicReference<>(item.getId());
                    departments.stream()
                            .filter((dept) -> dept.getGuidValue() != null)
                            .forEach(department -> {
                                // The copy is made by reparsing the item's XML text, so edits to
                                // one copy do not change the item or its other copies.
                                final XMLValue flatItem = XMLValue.fromOuterXml(item.toString());
                                // The single "department" is written as a reference that carries
                                // the element's concrete class name, and only then is the
                                // collection removed.
                                flatItem.createProperty("department").setReferenceValue(department.getGuidValue(), department.tryGetConcreteClassName());
                                flatItem.deleteProperty("departments");
                                flatItem.tryCreateProperty("num").setIntValue(num.getAndIncrement());
                                flatItem.setId(itemId.getAndUpdate(unused -> Guid.next()));
                                flatItems.add(flatItem);
                            });
                });
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(flatItems);
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "MergeTreeMenuChangeDocumentItemsAdapter";
    }

    /**
     * Wraps one XML item as a merge key and keeps the XML itself so that toNewFormat can rewrite
     * and return it.
     */
    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<XMLValue, Guid, Guid, Guid, Guid, Guid> {

        @NotNull
        private final XMLValue itemAsXml;

        MergedDocumentItem(@NotNull XMLValue itemAsXml) {
            // The department list is empty when there is no "department" property; otherwise it
            // holds that one XML element. The null and false arguments sit in the positions that
            // the tax-category adapter fills from "taxCategory".
            super(
                    itemAsXml.getId(),
                    itemAsXml.tryGetProperty("department") == null ? Collections.emptyList() : Lists.newArrayList(itemAsXml.tryGetProperty("department")),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "product"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "productSize"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "including"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBigDecimal(itemAsXml, "newPrice"),
                    null,
                    false,
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "cookingPlaceType"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isDishOfDay"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isFlyerProgram"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "pricesForCategories", BigDecimal.class),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "includeForCategories", boolean.class),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "containerId")
            );
            this.itemAsXml = itemAsXml;
        }

        /**
         * Mutates and returns the wrapped XML itself rather than a copy. It replaces "department"
         * with the accumulated "departments" list and sets "num".
         */
        @NotNull
        XMLValue toNewFormat(int num) {
            itemAsXml.tryCreateProperty("departments").setCollectionValue(
                    departments
            );
            itemAsXml.tryDeleteProperty("department");
            itemAsXml.tryCreateProperty("num").setIntValue(num);
            return itemAsXml;
        }
    }
}
