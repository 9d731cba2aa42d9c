/*
 * Translates between the front-side DTOs and the data objects sent to and received from the
 * logistics service. There are two request paths. One builds a single batch request holding every
 * order and courier. The other splits a come-back-time request into one request per courier/order
 * pair. Both read the stored LogisticsSettings singleton through the service locator, pass its
 * maximum delay into order conversion to widen each delivery time into a window, and build service
 * settings from it. Response converters map routes, legs, order errors and error codes back to
 * DTOs. Private convert overloads handle the nested types, and several of them return null for
 * null input.
 */
package resto.front.deliveryLogistics.converter;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersRequest;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersResponse;
import resto.front.deliveryLogistics.data.Courier;
import resto.front.deliveryLogistics.data.Leg;
import resto.front.deliveryLogistics.data.LogisticsAddress;
import resto.front.deliveryLogistics.data.LogisticsOrder;
import resto.front.deliveryLogistics.data.OrderError;
import resto.front.deliveryLogistics.data.OrderErrorType;
import resto.front.deliveryLogistics.data.RequestErrorType;
import resto.front.deliveryLogistics.data.Route;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersRequestDto;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersResponseDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeRequestDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeResponseDto;
import resto.front.deliveryLogistics.dto.CourierDto;
import resto.front.deliveryLogistics.dto.LegDto;
import resto.front.deliveryLogistics.dto.LogisticAddressDto;
import resto.front.deliveryLogistics.dto.OrderDto;
import resto.front.deliveryLogistics.dto.OrderErrorDto;
import resto.front.deliveryLogistics.dto.RouteDto;
import resto.licensing.LicenseService;

/**
 * Предоставляет методы для конвертации объектов.
 */
public class DeliveryLogisticsConverter {
    /**
     * Конвертирует фронтовский запрос в запрос к сервису логистики.
     */
    public static AssignCouriersToOrdersRequest convert(AssignCouriersToOrdersRequestDto assignCouriersToOrdersRequestDto) {
        AssignCouriersToOrdersRequest assignCouriersToOrdersRequest = new AssignCouriersToOrdersRequest();
        // Settings are read once and shared by every order in the batch, so all delivery windows
        // use the same delay.
        LogisticsSettings settings = RestoServiceLocator.get(EntityManager.class).getSingleton(LogisticsSettings.class);
        List<LogisticsOrder> orders = Lists.newArrayList();
        // Each order gets a window of plus or minus the maximum delay around its delivery time.
        // For example, 12:00 with a delay of 15 gives 11:45 to 12:15.
        orders.addAll(assignCouriersToOrdersRequestDto.getOrders().stream()
                .map(orderDto -> convert(orderDto, settings.getMaximumTimeDelayInMinute()))
                .collect(Collectors.toList()));
        List<Courier> couriers = Lists.newArrayList();
        couriers.addAll(assignCouriersToOrdersRequestDto.getCouriers().stream()
                .map(DeliveryLogisticsConverter::convert)
                .collect(Collectors.toList()));
        assignCouriersToOrdersRequest.setOrders(orders);
        assignCouriersToOrdersRequest.setCouriers(couriers);
        // The terminal address from the DTO becomes the storage address of the service settings.
        LogisticsAddress address = new LogisticsAddress(assignCouriersToOrdersRequestDto.getTerminalAddress());
        assignCouriersToOrdersRequest.setSettings(convert(settings, address));
        return assignCouriersToOrdersRequest;
    }

    /**
     * Конвертирует фронтовский запрос для получения информации о времени на которое курьер вернётся для следующей доставки
     * в несколько запросов к сервису логистики.
     */
    public static List<AssignCouriersToOrdersRequest> convert(CourierComeBackTimeRequestDto request){
        // One request is produced per map entry, in the map's iteration order, so the result has
        // exactly as many requests as the map has pairs.
        List<AssignCouriersToOrdersRequest> requestsToLogisticsService = Lists.newArrayList();

        LogisticsSettings logisticsSettings = RestoServiceLocator.get(EntityManager.class).getSingleton(LogisticsSettings.class);

        request.getCouriersWithOrder().forEach((courierDto, orderDto) -> {
            AssignCouriersToOrdersRequest currentRequest = new AssignCouriersToOrdersRequest();

            // The two addresses are swapped relative to the batch path. The order's own address
            // becomes the storage address, and the order is then re-addressed to the terminal. Its
            // single leg therefore ends at the terminal, and convertToCourierComeBackTimeResponse
            // reads that leg's time as the come-back time. If the order DTO has no address, the
            // storage address is null.
            resto.front.deliveryLogistics.data.LogisticsSettings settings = convert(logisticsSettings, convert(orderDto.getAddress()));
            LogisticsOrder order = convert(orderDto, logisticsSettings.getMaximumTimeDelayInMinute());
            // This must run after convert(orderDto, ...), which sets the order's address from the
            // DTO; otherwise that assignment would overwrite the terminal address.
            order.setAddress(new LogisticsAddress(request.getTerminalAddress()));

            Courier courier = convert(courierDto);

            // Arrays.asList gives fixed-size single-element lists, so each request carries one
            // order and one courier.
            currentRequest.setOrders(Arrays.asList(order));
            currentRequest.setCouriers(Arrays.asList(courier));
            currentRequest.setSettings(settings);

            requestsToLogisticsService.add(currentRequest);
        });
        return requestsToLogisticsService;
    }

