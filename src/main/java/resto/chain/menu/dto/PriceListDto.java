/*
 * Holds a menu change document's header together with its price-list items, keyed by department,
 * product, optional size and optional scheduled document. The items map starts empty and is handed
 * out live by getItems, so callers fill it after construction. The static helper turns a change
 * document's items into a key-to-item map with one entry per department.
 */
package resto.chain.menu.dto;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.db.DataClass;

@DataClass
public class PriceListDto extends TreeMenuChangeDocumentHeaderDto {
    
    /**
     * A linked map keeps entries in the order callers insert them.
     */
    @NotNull
    private final Map<PriceListItemKeyDto, PriceListItemDto> items = Maps.newLinkedHashMap();
    
    /**
     * Header fields come from the superclass no-arg constructor, which gives a fresh id and empty
     * number and name.
     */
    protected PriceListDto() {
    }

    public PriceListDto(@NotNull TreeMenuChangeDocument document) {
        super(document);
    }

    @NotNull
    public Map<PriceListItemKeyDto, PriceListItemDto> getItems() {
        return items;
    }

    /**
     * Example: an item with departments D1 and D2, product P, no size, in an unscheduled document
     * yields keys (D1,P,null,null) and (D2,P,null,null), both mapped to that item. An item with no
     * departments adds nothing, and a later item with an equal key replaces the earlier one.
     */
    @NotNull
    public static Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> itemsToPriceListItemKeyDtosMap(
            TreeMenuChangeDocument document) {
        // A plain HashMap, so unlike the items map this result keeps no order.
        Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> result = new HashMap<>();

        // One key per department; the document id is part of the key only for scheduled documents
        document.getItems()
                .forEach(
                        item ->
                                item.getDepartments()
                                        .stream()
                                        .map(
                                                department ->
                                                        new PriceListItemKeyDto(
                                                                department.getId(),
                                                                item.getProduct().getId(),
                                                                (item.getProductSize() == null) ?
                                                                        null : item.getProductSize().getId(),
                                                                (document.getSchedule() == null) ?
                                                                        null : document.getId()
                                                        )
                                        )
                                        .forEach(key -> result.put(key, item))
                );
        return result;
    }
}
