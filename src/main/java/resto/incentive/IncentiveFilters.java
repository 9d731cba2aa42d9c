/*
 * Narrows collections of dish sale events and order payment events so that an incentive program
 * only pays one employee for qualifying sales. Each filter is an IncentiveItemFilter whose filter
 * method removes failing items from the caller's collection in place. Each filter reads the
 * program's settings, the CalculationContext (which links items to orders, sessions and
 * deliveries) and the employee. Most filters are shared constant instances; generic factory
 * methods build the rest from a function that extracts a time or session id. The caller must pass
 * a collection that supports removal through iterators or removeIf.
 */
package resto.incentive;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.IncentiveBase;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryStatus;
import resto.front.order.discount.DiscountPeriod;
import resto.incentive.calculator.Calculators;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.strategy.SingleSessionSelector;
import resto.index.IntervalCriteria;
import resto.utils.time.PeriodScheduleItem;

/**
 * Фильтры для расчета мотивации
 */
//TODO: вынести все внутренние фильтры в маленькие классы
public final class IncentiveFilters {

    /**
     * Private constructor, so the class only serves as a holder of static filters and factories.
     */
    private IncentiveFilters() { }

    /**
     * Фильтрует все который произошли за указанный период выручки
     *
     * @param timeFunction функция для получения времени события
     * @return filter instance
     */
    public static <T> IncentiveItemFilter<T> createRevenuePeriodFilter(Function<T, Date> timeFunction) {
        // The filter name passed to the base class is a fixed string shared by every filter this
        // factory creates, whatever timeFunction is supplied.
        return new IncentiveItemFilter<T>("REVENUE_PERIOD_FILTER_GENERIC") {
            @Override
            public void filter(Collection<T> items, IncentiveProgram program, CalculationContext context, User employee) {
                // Only PERIOD programs are restricted here; any other revenue calculation type
                // (such as MONTH, ALL or SHIFT, handled elsewhere in this class) leaves the
                // collection untouched.
                if (program.getRevenueCalculationType() != RevenueCalculationType.PERIOD) return;
                // check date belong to period
                Date revenueStartDate = program.getRevenueStartDate();
                Date revenueEndDate = program.getRevenueEndDate();
                for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
                    T item = it.next();
                    // The interval is inclusive at both ends, so an item whose time equals
                    // revenueEndDate exactly is kept. It is rebuilt for every item although its
                    // bounds do not change inside the loop.
                    final IntervalCriteria<Date> interval = IntervalCriteria.betweenInclusive(revenueStartDate, revenueEndDate);
                    if (!IntervalCriteria.contains(interval, timeFunction.apply(item))) {
                        // Removal goes through the iterator, so the supplied collection must
                        // support Iterator.remove or this throws.
                        it.remove();
                    }
                }
            }
        };
    }

    /**
     * Фильтр блюд которые были напечатаны
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_WITH_PRINT_TIME_FILTER = new IncentiveItemFilter<ItemSaleEvent>("DISH_WITH_PRINT_TIME_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, final IncentiveProgram settings, CalculationContext context, User employee) {
            // Keeps only dish events for which IncentiveHelper.GET_DISH_TIME yields a time; an
            // event with a null time is dropped.
            items.removeIf(item -> IncentiveHelper.GET_DISH_TIME.apply(item) == null);
        }
    };

    /**
     * Фильтр заказов, которые содержат блюда программы
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_CONTAINS_DISH_FILTER = new IncentiveItemFilter<OrderPaymentEvent>("ORDER_CONTAINS_DISH_FILTER") {
        @Override
        public void filter(Collection<OrderPaymentEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            final SearchInfo searchInfo = program.getSearchInfo();
            // With ALL_MENU every order passes here, because dishes are matched one by one by a
            // later position-level check.
            if (searchInfo.getSearchType() == SearchType.ALL_MENU) {
                //Фильтуется ниже конкретно по позиции
                return;
            }
            // An order stays only when IncentiveHelper.containsDish finds at least one of the
            // program's dishes in it, using the context to resolve the order's contents.
            items.removeIf(item -> !IncentiveHelper.containsDish(program, item, context));
        }
    };

    /**
     * Фильтр для заказа, в котором указан курьер,
     * если таковой указан, то он должен совпадать с текущим сотрудником
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_COURIER_FILTER = new IncentiveItemFilter<OrderPaymentEvent>("ORDER_COURIER_FILTER") {
        @Override
        public void filter(Collection<OrderPaymentEvent> items, IncentiveProgram settings, CalculationContext context, User employee) {
            // The order is dropped whenever isFilterDelivery says so. An order with no delivery at
            // all is therefore always removed, so only delivery orders carried by this employee
            // remain.
            items.removeIf(item -> IncentiveFilters.isFilterDelivery(item, context, employee,
                    delivery -> delivery.getCourier())
            );
        }
    };

    /**
     * Фильтр для блюд, его заказ должен иметь курьера совпадающего с текущим
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_ORDER_COURIER_FILTER = new IncentiveItemFilter<ItemSaleEvent>("DISH_ORDER_COURIER_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            // Same courier rule as ORDER_COURIER_FILTER, but applied to each dish through its
            // order id, so a dish survives only if its order's active delivery was carried by this
            // employee.
            items.removeIf(item -> IncentiveFilters.isFilterDelivery(item, context, employee,
                    delivery -> delivery.getCourier())
            );
        }
    };

    /**
     * Returns true when the event should be removed. That happens if its order has no delivery in
     * the context, the delivery is CANCELLED, or the user picked by userFunction differs from the
     * employee. A null courier or operator counts as a mismatch, because equals with null is
     * false. The employee itself must be non-null.
     */
    private static boolean isFilterDelivery(
            IncentiveBase event,
            CalculationContext context,
            User employee,
            Function<Delivery, User> userFunction) {
        // The delivery is found by the event's order id, so dish and order events share this
        // lookup.
        final Delivery delivery = context.getOrderDelivery(event.getOrderId());
        return delivery == null
               || delivery.getStatus() == DeliveryStatus.CANCELLED
               || !employee.equals(userFunction.apply(delivery));
    }

    /**
     * Фильтр блюд с отрицательной суммой со скидкой
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_ORDER_NEGATIVE_SUM = new IncentiveItemFilter<ItemSaleEvent>("DISH_ORDER_NEGATIVE_SUM") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            // Only a strictly negative discounted sum removes a dish; a dish whose discount brings
            // it to exactly zero stays, since signum of zero is 0.
            items.removeIf(item -> (ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(item)).signum() < 0);
        }
    };

    /**
     * Фильтр блюд по типу блюда
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_TYPE_FILTER = new IncentiveItemFilter<ItemSaleEvent>("DISH_TYPE_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            final SearchInfo searchInfo = program.getSearchInfo();
            // As in ORDER_CONTAINS_DISH_FILTER, ALL_MENU programs skip the type check here.
            if(searchInfo.getSearchType() == SearchType.ALL_MENU) return; //Фильтуется ниже конкретно по позиции
            // Removes each dish whose type IncentiveHelper.dishTypeMatched rejects for this
            // program.
            items.removeIf(item -> !IncentiveHelper.dishTypeMatched(program, item));
        }
    };

    /**
     * Фильтр для заказа, в котором указан официант,
     * если таковой указан, то он должен совпадать с текущим сотрудником,
     * либо в заказе указан операционист, и он должен совпадать с текущим сотрудником
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER =
            new IncentiveItemFilter<OrderPaymentEvent>("ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER") {
                @Override
                public void filter(Collection<OrderPaymentEvent> orders, IncentiveProgram program, CalculationContext context, User employee) {
                    // An order is removed only when both checks fail. It is kept if the employee
                    // is its waiter, or if it has a non-cancelled delivery whose operator is the
                    // employee. For example, an order with another waiter but an active delivery
                    // operated by this employee stays.
                    orders.removeIf(order -> !employee.equals(order.getWaiter()) &&
                            IncentiveFilters.isFilterDelivery(order, context, employee,
                                    delivery -> delivery.getDeliveryOperator())
                    );
                }
            };

    /**
     * Фильтр блюд для которых указан официант,
     * который совпадает с текущим пользователем
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_EMPLOYEE_FILTER = new IncentiveItemFilter<ItemSaleEvent>("DISH_EMPLOYEE_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram settings, CalculationContext context, User employee) {
            // A dish whose waiter is null or another user is removed.
            items.removeIf(item -> !employee.equals(item.getWaiter()));
        }
    };

    /**
     * Фильтр блюд для которых цех приготовления в наборе разрешенных цехов
     */
    public static final IncentiveItemFilter<ItemSaleEvent> COOKING_PLACE_TYPE_FILTER = new IncentiveItemFilter<ItemSaleEvent>("COOKING_PLACE_TYPE_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            // A null set of cooking places means the program sets no restriction. An empty set is
            // not null and removes every dish.
            if (program.getCookingPlaces() == null) {
                return;
            }
            // Each dish is tested against the program's current set on every call to
            // getCookingPlaces.
            items.removeIf(item -> !program.getCookingPlaces().contains(item.getCookingPlaceType()));
        }
    };

    /**
     * Фильтр блюд для которых ресторанный цех в наборе разрешенных цехов
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_RESTAURANT_SECTION_FILTER =
            new IncentiveItemFilter<ItemSaleEvent>("RESTAURANT_SECTION_FILTER") {
                @Override
                public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // Same convention as the cooking place filter: null means no restriction and
                    // an empty set removes all dishes.
                    if (program.getRestaurantSections() == null) {
                        return;
                    }
                    // A dish with a null restaurant section stays only if the program's set itself
                    // contains null.
                    items.removeIf(item -> !program.getRestaurantSections().contains(item.getRestaurantSection()));
                }
            };

    /**
     * Фильтр блюд которые не удалены и чей заказ не сторнирован
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER = new IncentiveItemFilter<ItemSaleEvent>("DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER") {
        @Override
        public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
            // The three conditions are evaluated left to right. The null check on the dish's order
            // runs before isStorned, so a dish whose order the context cannot find is removed
            // instead of causing a NullPointerException.
            items.removeIf(item -> item.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED
                    || context.getDishOrder(item) == null
                    || context.getDishOrder(item).isStorned());
        }
    };

    /**
     * Фильтр заказов которые не сторнированы
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_NOT_STORNED_FILTER = new IncentiveItemFilter<OrderPaymentEvent>("ORDER_NOT_STORNED_FILTER") {
        @Override
        public void filter(Collection<OrderPaymentEvent> orders, IncentiveProgram program, CalculationContext context, User employee) {
            // Keeps orders whose isStorned is false; no context lookup is needed.
            orders.removeIf(OrderPaymentEvent::isStorned);
        }
    };

    /**
     * Оставляет только те заказы в которых не удаленные блюда
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_CONTAINS_NOT_DELETED_DISH_FILTER = new IncentiveItemFilter<OrderPaymentEvent>("ORDER_CONTAINS_NOT_DELETED_DISH_FILTER") {
        @Override
        public void filter(Collection<OrderPaymentEvent> orders, IncentiveProgram program, CalculationContext context, User employee) {
            orders.removeIf(order -> {
                // The order's dishes come from the context. A missing or empty list removes the
                // order at once.
                Collection<ItemSaleEvent> dishes = context.getOrderDishes(order);
                if (dishes == null || dishes.isEmpty()) {
                    return true;
                }
                // Deleted dishes are removed from the very collection that getOrderDishes
                // returned, so that collection must support removeIf. The order survives only if
                // at least one undeleted dish is left.
                dishes.removeIf(dish -> dish.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED);
                return dishes.isEmpty();
            });
        }
    };

    /**
     * Фильтр позиции для накладываемых временных ограничений
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_TIME_CONSTRAINT_FILTER =
            new IncentiveItemFilter<ItemSaleEvent>("DISH_TIME_CONSTRAINT_FILTER") {
                @Override
                public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // The iterator is obtained before the null checks. With no time constraint
                    // period the method returns without removing anything.
                    Iterator<ItemSaleEvent> iterator = items.iterator();
                    final DiscountPeriod constraintPeriod = program.getTimeConstraintPeriod();
                    if (constraintPeriod == null) {
                        return;
                    }
                    // If the period has no schedule items, allMatch over the empty stream is true,
                    // so every dish is removed in either branch below.
                    final List<PeriodScheduleItem> periods = constraintPeriod.getPeriods();
                    final TimeConstraintType timeConstraintType = program.getTimeConstraintType();
                    // With no constraint type the order close time is used. Here a missing close
                    // time is treated as a broken order and raises an exception instead of
                    // dropping the item.
                    if (timeConstraintType == null) {
                        while (iterator.hasNext()) {
                            ItemSaleEvent item = iterator.next();
                            final OrderPaymentEvent order = context.getDishOrder(item);
                            final LocalDateTime constraintTime = IncentiveHelper.GET_ORDER_CLOSE_TIME.apply(order);
                            if (constraintTime == null) {
                                throw new IllegalStateException(
                                        String.format("Order close time cannot be null for order: %s and item: %s", order, item)
                                );
                            }

                            // The session's close date is converted to a Joda LocalDateTime so
                            // that it can be compared with the order close time. The context must
                            // know the dish's session, or this dereferences null.
                            final LocalDateTime sessionCloseTime = new LocalDateTime(
                                    context.getSessionByOrderId(item).getCloseDate()
                            );

                            // A dish is removed if none of the schedule items is active at its
                            // order's close time, or if the order closed after its session did. A
                            // close time inside an active window but later than the session close
                            // still removes the dish.
                            if (periods.stream().allMatch(p -> !p.isActiveAt(constraintTime)) ||
                                    constraintTime.isAfter(sessionCloseTime)) {
                                iterator.remove();
                            }
                        }
                    } else {
                        // With an explicit constraint type, the time that must fall into an active
                        // window is chosen per dish. Any case that yields null removes the dish
                        // instead of throwing.
                        while (iterator.hasNext()) {
                            ItemSaleEvent item = iterator.next();
                            final LocalDateTime constraintTime;
                            switch (timeConstraintType) {
                                case ORDER_CREATED:
                                    constraintTime = IncentiveHelper.GET_ORDER_OPEN_TIME.apply(context.getDishOrder(item));
                                    break;
                                case ORDER_CLOSED:
                                    constraintTime = IncentiveHelper.GET_ORDER_CLOSE_TIME.apply(context.getDishOrder(item));
                                    break;
                                case ORDER_DELIVERED:
                                    // A non-delivery order has no delivery time, so under
                                    // ORDER_DELIVERED its dishes are always removed.
                                    if (context.getDishOrder(item).isDelivery()) {
                                        final Delivery delivery = context.getOrderDelivery(context.getDishOrder(item).getOrderId());
                                        constraintTime = IncentiveHelper.GET_DELIVERY_ACTUAL_TIME.apply(delivery);
                                    } else {
                                        constraintTime = null;
                                    }
                                    break;
                                case DISH_ADDED_TO_ORDER:
                                    // For DISH_ADDED_TO_ORDER the dish's own print time is used
                                    // rather than any time of its order.
                                    constraintTime = IncentiveHelper.GET_DISH_PRINT_TIME.apply(item);
                                    break;
                                default: constraintTime = null;
                            }

                            // The null check comes first, so the stream is never asked about a
                            // null time. The variable is assigned exactly once on every path, so
                            // the lambda can capture it.
                            if (constraintTime == null || periods.stream().allMatch(p -> !p.isActiveAt(constraintTime))) {
                                iterator.remove();
                            }
                        }
                    }
                }
            };

    /**
     * Фильтр заказа для налагаемых временных ограничений
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_TIME_CONSTRAINT_FILTER =
            new IncentiveItemFilter<OrderPaymentEvent>("ORDER_TIME_CONSTRAINT_FILTER") {
                @Override
                public void filter(Collection<OrderPaymentEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // Order counterpart of DISH_TIME_CONSTRAINT_FILTER, with the same null-period
                    // early return and the same empty-schedule effect of removing everything.
                    Iterator<OrderPaymentEvent> iterator = items.iterator();
                    final DiscountPeriod constraintPeriod = program.getTimeConstraintPeriod();
                    if (constraintPeriod == null) {
                        return;
                    }
                    final List<PeriodScheduleItem> periods = constraintPeriod.getPeriods();
                    final TimeConstraintType timeConstraintType = program.getTimeConstraintType();
                    if (timeConstraintType == null) {
                        while (iterator.hasNext()) {
                            OrderPaymentEvent order = iterator.next();
                            // The order's own close time is used and must not be null, or an
                            // IllegalStateException stops the whole calculation.
                            final LocalDateTime constraintTime = IncentiveHelper.GET_ORDER_CLOSE_TIME.apply(order);
                            if (constraintTime == null) {
                                throw new IllegalStateException(
                                        String.format("Order close time cannot be null: %s", order)
                                );
                            }

                            // The session is looked up by the order, and its close date bounds the
                            // order close time as in the dish filter.
                            final LocalDateTime sessionCloseTime = new LocalDateTime(
                                    context.getSessionByOrderId(order).getCloseDate()
                            );

                            // Removes the order when no schedule item is active at its close time,
                            // or when it closed after its session.
                            if (periods.stream().allMatch(p -> !p.isActiveAt(constraintTime)) ||
                                    constraintTime.isAfter(sessionCloseTime)) {
                                iterator.remove();
                            }
                        }
                    } else {
                        while (iterator.hasNext()) {
                            OrderPaymentEvent order = iterator.next();
                            final LocalDateTime constraintTime;
                            // This switch has no DISH_ADDED_TO_ORDER case. With that type, orders
                            // fall to the default branch, get a null time and are all removed.
                            switch (timeConstraintType) {
                                case ORDER_CREATED:
                                    constraintTime = IncentiveHelper.GET_ORDER_OPEN_TIME.apply(order);
                                    break;
                                case ORDER_CLOSED:
                                    constraintTime = IncentiveHelper.GET_ORDER_CLOSE_TIME.apply(order);
                                    break;
                                case ORDER_DELIVERED:
                                    // Non-delivery orders get no time under ORDER_DELIVERED and
                                    // are removed.
                                    if (order.isDelivery()) {
                                        final Delivery delivery = context.getOrderDelivery(order.getOrderId());
                                        constraintTime = IncentiveHelper.GET_DELIVERY_ACTUAL_TIME.apply(delivery);
                                    } else {
                                        constraintTime = null;
                                    }
                                    break;
                                default: constraintTime = null;
                            }

                            // A null time removes the order before the schedule is consulted.
                            if (constraintTime == null || periods.stream().allMatch(p -> !p.isActiveAt(constraintTime))) {
                                iterator.remove();
                            }
                        }
                    }
                }
            };

    /**
     * Фильтрует блюда для которых концепция обслуживания есть в наборе выбранных концепций
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_CONCEPTION_FILTER =
            new IncentiveItemFilter<ItemSaleEvent>("DISH_CONCEPTION_FILTER") {
                @Override
                public void filter(Collection<ItemSaleEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // A null conception set means no restriction; an empty set removes every dish.
                    if (program.getConceptions() == null) {
                        return;
                    }

                    final Iterator<ItemSaleEvent> iterator = items.iterator();
                    // The predefined "no conception" entity is loaded once per call, before the
                    // loop, even when items is empty. getStrict is expected to fail if it cannot
                    // be found.
                    final Conception noConception = RestoServiceLocator.get(EntityManager.class)
                            .getStrict(Conception.class, PredefinedGuids.NO_CONCEPTION.getId());
                    while (iterator.hasNext()) {
                        final ItemSaleEvent item = iterator.next();
                        // Dishes whose conception the predicate recognises as "no conception" are
                        // mapped to the loaded entity. A program that selected that entity then
                        // matches them.
                        final Conception itemConception = Conception.PREDICATE_IS_NO_CONCEPTION.apply(item.getConception())
                                ? noConception
                                : item.getConception();

                        if (!program.getConceptions().contains(itemConception)) {
                            iterator.remove();
                        }
                    }
                }
            };

    /**
     * Фильтрует заказы для которых концепция обслуживания есть в наборе выбранных концепций
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_CONCEPTION_FILTER =
            new IncentiveItemFilter<OrderPaymentEvent>("ORDER_CONCEPTION_FILTER") {
                @Override
                public void filter(Collection<OrderPaymentEvent> items, IncentiveProgram program, CalculationContext context, User employee) {
                    // Same null-means-unrestricted rule as the dish conception filter.
                    if (program.getConceptions() == null) {
                        return;
                    }

                    final Iterator<OrderPaymentEvent> iterator = items.iterator();
                    final Conception noConception = RestoServiceLocator.get(EntityManager.class)
                            .getStrict(Conception.class, PredefinedGuids.NO_CONCEPTION.getId());
                    while (iterator.hasNext()) {
                        final OrderPaymentEvent order = iterator.next();
                        // The order's conception is taken from its session in the context, not
                        // from the order. A null session conception counts as the predefined "no
                        // conception" entity.
                        final Conception conception = context.getSessionByOrderId(order).getConception();
                        final Conception orderConception = conception == null ? noConception : conception;

                        if (!program.getConceptions().contains(orderConception)) {
                            iterator.remove();
                        }
                    }
                }
            };

    /**
     * Фильтр для блюд, для которых появляется возможность получить мотивацию
     * в дополнительной программе, если они выполнились в основной программе.
     */
    public static final IncentiveItemFilter<ItemSaleEvent> DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER =
            createSucceededAtMainProgramFilter(ItemSaleEvent::getSessionId);

    /**
     * Фильтр для заказов, для которых появляется возможность получить мотивацию
     * в дополнительной программе, если они выполнились в основной программе.
     */
    public static final IncentiveItemFilter<OrderPaymentEvent> ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER =
            createSucceededAtMainProgramFilter(OrderPaymentEvent::getSessionId);

    /**
     * Builds a filter for an additional program that keeps items only if the employee succeeded in
     * the program's main program. First it limits the main program's sessions to those closed
     * within its availability period. Then it loads the employee's main-program payments for its
     * revenue period. Each item is then judged by the main program's compensation type, QUANTITY
     * or REVENUE_LEVEL. getSessionId supplies the item's session id for matching against payments.
     */
    public static <T extends IncentiveBase> IncentiveItemFilter<T> createSucceededAtMainProgramFilter(
            Function<T, Guid> getSessionId) {
        return new IncentiveItemFilter<T>("SUCCEEDED_AT_MAIN_PROGRAM_FILTER_GENERIC") {
            @Override
            public void filter(
                    Collection<T> items,
                    IncentiveProgram program,
                    CalculationContext context,
                    User employee) {

                // Items pass unchanged when there is no main program or it is inactive, so an
                // ordinary program is not affected by this filter.
                final IncentiveProgram mainProgram = program.getMainProgram();
                if (mainProgram == null || !mainProgram.isActive()) {
                    return;
                }

                final IntervalCriteria<Date> availabilityPeriod = mainProgram.getAvailabilityPeriod();
                final List<CloseSessionEvent> applicableSessions;
                // Only sessions that closed inside the main program's availability period can
                // unlock the additional program. In single-session mode, a session outside that
                // period leaves no applicable sessions, so the items are removed.
                if (context.isMultiSession()) {
                    // In multi-session mode every session collected by the context is tested
                    // against the availability period by its close date.
                    applicableSessions = context.collectSessions().stream()
                            .filter(session -> IntervalCriteria.contains(availabilityPeriod, session.getCloseDate()))
                            .collect(Collectors.toList());
                } else if (IntervalCriteria.contains(availabilityPeriod, context.getSingleSession().getCloseDate())) {
                    // In single-session mode the one session either qualifies entirely or not at
                    // all. With an empty list, every item is removed below.
                    applicableSessions = Collections.singletonList(context.getSingleSession());
                } else {
                    applicableSessions = Collections.emptyList();
                }

                final IntervalCriteria<Date> period = mainProgram.getRevenuePeriod();
                // The payment query runs inside a transaction. Its result leaves the lambda
                // through an AtomicReference, because a local variable assigned inside a lambda
                // must be effectively final.
                final LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);
                Collection<IncentivePayment> periodPayments;
                final AtomicReference<Collection<IncentivePayment>> periodPaymentsRef =
                        new AtomicReference<>();
                final EntityManager em = RestoServiceLocator.get(EntityManager.class);
                em.runTransacted(() -> {
                    final Collection<IncentivePayment> periodPayments1 = data.findEmployeeProgramPayments(
                            employee,
                            mainProgram,
                            period
                    );
                    periodPaymentsRef.set(periodPayments1);
                });
                // periodPayments stays reassignable because informational QUANTITY programs
                // replace it below.
                periodPayments = periodPaymentsRef.get();

                // The compensation type is read once, but checked per item. An unsupported type
                // therefore throws only when items is non-empty.
                final CompensationType compensationType = mainProgram.getCompensationType();
                for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
                    final T item = iterator.next();
                    switch (compensationType) {
                        case QUANTITY:
                            // calculate quantity progress
                            if (mainProgram.isInformational()) {
                                final IncentiveData incentiveData = new IncentiveData(
                                        mainProgram,
                                        Calculators.create(mainProgram),
                                        context.getDepartment(),
                                        new SingleSessionSelector()
                                );
                                // The calculation input is limited to the current context, so only
                                // its sessions can yield payments.
                                incentiveData.setContexts(Collections.singletonList(context));
                                periodPayments = IncentiveHelper.collectInformationalProgramPayments(incentiveData, employee);
                            }

                            boolean hasQuantityPayment = false;
                            // An item qualifies when some payment belongs to the item's own
                            // session and that session is applicable. Finding the first match ends
                            // the scan.
                            for (IncentivePayment pp : periodPayments) {
                                if (pp.getSessionId().equals(getSessionId.apply(item))
                                        && applicableSessions.contains(context.getSessionByOrderId(item))) {
                                    hasQuantityPayment = true;
                                    break;
                                }
                            }

                            // No matching payment means the main program paid nothing for this
                            // item's session, so the item is dropped.
                            if (!hasQuantityPayment) {
                                // no quantity match for this dish
                                iterator.remove();
                            }
                            break;
                        case REVENUE_LEVEL:
                            // the lowest revenue level has to be reached
                            final BigDecimal levelToSucceed = Collections.min(mainProgram.getRevenueLevelNames().keySet());
                            // The session is found here by session id, whereas the QUANTITY branch
                            // looks it up by order id.
                            final CloseSessionEvent session = context.getSessionBySessionId(item);

                            // Items of non-applicable sessions are removed, and break leaves the
                            // REVENUE_LEVEL case at once.
                            if (!applicableSessions.contains(session)) {
                                iterator.remove();
                                break;
                            }

                            // Items are kept unless the calculation type below proves the level
                            // was missed.
                            boolean hasRevenueLevelPayment = true;

                            switch (mainProgram.getRevenueCalculationType()) {
                                case MONTH:
                                    // For MONTH any payment in the main program's revenue period
                                    // counts as success, regardless of amount.
                                    if (periodPayments.isEmpty()) {
                                        hasRevenueLevelPayment = false;
                                    }
                                    break;
                                case PERIOD:
                                case ALL:
                                    final Date sessionCloseDate =
                                            session.getCloseDate() != null ? session.getCloseDate() : new Date();
                                    final IntervalCriteria<Date> revenuePeriod =
                                            mainProgram.getRevenuePeriod(sessionCloseDate);
                                    final Collection<SessionRevenueEntry> entries = data.getRevenueEntries(
                                            Collections.singleton(employee),
                                            mainProgram,
                                            revenuePeriod
                                    );

                                    // Null revenues count as zero. Entries of 400, null and 700
                                    // sum to 1100, which reaches a threshold of 1000, so the item
                                    // stays.
                                    BigDecimal revenueSum =
                                            entries.stream().map(revenueEntry -> revenueEntry.getRevenue() != null
                                                    ? revenueEntry.getRevenue()
                                                    : BigDecimal.ZERO)
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    // compareTo ignores scale, so a sum of 1000.00 meets a level
                                    // of 1000; equals would treat them as different.
                                    if (revenueSum.compareTo(levelToSucceed) < 0) {
                                        hasRevenueLevelPayment = false;
                                    }
                                    break;
                                case SHIFT:
                                    // SHIFT compares only this session's revenue for the employee
                                    // against the threshold.
                                    final Collection<SessionRevenueEntry> entries1 = data.getRevenueEntries(
                                            Collections.singleton(session),
                                            mainProgram,
                                            employee
                                    );
                                    BigDecimal revenueSum1 =
                                            entries1.stream().map(revenueEntry -> revenueEntry.getRevenue() != null
                                                    ? revenueEntry.getRevenue()
                                                    : BigDecimal.ZERO)
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    // A shift sum below the lowest level removes the item.
                                    if (revenueSum1.compareTo(levelToSucceed) < 0) {
                                        hasRevenueLevelPayment = false;
                                    }
                                    break;
                                default:
                                    // Any other revenue calculation type aborts the calculation
                                    // instead of silently keeping or dropping items.
                                    throw RestoException.format(
                                            "Unknown revenue calculation type: %s",
                                            mainProgram.getRevenueCalculationType()
                                    );
                            }

                            // if we are, on the level - we'll give dishes there
                            if (!hasRevenueLevelPayment) {
                                iterator.remove();
                            }
                            break;
                        default:
                            // Compensation types other than QUANTITY and REVENUE_LEVEL are
                            // rejected for main programs used this way.
                            throw RestoException.format(
                                    "Unknown or incompatible compensation type: %s",
                                    compensationType
                            );
                    }
                }
            }
        };
    }

    /**
     * Фильтр проверяет, что сотрудник был назначен в рабочую смену
     *
     * @param timeFunction func to extract &laquo;employee participation&raquo; time
     * @return incentive filter
     */
    public static <T> IncentiveItemFilter<T> createWorkingHoursFilter(Function<T, Date> timeFunction) {
        // Keeps only items whose time, from timeFunction, falls when the employee took part in the
        // program at the context's department.
        return new IncentiveItemFilter<T>("WORKING_HOURS_FILTER_GENERIC") {
            @Override
            public void filter(Collection<T> items, IncentiveProgram program, CalculationContext context, User employee) {
                // The participation filter is closed by try-with-resources after the loop, also
                // when an exception escapes.
                try (final IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                    Date time;
                    DepartmentEntity department;
                    for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
                        T item = it.next();
                        time = timeFunction.apply(item);
                        department = context.getDepartment();
                        // Only the current employee is offered as a candidate. An empty result
                        // means they were not a participant at that time, and the item is removed.
                        Set<User> participants = participationFilter.getParticipants(
                                time,
                                department,
                                Collections.singleton(employee));
                        if (participants.isEmpty()) {
                            it.remove();
                        }
                    }
                }
            }
        };
    }

    /**
     * Holds eight filters mixing dish-event and order-event types, so a caller must apply each one
     * only to collections of its own event type. Sets.newHashSet gives no iteration order, so
     * callers should not rely on the listed order.
     */
    public static final Set<? extends IncentiveItemFilter<? extends IncentiveBase>> EMPLOYEE_AND_NOT_DELETED_FILTERS =
            Sets.newHashSet(
                    ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
                    ORDER_COURIER_FILTER,
                    DISH_EMPLOYEE_FILTER,
                    DISH_ORDER_COURIER_FILTER,
                    DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                    ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                    ORDER_NOT_STORNED_FILTER,
                    ORDER_CONCEPTION_FILTER
            );
}
