package resto.front.deliveryLogistics.data;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Result of the service call; an error code equal to the no-error id means routes may be read.
 */
public class AssignCouriersToOrdersResponse {

    /**
     * Значение не null, если в запросе имела место ошибка,
     * в противном случае значением будет null.
     */
    @Nullable
    private String error;

    /**
     * Numeric error code, mapped to a request error type by the converter; zero is the default
     * when unset.
     */
    private int errorCode;

    /**
     * Найденное распределение заказов между курьерами, или null.
     */
    @Nullable
    private Collection<Route> routes;

    /**
     * Список заказов с ошибками, или null, если заказов с ошибками нет.
     */
    @Nullable
    private Collection<OrderError> ordersWithErrors;

    public AssignCouriersToOrdersResponse() {
    }

    public AssignCouriersToOrdersResponse(@Nullable String error, int errorCode, @Nullable Collection<Route> routes, @Nullable Collection<OrderError> ordersWithErrors) {
        this.error = error;
        this.errorCode = errorCode;
        this.routes = routes;
        this.ordersWithErrors = ordersWithErrors;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Nullable
    public Collection<OrderError> getOrdersWithErrors() {
        return ordersWithErrors;
    }

    public void setOrdersWithErrors(@Nullable Collection<OrderError> ordersWithErrors) {
        this.ordersWithErrors = ordersWithErrors;
    }

    @Nullable
    public Collection<Route> getRoutes() {
        return routes;
    }

    /**
     * Routes are stored as given, not copied.
     */
    public void setRoutes(@Nullable Collection<Route> routes) {
        this.routes = routes;
    }
}
