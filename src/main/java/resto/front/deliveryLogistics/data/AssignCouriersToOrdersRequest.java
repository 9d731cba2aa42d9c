/*
 * Holds the couriers, orders and optional settings sent to the logistics service in one assignment
 * call. Couriers and orders are annotated non-null for both Hibernate validation and static
 * analysis, while settings may be null. The converter fills it through the no-argument constructor
 * followed by setters. The collections are stored by reference, so later changes to the caller's
 * collection are visible here.
 */
package resto.front.deliveryLogistics.data;

import java.util.Collection;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Содержит информацию, необходимую для того, чтобы сервис распределил заказы по маршрутам
 * (назначил каждому курьеру те заказы, которые он должен доставить).
 */
public class AssignCouriersToOrdersRequest {
    /**
     * Список доступных курьеров.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<Courier> couriers;

    /**
     * Список недоставленных заказов.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<LogisticsOrder> orders;

    /**
     * Настройки клиента для логистического сервиса, или null.
     */
    @Nullable
    private LogisticsSettings settings;

    /**
     * Leaves both collections null until the setters run, despite their non-null annotations.
     */
    public AssignCouriersToOrdersRequest() {
    }

    /**
     * Assigns the given references directly, without copying the collections.
     */
    public AssignCouriersToOrdersRequest(@org.jetbrains.annotations.NotNull Collection<Courier> couriers, @org.jetbrains.annotations.NotNull Collection<LogisticsOrder> orders, @Nullable LogisticsSettings settings) {
        this.couriers = couriers;
        this.orders = orders;
        this.settings = settings;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Courier> getCouriers() {
        return couriers;
    }

    public void setCouriers(@org.jetbrains.annotations.NotNull Collection<Courier> couriers) {
        this.couriers = couriers;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<LogisticsOrder> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull Collection<LogisticsOrder> orders) {
        this.orders = orders;
    }

    @Nullable
    public LogisticsSettings getSettings() {
        return settings;
    }

    public void setSettings(@Nullable LogisticsSettings settings) {
        this.settings = settings;
    }
}