    /**
     * Конвертирует настройки логистики в настройки для сервиса логистики.
     */
    public static resto.front.deliveryLogistics.data.LogisticsSettings convert(@NotNull LogisticsSettings logisticsSettings,
                                                                      @NotNull LogisticsAddress terminalAddress){
        // A new service settings object is built on each call, so the come-back-time path gets a
        // distinct storage address per pair.
        resto.front.deliveryLogistics.data.LogisticsSettings settings = new resto.front.deliveryLogistics.data.LogisticsSettings();
        settings.setMaxCourierWeight(logisticsSettings.getMaxCourierWeight());
        // Stored minutes become a Joda Period; for example, 10 gives a ten-minute period.
        settings.setOrderUnloadingTime(new Period().withMinutes(logisticsSettings.getOrderUnloadingTimeInMinute()));
        // The enum is sent as its integer id, not the enum itself.
        settings.setExceedingStrategy(logisticsSettings.getExceedingStrategy().getId());
        // The client id is the CRM id of the current department, obtained from the licence
        // service.
        settings.setClientId(LicenseService.processAndGetCrmIdOfCurrentDepartment());
        settings.setUsePredictedTime(logisticsSettings.isUsePredictedTime());
        settings.setStorageAddress(terminalAddress);
        return settings;
    }

    /**
     * Конвертирует ответ сервиса логистики во фронтовский ответ на запрос потребителя.
     */
    public static AssignCouriersToOrdersResponseDto convert(AssignCouriersToOrdersResponse assignCouriersToOrdersResponse) {
        AssignCouriersToOrdersResponseDto assignCouriersToOrdersResponseDto = new AssignCouriersToOrdersResponseDto();
        assignCouriersToOrdersResponseDto.setError(assignCouriersToOrdersResponse.getError());
        // The numeric error code is mapped to the enum through
        // RequestErrorType.getRequestErrorById.
        assignCouriersToOrdersResponseDto.setErrorType(RequestErrorType.getRequestErrorById(assignCouriersToOrdersResponse.getErrorCode()));
        // When the service returns null routes, the DTO's routes are left unset rather than set to
        // an empty list; the same holds for orders with errors below.
        if (assignCouriersToOrdersResponse.getRoutes() != null) {
            List<RouteDto> routes = Lists.newArrayList();
            routes.addAll(assignCouriersToOrdersResponse.getRoutes().stream()
                    .map(DeliveryLogisticsConverter::convert)
                    .collect(Collectors.toList()));
            assignCouriersToOrdersResponseDto.setRoutes(routes);
        }
        if (assignCouriersToOrdersResponse.getOrdersWithErrors() != null) {
            List<OrderErrorDto> ordersWithErrors = Lists.newArrayList();
            ordersWithErrors.addAll(assignCouriersToOrdersResponse.getOrdersWithErrors().stream()
                    .map(DeliveryLogisticsConverter::convert)
                    .collect(Collectors.toList()));
            assignCouriersToOrdersResponseDto.setOrdersWithErrors(ordersWithErrors);
        }
        return assignCouriersToOrdersResponseDto;
    }

