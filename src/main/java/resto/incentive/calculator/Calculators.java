/*
 * Builds the IncentiveCalculator that fits an IncentiveProgram, chosen by the program's incentive
 * type together with its compensation type. The static block fills TEMPLATES with ten anonymous
 * CalculatorTemplate instances. create looks up the one matching the program's two types and hands
 * it the program. Each template puts filter lists, a value function and a time function into a
 * settings object. It then picks a calculator class from the program's pay-once and
 * payment-type-filtering flags. Dish templates work on ItemSaleEvent items and order templates on
 * OrderPaymentEvent items, and the shared DISH_FILTERS list is read only inside doCreate, after
 * class initialisation.
 */
package resto.incentive.calculator;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.RestoException;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.calculator.fixed.FixedDishPaymentTypeCalculator;
import resto.incentive.calculator.fixed.FixedOrderPaymentTypeCalculator;
import resto.incentive.calculator.fixed.FixedPaymentCalculator;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.calculator.revenue.RevenuePayOnceCalculator;
import resto.incentive.calculator.revenue.payment.DishRevenuePaymentTypeCalculator;
import resto.incentive.calculator.revenue.payment.DishRevenuePaymentTypePayOnceCalculator;
import resto.incentive.calculator.revenue.payment.OrderRevenuePaymentTypeCalculator;
import resto.incentive.calculator.revenue.payment.OrderRevenuePaymentTypePayOnceCalculator;
import resto.incentive.settings.dish.DishSettings;
import resto.incentive.settings.order.OrderTimeAndValueSettings;
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.incentive.settings.revenue.DishRevenueSettings;
import resto.incentive.settings.revenue.OrderRevenueSettings;
import resto.utils.Pair;

import static resto.incentive.IncentiveFilters.*;
import static resto.incentive.IncentiveHelper.*;

/**
 * Holds no instance state: every member is static, and the shown code writes TEMPLATES only inside
 * the static block below.
 */
public final class Calculators {
    /**
     * Keyed by (incentive type, compensation type). A second put with an equal key replaces the
     * earlier template, and a pair with no entry makes create throw. Lookups build a fresh Pair,
     * so a hit depends on Pair comparing by contents rather than by identity.
     */
    private final static Map<Pair<IncentiveType, CompensationType>, CalculatorTemplate> TEMPLATES =
            new HashMap<Pair<IncentiveType, CompensationType>, CalculatorTemplate>();

