/*
 * Holds the result of a courier-to-order assignment: a request-level error text and
 * RequestErrorType, the computed routes, and the orders that could not be handled, each as an
 * OrderErrorDto. Every field except errorType is marked nullable, so routes and ordersWithErrors
 * need null checks before use.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.front.deliveryLogistics.data.RequestErrorType;

@DataClass
public class AssignCouriersToOrdersResponseDto {
    @Nullable
    private String error;

    /**
     * Not annotated either way. WITHOUT_ERROR (id 0) is available to report success, and nothing
     * here stops the field from being null after the no-arg constructor.
     */
    private RequestErrorType errorType;

    @Nullable
    private Collection<RouteDto> routes;

    @Nullable
    private Collection<OrderErrorDto> ordersWithErrors;

    public AssignCouriersToOrdersResponseDto() {
    }

    /**
     * Takes ordersWithErrors before routes, the reverse of field order. Both are collections, but
     * of different element types, so swapped arguments fail to compile.
     */
    public AssignCouriersToOrdersResponseDto(@Nullable String error,
                                             RequestErrorType errorType,
                                             @Nullable Collection<OrderErrorDto> ordersWithErrors,
                                             @Nullable Collection<RouteDto> routes) {
        this.error = error;
        this.errorType = errorType;
        this.ordersWithErrors = ordersWithErrors;
        this.routes = routes;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public RequestErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(RequestErrorType errorType) {
        this.errorType = errorType;
    }

    @Nullable
    public Collection<OrderErrorDto> getOrdersWithErrors() {
        return ordersWithErrors;
    }

    public void setOrdersWithErrors(@Nullable Collection<OrderErrorDto> ordersWithErrors) {
        this.ordersWithErrors = ordersWithErrors;
    }

    @Nullable
    public Collection<RouteDto> getRoutes() {
        return routes;
    }

    public void setRoutes(@Nullable Collection<RouteDto> routes) {
        this.routes = routes;
    }
}
