/*
 * Maps an assignation request DTO into the service request type, and maps the service response
 * back into a response DTO, field by field. convertRequest passes each order item to
 * convertOrderItem, which in turn passes each of that item's modifiers to convertModifier. It
 * sends the optional delivery address through convertAddress. convertResponse goes the other way
 * and copies only flat fields. Every method is static and keeps no state, so the two public entry
 * points need no call order.
 */
package resto.front.deliveryExternalAssignation.converter;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.deliveryExternalAssignation.data.Address;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalRequest;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalResponse;
import resto.front.deliveryExternalAssignation.data.OrderItem;
import resto.front.deliveryExternalAssignation.data.OrderItemModifier;
import resto.front.deliveryExternalAssignation.dto.AssignationAddress;
import resto.front.deliveryExternalAssignation.dto.AssignationOrderItem;
import resto.front.deliveryExternalAssignation.dto.AssignationOrderItemModifier;
import resto.front.deliveryExternalAssignation.dto.AssignationRequest;
import resto.front.deliveryExternalAssignation.dto.AssignationResponse;

/**
 * Convert request and response objects between assignation DTOs and service data types.
 */
public class DeliveryExternalAssignationConverter {

    /**
     * Builds a new service request on each call. Items, modifiers and the address become new
     * objects, while the date string, the sums and the terminal id are stored as the same
     * references the DTO getters return. A null request, or a null order-item collection, throws
     * NullPointerException before anything is returned.
     */
    @NotNull
    public static AssignDeliveryToTerminalRequest convertRequest(AssignationRequest request) {
        AssignDeliveryToTerminalRequest serviceRequest = new AssignDeliveryToTerminalRequest();
        // The converted list keeps the DTO's item order. An empty item collection yields an empty
        // list rather than null, which fits the required orderItems field.
        List<OrderItem> orderItems = Lists.newArrayList();
        for (AssignationOrderItem orderItem : request.getOrderItems()) {
            orderItems.add(convertOrderItem(orderItem));
        }
        serviceRequest.setOrderItems(orderItems);
        serviceRequest.setCourierDelivery(request.isCourierDelivery());
        // A missing address stays null because the target field accepts null. For example, a
        // request with no address gives a service request whose getDeliveryAddress() is null.
        serviceRequest.setDeliveryAddress(convertAddress(request.getDeliveryAddress()));
        serviceRequest.setDeliveryDate(request.getDeliveryDate());
        serviceRequest.setDeliverySum(request.getDeliverySum());
        serviceRequest.setDiscountSum(request.getDiscountSum());
        serviceRequest.setForVerifying(request.isForVerifying());
        serviceRequest.setSelectedDeliveryTerminalId(request.getSelectedDeliveryTerminalId());
        return serviceRequest;
    }

    /**
     * Copies the seven result fields one to one, with no checks. A rejected response keeps its
     * reject cause, and a null terminal id, address id or coordinate is handed to the DTO setter
     * unchanged.
     */
    @NotNull
    public static AssignationResponse convertResponse(AssignDeliveryToTerminalResponse serviceResponse) {
        AssignationResponse assignationResponse = new AssignationResponse();
        assignationResponse.setAllowed(serviceResponse.isAllowed());
        assignationResponse.setRejectCause(serviceResponse.getRejectCause());
        assignationResponse.setDeliveryDurationInMinutes(serviceResponse.getDeliveryDurationInMinutes());
        assignationResponse.setDeliveryTerminalId(serviceResponse.getDeliveryTerminalId());
        assignationResponse.setAddressId(serviceResponse.getAddressId());
        assignationResponse.setLatitude(serviceResponse.getLatitude());
        assignationResponse.setLongitude(serviceResponse.getLongitude());
        return assignationResponse;
    }

    /**
     * The contract annotation tells null-aware tooling that a null DTO gives a null result. A
     * non-null DTO gives a new Address with raw, city, street, building and house copied without
     * any checks at this layer.
     */
    @Nullable
    @Contract("null -> null")
    private static Address convertAddress(@Nullable AssignationAddress addressDto) {
        if (addressDto == null) {
            return null;
        }
        Address address = new Address();
        address.setRaw(addressDto.getRaw());
        address.setCity(addressDto.getCity());
        address.setStreet(addressDto.getStreet());
        address.setBuilding(addressDto.getBuilding());
        address.setHouse(addressDto.getHouse());
        return address;
    }

    /**
     * Creates one OrderItem per DTO item. The modifiers are rebuilt into a new list in DTO order,
     * so an item with two modifiers gets a list of two converted modifiers. A null modifier
     * collection throws NullPointerException in the loop.
     */
    @NotNull
    private static OrderItem convertOrderItem(AssignationOrderItem orderItemDto) {
        OrderItem orderItem = new OrderItem();
        orderItem.setId(orderItemDto.getId());
        orderItem.setProduct(orderItemDto.getProduct());
        orderItem.setAmount(orderItemDto.getAmount());
        List<OrderItemModifier> modifiers = Lists.newArrayList();
        for (AssignationOrderItemModifier modifierDto : orderItemDto.getModifiers()) {
            modifiers.add(convertModifier(modifierDto));
        }
        orderItem.setModifiers(modifiers);
        return orderItem;
    }

    /**
     * Copies only id, product and amount, since a modifier has no nested collection to convert.
     */
    @NotNull
    private static OrderItemModifier convertModifier(AssignationOrderItemModifier modifierDto) {
        OrderItemModifier modifier = new OrderItemModifier();
        modifier.setId(modifierDto.getId());
        modifier.setProduct(modifierDto.getProduct());
        modifier.setAmount(modifierDto.getAmount());
        return modifier;
    }
}