    /**
     * Конвертирует в ответ на запрос потребителя по времени, на которое курьер вернётся для следующей доставки.
     */
    public static CourierComeBackTimeResponseDto convertToCourierComeBackTimeResponse(Iterable<AssignCouriersToOrdersResponse> responses){
        CourierComeBackTimeResponseDto response = new CourierComeBackTimeResponseDto();
        // The list is created up front so entries can be appended. One entry is added per
        // response, in iteration order, including responses that carry an error.
        response.setCouriersComeBackTimes(Lists.newArrayList());
        responses.forEach(r -> {
            CourierComeBackTimeDto currentCourierComeBackTimeInfo = new CourierComeBackTimeDto();

            currentCourierComeBackTimeInfo.setError(r.getError());
            currentCourierComeBackTimeInfo.setErrorType(RequestErrorType.getRequestErrorById(r.getErrorCode()));

            // Courier, order and time are filled only when the code equals WITHOUT_ERROR and
            // routes are present; otherwise the entry carries just the error fields.
            if(r.getErrorCode() == RequestErrorType.WITHOUT_ERROR.getId() && r.getRoutes() != null){
                // Takes the first route and its first leg. Requests from the come-back-time
                // convert carry one courier and one order each, so that leg belongs to the pair's
                // order.
                Route currentRoute = r.getRoutes().iterator().next();
                Leg currentLeg = currentRoute.getPath().iterator().next();
                // A null first leg leaves the courier, order and time unset.
                if (currentLeg != null){
                    currentCourierComeBackTimeInfo.setCourierId(currentRoute.getCourierId());
                    currentCourierComeBackTimeInfo.setOrderId(currentLeg.getOrderId());
                    currentCourierComeBackTimeInfo.setComeBackTime(currentLeg.getTime());
                }
            }

            response.getCouriersComeBackTimes().add(currentCourierComeBackTimeInfo);
        });
        return response;
    }

    /**
     * Maps id, working hours and rating straight into the Courier constructor.
     */
    private static Courier convert(CourierDto courierDto) {
        return new Courier(courierDto.getId(), courierDto.getStartWorkingHours(),
                courierDto.getEndWorkingHours(), courierDto.getRating());
    }

    @Nullable
    private static LogisticsAddress convert(LogisticAddressDto addressDto) {
        // A missing address yields null, which the order and settings conversions pass on
        // unchanged.
        if (addressDto == null){
            return null;
        }
        LogisticsAddress address = new LogisticsAddress();
        address.setCity(addressDto.getCity());
        address.setStreet(addressDto.getStreet());
        address.setBuilding(addressDto.getBuilding());
        address.setHouse(addressDto.getHouse());
        return address;
    }

    private static LogisticsOrder convert(OrderDto orderDto, int maximumTimeDelay) {
        LogisticsOrder order = new LogisticsOrder();
        order.setId(orderDto.getId());
        order.setAddress(convert(orderDto.getAddress()));
        order.setCourierId(orderDto.getCourierId());
        Date deliveryTime = orderDto.getDeliveryTime();
        // The window is centred on the delivery time and is twice the maximum delay wide. Joda's
        // DateTime treats a null Date as the current instant.
        order.setDeliveryIntervalStart(new DateTime(deliveryTime).plusMinutes(-maximumTimeDelay).toDate());
        order.setDeliveryIntervalEnd(new DateTime(deliveryTime).plusMinutes(maximumTimeDelay).toDate());
        order.setWeight(orderDto.getWeight());
        order.setPredictedTime(orderDto.getPredictedTime());
        return order;
    }

    @Nullable
    private static RouteDto convert(Route route) {
        // A null route maps to null, so the caller's list can hold null entries.
        if (route == null) {
            return null;
        }
        RouteDto routeDto = new RouteDto();
        routeDto.setCourierId(route.getCourierId());
        List<LegDto> path = Lists.newArrayList();
        // Legs are mapped one by one; a null leg maps to a null LegDto.
        path.addAll(route.getPath().stream()
                .map(DeliveryLogisticsConverter::convert)
                .collect(Collectors.toList()));
        routeDto.setPath(path);
        return routeDto;
    }

    @Nullable
    private static LegDto convert(Leg leg) {
        if (leg == null) {
            return null;
        }
        LegDto legDto = new LegDto();
        legDto.setOrderId(leg.getOrderId());
        legDto.setDeliveryIntervalStart(leg.getDeliveryIntervalStart());
        legDto.setDeliveryIntervalEnd(leg.getDeliveryIntervalEnd());
        legDto.setTime(leg.getTime());
        return legDto;
    }

    @Nullable
    private static OrderErrorDto convert(OrderError orderError) {
        if (orderError == null) {
            return null;
        }
        OrderErrorDto orderErrorDto = new OrderErrorDto();
        orderErrorDto.setOrderId(orderError.getOrderId());
        orderErrorDto.setError(orderError.getError());
        // The numeric error code is mapped to the enum through OrderErrorType.getOrderErrorById.
        orderErrorDto.setErrorType(OrderErrorType.getOrderErrorById(orderError.getErrorCode()));
        return orderErrorDto;
    }
}
