/*
 * Groups item sale events by the delivery, or by the banquet reservation, they belong to. Each map
 * keeps its keys in first-insertion order and each list keeps events in the order they were added.
 */
package resto.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import resto.back.sales.ItemSaleEvent;
import resto.db.DataClass;
import resto.front.delivery.DeliveryDto;
import resto.front.reserve.ReserveDto;

/**
 * Продажи блюд, разнесённые по доставкам и банкетам.
 */
@DataClass
public class BanquetDeliveryDishesReportInfo {

    private Map<DeliveryDto, List<ItemSaleEvent>> deliveryItemSaleEvents = new LinkedHashMap<>();

    private Map<ReserveDto, List<ItemSaleEvent>> banquetItemSaleEvents = new LinkedHashMap<>();

    public Map<DeliveryDto, List<ItemSaleEvent>> getDeliveryItemSaleEvents() {
        return deliveryItemSaleEvents;
    }

    public Map<ReserveDto, List<ItemSaleEvent>> getBanquetItemSaleEvents() {
        return banquetItemSaleEvents;
    }

    public void addDeliveryItemSaleEvents(DeliveryDto delivery, ItemSaleEvent itemSaleEvent) {
        // computeIfAbsent creates the list on the first event for a delivery; later events for an
        // equal key, as judged by DeliveryDto's equals and hashCode, go into that same list.
        deliveryItemSaleEvents.computeIfAbsent(delivery, d -> new ArrayList<>()).add(itemSaleEvent);
    }

    public void addBanquetItemSaleEvents(ReserveDto banquet, ItemSaleEvent itemSaleEvent) {
        banquetItemSaleEvents.computeIfAbsent(banquet, b -> new ArrayList<>()).add(itemSaleEvent);
    }
}
