/*
 * Adds or removes a "taxCategory" value/enabled pair on each TreeMenuChangeDocument item. On
 * upgrade, every item first gets default tax fields. If a document with the same id is already
 * stored, the items are split into one copy per department, each copy takes its tax category from
 * the stored item with the matching price-list key, and the copies are merged back into department
 * groups. On downgrade, the tax fields are dropped and the items are merged again. Both merges go
 * through mergeItems and the static toXml, which renumber "num" from 0.
 */
package resto.chain.menu.compatibility;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Pair;

public class TreeMenuChangeDocumentItemTaxCategoryAdapter implements ModelChangeAdapter {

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
     * Returns false only when "items" is absent. Otherwise it returns true, including when no
     * stored document exists and only the default tax fields were added.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }

        entity.getProperty("items").getCollectionValue().forEach(item -> {
            final XMLValue taxCategory = item.getOrCreateProperty("taxCategory");
            // Each missing sub-property is filled on its own, so a partly filled taxCategory keeps
            // what it already has. The defaults are a null value and enabled=false.
            if (!taxCategory.containsProperty("value")) {
                taxCategory.createProperty("value").setStringValue(null);
            }
            if (!taxCategory.containsProperty("enabled")) {
                taxCategory.createProperty("enabled").setBooleanValue(false);
            }
        });

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        final XMLValue schedule = entity.tryGetProperty("schedule");
        // The document's own id becomes part of the lookup key only when "schedule" is present and
        // not null; otherwise that key part is null. It has to match the key built by PriceListDto
        // for the stored items.
        final Guid scheduledDocumentId = schedule != null && !schedule.isNull() ? entity.getId() : null;
        // The stored copy is read through the service-located EntityManager. When nothing is
        // stored under this id, the items are left in their original layout with just the
        // defaults.
        final TreeMenuChangeDocument existingDocument = em.get(TreeMenuChangeDocument.class, entity.getId());
        if (existingDocument != null) {
            // Налоговые категории берутся из уже сохранённого документа для каждого подразделения отдельно
            final Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> existingItems = PriceListDto.itemsToPriceListItemKeyDtosMap(existingDocument);
            final List<XMLValue> flatItems = new ArrayList<>();
            entity.getProperty("items").getCollectionValue().stream()
                    .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                    .forEach(item -> {
                        // Items with no departments, or only null-GUID departments, yield no
                        // copies and are absent from the rebuilt "items".
                        final Collection<XMLValue> departments = Optional.ofNullable(item.tryGetPropertyValue("departments", XMLValue::getCollectionValue)).orElseGet(Collections::emptyList);
                        final AtomicReference<Guid> itemId = new AtomicReference<>(item.getId());
                        departments.stream()
                                .filter(dept -> dept.getGuidValue() != null)
                                .forEach(department -> {
                                    final XMLValue flatItem = XMLValue.fromOuterXml(item.toString());
                                    // Each copy is narrowed to a single department so that its tax
                                    // category can be set per department before regrouping.
                                    flatItem.getProperty("departments").setCollectionValue(Collections.singleton(department));
                                    final Guid productId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "product");
                                    final Guid productSizeId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "productSize");
                                    // The key pairs the department GUID with the product, the
                                    // product size and the scheduled document id. Two copies of
                                    // the same item differ only in the department part.
                                    final PriceListItemKeyDto key = new PriceListItemKeyDto(department.getGuidValue(), productId, productSizeId, scheduledDocumentId);

                                    final XMLValue taxCategoryXml = flatItem.getProperty("taxCategory");
                                    final XMLValue taxCategoryValueXml = taxCategoryXml.getProperty("value");
                                    final XMLValue taxCategoryEnabledXml = taxCategoryXml.getProperty("enabled");
                                    final TreeMenuChangeDocumentItem existingItem = existingItems.get(key);
                                    // When no stored item matches, the copy keeps the tax values
                                    // it already had, which are the defaults unless the incoming
                                    // XML supplied them. A matching stored item with no raw tax
                                    // category writes an explicit null while still copying its
                                    // enabled flag.
                                    if (existingItem != null) {
                                        if (existingItem.getTaxCategory().getRaw() != null) {
                                            taxCategoryValueXml.setReferenceValue(
                                                    existingItem.getTaxCategory().getRaw().getId(),
                                                    TaxCategory.class.getSimpleName()
                                            );
                                        } else {
                                            taxCategoryValueXml.makeNull();
                                        }
                                        taxCategoryEnabledXml.setBooleanValue(existingItem.getTaxCategory().isEnabled());
                                    }

                                    // The first copy keeps the item's id and each later copy gets
                                    // a new Guid.next(). For three departments on item A, the ids
                                    // are A, G1, G2.
                                    flatItem.setId(itemId.getAndUpdate(unused -> Guid.next()));
                                    flatItems.add(flatItem);
                                });
                    });

            // Regrouping works on the tax-annotated copies, so departments rejoin only where their
            // MergedDocumentItem keys, which now include the tax fields, compare equal.
            final Collection<MergedDocumentItem> mergedItems = mergeItems(flatItems, MergedDocumentItem::new);
            entity.deleteProperty("items");
            entity.createProperty("items").setCollectionValue(toXml(mergedItems));
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }

        // Tax data is removed first so the merge below builds keys with null and false in the tax
        // positions.
        entity.getProperty("items").getCollectionValue().forEach(item -> item.tryDeleteProperty("taxCategory"));

        final Collection<MergedDocumentItem> mergedItems = mergeItems(entity.getProperty("items").getCollectionValue(), MergedDocumentItem::new);
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(toXml(mergedItems));
        return true;
    }

    /**
     * Sorting with ITEMS_COMPARATOR plus LinkedHashMap makes the output order follow the first
     * occurrence of each key in sorted order. When keys collide, the earlier item absorbs the
     * later item's departments and the later item's XML is discarded.
     */
    private <TKey extends TreeMenuChangeDocumentItemMerged> Collection<TKey> mergeItems(List<XMLValue> flatItems, Function<XMLValue, TKey> mergeKeyProvider) {
        final Map<TKey, TKey> mergedItems = new LinkedHashMap<>();
        flatItems.stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    final TKey mergedItem = mergeKeyProvider.apply(item);
                    mergedItems.merge(mergedItem, mergedItem, (existing, justCreated) -> {
                        existing.getDepartments().addAll(justCreated.getDepartments());
                        return existing;
                    });
                });
        return mergedItems.values();
    }

    /**
     * A single counter across the stream numbers the results 0, 1, 2 and so on in collection
     * order.
     */
    private static Collection<XMLValue> toXml(Collection<MergedDocumentItem> mergedItems) {
        final AtomicInteger num = new AtomicInteger(0);
        return mergedItems.stream()
                .map(mergedItem -> mergedItem.toXml(num.getAndIncrement()))
                .collect(Collectors.toList());
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "TreeMenuChangeDocumentItemTaxCategoryAdapter";
    }

    /**
     * Departments are held as Pair(GUID, XML element), so the merge collects the original
     * department elements and toXml can write them back unchanged.
     */
    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<Pair<Guid, XMLValue>, Guid, Guid, Guid, Guid, Guid> {

        @NotNull
        private final XMLValue itemAsXml;

        /**
         * A missing "taxCategory" gives null and false for the tax positions, which is the same as
         * what the other adapter passes.
         */
        MergedDocumentItem(@NotNull XMLValue itemAsXml) {
            super(
                    itemAsXml.getId(),
                    itemAsXml.tryGetProperty("departments") == null ? Collections.emptyList() : itemAsXml.tryGetProperty("departments").getCollectionValue().stream().map(department -> new Pair<>(department.getGuidValue(), department)).collect(Collectors.toList()),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "product"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "productSize"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "including"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBigDecimal(itemAsXml, "newPrice"),
                    itemAsXml.tryGetProperty("taxCategory") == null ? null : TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml.tryGetProperty("taxCategory"), "value"),
                    itemAsXml.tryGetProperty("taxCategory") == null ? false : TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml.tryGetProperty("taxCategory"), "enabled"),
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
         * Overwrites "departments" and "num" on the wrapped XML in place and returns that same
         * instance.
         */
        @NotNull
        XMLValue toXml(int num) {
            itemAsXml.tryCreateProperty("departments").setCollectionValue(
                    departments.stream()
                            .map(Pair::getSecond)
                            .collect(Collectors.toList())
            );
            itemAsXml.tryCreateProperty("num").setIntValue(num);
            return itemAsXml;
        }
    }

}