    static {
        // Personal revenue with a fixed payment. Each dish is checked against DISH_FILTERS, valued
        // by the program's dish factor function and dated by GET_DISH_TIME. Both branches build
        // the same DishSettings and differ only in how they wrap it.
        TEMPLATES.put(
                new Pair<>(IncentiveType.PERSONAL_REVENUE, CompensationType.FIXED_PAYMENT),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        // This is the same GET_DISH_TIME that the working-hours filter inside
                        // DISH_FILTERS was built with, so the hour check and the settings read one
                        // timestamp per dish.
                        Function<ItemSaleEvent, Date> timeFunction = GET_DISH_TIME;

                        // When payment-type filtering is on, the settings are wrapped in
                        // PaymentTypeSettingsAdapter for the dish-specific payment-type
                        // calculator. Otherwise the generic FixedPaymentCalculator takes the bare
                        // DishSettings.
                        if (program.isFilteringByPaymentTypes()) {
                            return new FixedDishPaymentTypeCalculator(
                                    program,
                                    new PaymentTypeSettingsAdapter<>(
                                            new DishSettings(
                                                    DISH_FILTERS,
                                                    resolveDishFactorFunction(program),
                                                    timeFunction
                                            ))
                            );
                        } else {
                            return new FixedPaymentCalculator<>(
                                    program,
                                    new DishSettings(
                                            DISH_FILTERS,
                                            resolveDishFactorFunction(program),
                                            timeFunction
                                    )
                            );
                        }
                    }
                }
        );

        // Personal revenue paid by revenue level. Two flags give four outcomes. For example,
        // pay-once true with payment-type filtering false yields RevenuePayOnceCalculator, and
        // both false yields RevenueCalculator.
        TEMPLATES.put(
                new Pair<>(IncentiveType.PERSONAL_REVENUE, CompensationType.REVENUE_LEVEL),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        Function<ItemSaleEvent, Date> timeFunction = GET_DISH_TIME;

                        // The first list is DISH_FILTERS, the same one the fixed-payment template
                        // uses. GET_DISH_PRICE supplies the amount. The trailing three-filter list
                        // is passed separately and adds createRevenuePeriodFilter. It leaves out
                        // the section, negative-sum, type, time-constraint, main-program,
                        // conception and working-hours filters that DISH_FILTERS applies.
                        DishRevenueSettings settings = new DishRevenueSettings(
                                DISH_FILTERS,
                                resolveDishFactorFunction(program),
                                timeFunction,
                                GET_DISH_PRICE,
                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                        DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                        DISH_EMPLOYEE_FILTER,
                                        createRevenuePeriodFilter(timeFunction)
                                )
                        );

                        // Pay-once is tested before payment-type filtering, so a program with both
                        // flags set gets the pay-once payment-type calculator.
                        if (program.isRevenuePayOnce()) {
                            if (program.isFilteringByPaymentTypes()) {
                                return new DishRevenuePaymentTypePayOnceCalculator(
                                        program,
                                        new DishRevenuePaymentTypeSettings(settings)
                                );
                            }

                            // Both pay-once branches hand their calculator the settings wrapped in
                            // DishRevenuePaymentTypeSettings. Only the non-pay-once plain path
                            // passes the bare DishRevenueSettings.
                            return new RevenuePayOnceCalculator<>(
                                    program,
                                    new DishRevenuePaymentTypeSettings(settings)
                            );
                        } else {
                            if (program.isFilteringByPaymentTypes()) {
                                return new DishRevenuePaymentTypeCalculator(
                                        program,
                                        new DishRevenuePaymentTypeSettings(settings)
                                );
                            }

                            return new RevenueCalculator<>(program, settings);
                        }
                    }
                }
        );

        // Cooking-place-type revenue by level uses the same four-way flag choice as personal
        // revenue. Dishes pass an eight-filter list that includes the print-time and
        // cooking-place-type filters, and it has no employee or section filter.
        TEMPLATES.put(
                new Pair<>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.REVENUE_LEVEL),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        Function<ItemSaleEvent, Date> timeFunction = GET_DISH_TIME;

                        // These eight filters, in this order, are repeated in the other two
                        // cooking-place-type templates, so a change meant for all three must be
                        // made in each. The working-hours filter is created anew on every doCreate
                        // call from the local time function.
                        List<IncentiveItemFilter<ItemSaleEvent>> filters =
                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                        DISH_WITH_PRINT_TIME_FILTER,
                                        COOKING_PLACE_TYPE_FILTER,
                                        DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                        DISH_TIME_CONSTRAINT_FILTER,
                                        DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createWorkingHoursFilter(timeFunction),
                                        DISH_TYPE_FILTER,
                                        DISH_CONCEPTION_FILTER
                                );

                        // The revenue list here holds only two filters. The dishes it admits are
                        // therefore not narrowed by print time, cooking-place type, dish type,
                        // conception or working hours, unlike the main list above.
                        DishRevenueSettings settings = new DishRevenueSettings(
                                filters,
                                resolveDishFactorFunction(program),
                                timeFunction,
                                GET_DISH_PRICE,
                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                        DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                        createRevenuePeriodFilter(timeFunction)
                                )
                        );

                        // The flag order matches the personal-revenue template: pay-once first,
                        // then payment-type filtering, with the plain RevenueCalculator as the
                        // last fallback.
                        if (program.isRevenuePayOnce()) {
                            if (program.isFilteringByPaymentTypes()) {
                                return new DishRevenuePaymentTypePayOnceCalculator(
                                        program,
                                        new DishRevenuePaymentTypeSettings(settings)
                                );
                            }

                            return new RevenuePayOnceCalculator<>(program, new DishRevenuePaymentTypeSettings(settings));
                        } else {
                            if (program.isFilteringByPaymentTypes()) {
                                return new DishRevenuePaymentTypeCalculator(
                                        program,
                                        new DishRevenuePaymentTypeSettings(settings)
                                );
                            }

                            return new RevenueCalculator<>(program, settings);
                        }
                    }
                });

        // Personal revenue paid per quantity reads no program flag. The settings are always
        // wrapped in PaymentTypeSettingsAdapter. GET_DISH_PRICE takes the place of the factor
        // function, so resolveDishFactorFunction is never called for this pair.
        TEMPLATES.put(
                new Pair<>(IncentiveType.PERSONAL_REVENUE, CompensationType.QUANTITY),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        return new DishQuantityCalculator(
                                program,
                                new PaymentTypeSettingsAdapter<>(
                                        new DishSettings(
                                                DISH_FILTERS,
                                                GET_DISH_PRICE,
                                                GET_DISH_TIME
                                        )
                                )
                        );
                    }
                }
        );

        // Cooking-place-type fixed payment has the same branch shape as the personal fixed
        // template, with the cooking-place-type list in place of DISH_FILTERS.
        TEMPLATES.put(
                new Pair<>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.FIXED_PAYMENT),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        // The local is passed to the working-hours filter and to the settings, so
                        // both use the same dish timestamp.
                        Function<ItemSaleEvent, Date> timeFunction = GET_DISH_TIME;

                        List<IncentiveItemFilter<ItemSaleEvent>> filters =
                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                        DISH_WITH_PRINT_TIME_FILTER,
                                        COOKING_PLACE_TYPE_FILTER,
                                        DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                        DISH_TIME_CONSTRAINT_FILTER,
                                        DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createWorkingHoursFilter(timeFunction),
                                        DISH_TYPE_FILTER,
                                        DISH_CONCEPTION_FILTER
                                );

                        if (program.isFilteringByPaymentTypes()) {
                            return new FixedDishPaymentTypeCalculator(
                                    program,
                                    new PaymentTypeSettingsAdapter<>(
                                            new DishSettings(
                                                    filters,
                                                    resolveDishFactorFunction(program),
                                                    timeFunction
                                            ))
                            );
                        } else {
                            return new FixedPaymentCalculator<>(
                                    program,
                                    new DishSettings(
                                            filters,
                                            resolveDishFactorFunction(program),
                                            timeFunction
                                    )
                            );
                        }
                    }
                }
        );

        // Cooking-place-type quantity works like the personal quantity template but with the eight
        // cooking-place-type filters written inline. The one time function serves both the
        // working-hours filter and the settings.
        TEMPLATES.put(
                new Pair<>(IncentiveType.COOKING_PLACE_TYPE_REVENUE, CompensationType.QUANTITY),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        Function<ItemSaleEvent, Date> timeFunction = GET_DISH_TIME;

                        return new DishQuantityCalculator(
                                program,
                                new PaymentTypeSettingsAdapter<>(
                                        new DishSettings(
                                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                                        DISH_WITH_PRINT_TIME_FILTER,
                                                        COOKING_PLACE_TYPE_FILTER,
                                                        DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                                        DISH_TIME_CONSTRAINT_FILTER,
                                                        DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                                        createWorkingHoursFilter(timeFunction),
                                                        DISH_TYPE_FILTER,
                                                        DISH_CONCEPTION_FILTER
                                                ),
                                                GET_DISH_PRICE,
                                                timeFunction
                                        )
                                )
                        );
                    }
                });

        // Order-level fixed payment works on OrderPaymentEvent items. They are dated by
        // GET_ORDER_TIME and valued by the program's order factor function.
        TEMPLATES.put(
                new Pair<>(IncentiveType.ORDER, CompensationType.FIXED_PAYMENT),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        // This list holds the same eight filters as the courier template's list,
                        // except that it has ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER where that
                        // one has ORDER_COURIER_FILTER. The order of the filters also differs.
                        List<IncentiveItemFilter<OrderPaymentEvent>> filters =
                                Arrays.<IncentiveItemFilter<OrderPaymentEvent>>asList(
                                        ORDER_NOT_STORNED_FILTER,
                                        ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                        ORDER_CONTAINS_DISH_FILTER,
                                        ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,
                                        ORDER_TIME_CONSTRAINT_FILTER,
                                        ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createWorkingHoursFilter(GET_ORDER_TIME),
                                        ORDER_CONCEPTION_FILTER
                                );

                        // The branches mirror the dish fixed templates, with
                        // FixedOrderPaymentTypeCalculator as the payment-type variant and fresh
                        // settings built in each branch.
                        if (program.isFilteringByPaymentTypes()) {
                            return new FixedOrderPaymentTypeCalculator(
                                    program,
                                    new PaymentTypeSettingsAdapter<>(
                                            new OrderTimeAndValueSettings(
                                                    filters,
                                                    resolveOrderFactorFunction(program),
                                                    GET_ORDER_TIME
                                            ))
                            );
                        } else {
                            return new FixedPaymentCalculator<>(
                                    program,
                                    new OrderTimeAndValueSettings(
                                            filters,
                                            resolveOrderFactorFunction(program),
                                            GET_ORDER_TIME
                                    )
                            );
                        }
                    }
                }
        );

        // Order revenue by level passes both lists inline. The second list drops
        // ORDER_CONTAINS_DISH_FILTER and the working-hours filter from the first, keeps the other
        // six, and adds createRevenuePeriodFilter, for seven in all.
        TEMPLATES.put(
                new Pair<>(IncentiveType.ORDER, CompensationType.REVENUE_LEVEL),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        // The local feeds the settings and the revenue-period filter. The
                        // working-hours filter takes GET_ORDER_TIME directly, which is the same
                        // function object, so every filter dates an order the same way.
                        Function<OrderPaymentEvent, Date> timeFunction = GET_ORDER_TIME;

                        OrderRevenueSettings settings = new OrderRevenueSettings(

                                Arrays.<IncentiveItemFilter<OrderPaymentEvent>>asList(
                                        ORDER_NOT_STORNED_FILTER,
                                        ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                        ORDER_CONTAINS_DISH_FILTER,
                                        ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,

                                        ORDER_TIME_CONSTRAINT_FILTER,
                                        ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createWorkingHoursFilter(GET_ORDER_TIME),
                                        ORDER_CONCEPTION_FILTER

                                ),
                                resolveOrderFactorFunction(program),
                                timeFunction,
                                GET_ORDER_PRICE,
                                Arrays.<IncentiveItemFilter<OrderPaymentEvent>>asList(
                                        ORDER_NOT_STORNED_FILTER,
                                        ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                        ORDER_WAITER_OR_DELIVERY_OPERATOR_FILTER,

                                        ORDER_TIME_CONSTRAINT_FILTER,
                                        ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createRevenuePeriodFilter(timeFunction),
                                        ORDER_CONCEPTION_FILTER
                                )
                        );

                        // The flag order matches the dish revenue templates. Three of the four
                        // branches wrap the same OrderRevenueSettings in
                        // OrderRevenuePaymentTypeSettings, and only the plain RevenueCalculator
                        // gets it bare.
                        if (program.isRevenuePayOnce()) {
                            if (program.isFilteringByPaymentTypes()) {
                                return new OrderRevenuePaymentTypePayOnceCalculator(
                                        program,
                                        new OrderRevenuePaymentTypeSettings(settings)
                                );
                            }

                            return new RevenuePayOnceCalculator<>(program, new OrderRevenuePaymentTypeSettings(settings));
                        } else {
                            if (program.isFilteringByPaymentTypes()) {
                                return new OrderRevenuePaymentTypeCalculator(
                                        program,
                                        new OrderRevenuePaymentTypeSettings(settings)
                                );
                            }

                            return new RevenueCalculator<>(program, settings);
                        }

                    }
                }
        );

        // Courier-order fixed payment builds its settings once before branching, so both
        // calculators receive the identical filter list, factor function and time function.
        TEMPLATES.put(
                new Pair<>(IncentiveType.COURIER_ORDER, CompensationType.FIXED_PAYMENT),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        OrderTimeAndValueSettings settings = new OrderTimeAndValueSettings(
                                Arrays.<IncentiveItemFilter<OrderPaymentEvent>>asList(
                                        ORDER_COURIER_FILTER,
                                        ORDER_CONTAINS_NOT_DELETED_DISH_FILTER,
                                        ORDER_CONTAINS_DISH_FILTER,
                                        ORDER_NOT_STORNED_FILTER,
                                        ORDER_TIME_CONSTRAINT_FILTER,
                                        ORDER_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                        createWorkingHoursFilter(GET_ORDER_TIME),
                                        ORDER_CONCEPTION_FILTER
                                ),
                                resolveOrderFactorFunction(program),
                                GET_ORDER_TIME
                        );

                        // The adapter's type argument is written out here, where the other
                        // templates let the diamond infer it. Either way it wraps the same
                        // settings object built above.
                        if (program.isFilteringByPaymentTypes()) {
                            return new FixedOrderPaymentTypeCalculator(
                                    program,
                                    new PaymentTypeSettingsAdapter<OrderPaymentEvent>(
                                            settings
                                    )
                            );
                        } else {
                            return new FixedPaymentCalculator<>(
                                    program,
                                    settings
                            );
                        }

                    }
                }
        );

        // Although keyed by COURIER_ORDER, this template works on dish items, and
        // DISH_ORDER_COURIER_FILTER leads its filter list. As in the other quantity templates, no
        // program flag is read and GET_DISH_PRICE is the value function.
        TEMPLATES.put(
                new Pair<>(IncentiveType.COURIER_ORDER, CompensationType.QUANTITY),
                new CalculatorTemplate() {
                    @Override
                    public IncentiveCalculator doCreate(IncentiveProgram program) {
                        return new DishQuantityCalculator(
                                program,
                                new PaymentTypeSettingsAdapter<>(
                                        new DishSettings(
                                                Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                                                    DISH_ORDER_COURIER_FILTER,
                                                    DISH_TYPE_FILTER,
                                                    DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                                                    DISH_TIME_CONSTRAINT_FILTER,
                                                    DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                                                    createWorkingHoursFilter(GET_DISH_TIME),
                                                    DISH_CONCEPTION_FILTER
                                                ),
                                                GET_DISH_PRICE,
                                                GET_DISH_TIME
                                        )
                                )
                        );
                    }
                }
        );

    }

    /**
     * Declared after the static block, so it has not been assigned while TEMPLATES is filled. This
     * works only because the templates read it inside doCreate, which runs after class
     * initialisation. Its working-hours filter is created once and shared by every calculator that
     * uses this list, unlike the per-call filters in the other templates. Arrays.asList makes the
     * list fixed-size, so add or remove on it throws.
     */
    public static final List<IncentiveItemFilter<ItemSaleEvent>> DISH_FILTERS =
            Arrays.<IncentiveItemFilter<ItemSaleEvent>>asList(
                    DISH_WITH_PRINT_TIME_FILTER,
                    DISH_NOT_DELETED_ORDER_NOT_STORNED_FILTER,
                    DISH_RESTAURANT_SECTION_FILTER,
                    DISH_ORDER_NEGATIVE_SUM,
                    DISH_EMPLOYEE_FILTER,
                    DISH_TYPE_FILTER,
                    DISH_TIME_CONSTRAINT_FILTER,
                    DISH_SUCCEEDED_AT_MAIN_PROGRAM_FILTER,
                    DISH_CONCEPTION_FILTER,
                    createWorkingHoursFilter(GET_DISH_TIME)
            );

    /**
     * Builds the key from the program's incentive type and compensation type and returns what the
     * matching template's create yields. A pair with no entry, such as ORDER with QUANTITY, falls
     * through to the throw, and RestoException.format puts the program into the message through
     * %s.
     */
    public static IncentiveCalculator create(IncentiveProgram program) {
        CalculatorTemplate template = TEMPLATES.get(
                new Pair<>(program.getIncentiveType(), program.getCompensationType())
        );
        if (template != null) {
            return template.create(program);
        }
        throw RestoException.format("Calculator template is not found: %s", program);
    }
}
