/*
 * Provides the static helpers for computing employee incentive payments from sales data. It builds
 * a session-to-order map of net paid sums from accounting transactions and uses it to drop orders,
 * take their paid sums, or scale dish sums by the ratio of the paid sum to the order sum. It also
 * matches sold dishes against a program's products, groups or categories, and turns a fixed amount
 * or a percent into a reward. Other helpers give revenue KPIs, find or create payment records, and
 * walk the hierarchy of dependent programs.
 */
package resto.incentive;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.IncentiveProgramService;
import resto.incentive.service.LoadedIncentiveData;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Has only static members; the private constructor stops instantiation.
 */
public final class IncentiveHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /** Транзакции, попадающие в выручку для расчета мотивации */
    public static final EnumSet<TransactionType> PAYABLE_TRANSACTION_TYPES = EnumSet.of(TransactionType.CASH,
            TransactionType.CARD, TransactionType.CREDIT, TransactionType.PREPAY_CLOSED, TransactionType.PREPAY_CLOSED_RETURN);

    /**
     * Sorts by FUNCTION_DISH_DISCOUNT_SUM in descending order, so the dish with the largest sum
     * comes first; natural ordering throws if that function yields null.
     */
    public static final Ordering<ItemSaleEvent> DISH_REVERSE_SUM_COMPARATOR = Ordering.natural().onResultOf
            (ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse();
    /**
     * при обрезании дополнительно перед удалением блюд из посчитанных возвращает их по возрастанию id
     */
    public static final Ordering<? super ItemSaleEvent> DISH_ID_COMPARATOR = Ordering.natural().onResultOf(Entity.FUNCTION_ID);

    /**
     * The order sum comes from the context by order id, not from the event, so its value depends
     * on what the context holds for that order.
     */
    public static final ItemFunction<OrderPaymentEvent, BigDecimal> GET_ORDER_PRICE = new ItemFunction<OrderPaymentEvent, BigDecimal>() {
        @Override
        public BigDecimal apply(OrderPaymentEvent item, CalculationContext context) {
            return context.getOrderSum(item.getOrderId());
        }
    };

    /**
     * Ignores the context; the factor is read straight from the sale event.
     */
    public static final ItemFunction<ItemSaleEvent, BigDecimal> GET_DISH_PRICE = new ItemFunction<ItemSaleEvent, BigDecimal>() {
        @Override
        public BigDecimal apply(ItemSaleEvent item, CalculationContext context) {
            return item.getDishDiscountSum();
        }
    };

    public static final Function<ItemSaleEvent, Date> GET_DISH_TIME = new Function<ItemSaleEvent, Date>() {
        @Override
        public Date apply(ItemSaleEvent input) {
            return input.getPrintTime();
        }
    };

    public static final Function<OrderPaymentEvent, Date> GET_ORDER_TIME = new Function<OrderPaymentEvent, Date>() {
        @Override
        public Date apply(OrderPaymentEvent input) {
            return input.getCloseTime();
        }
    };


    /**
     * Converts the java.util.Date getters into Joda LocalDateTime values in the JVM default time
     * zone.
     */
    public static final Function<ItemSaleEvent, LocalDateTime> GET_DISH_PRINT_TIME = input -> new LocalDateTime(input.getPrintTime());

    public static final Function<OrderPaymentEvent, LocalDateTime> GET_ORDER_CLOSE_TIME =
            input -> new LocalDateTime(input.getCloseTime());

    public static final Function<OrderPaymentEvent, LocalDateTime> GET_ORDER_OPEN_TIME =
            input -> new LocalDateTime(input.getOpenTime());

    public static final Function<Delivery, LocalDateTime> GET_DELIVERY_ACTUAL_TIME =
            input -> new LocalDateTime(input.getActualTime());

    /**
     * Sessions expose two dates: the revenue date (getDate) and the opening date (getOpenDate).
     */
    public static final Function<CloseSessionEvent, Date> FUNCTION_SESSION_DATE_REVENUE =
            input -> input.getDate();

    public static final Function<CloseSessionEvent, Date> FUNCTION_SESSION_OPEN_DATE =
            input -> input.getOpenDate();


    private IncentiveHelper() {}

    /**
     * Both conditions must hold; cooking-place revenue with any other distribution type gives
     * false.
     */
    public static boolean isBonusDistributionApplicable(IncentiveProgram program) {
        return program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE &&
                program.getDistributionType() == DistributionType.UNIFORM;
    }

    /**
     * Возвращает true, если хотя бы одно блюдо из заказа может использоваться в конкретной программе
     */
    public static boolean containsDish(IncentiveProgram program, OrderPaymentEvent orderPaymentEvent, CalculationContext context) {
        // Returns at the first matching dish, so an order with no dishes gives false;
        // getMatchingObject throws RestoException for search types other than PRODUCT, GROUP and
        // CATEGORY.
        Collection<ItemSaleEvent> orderDishList = context.getOrderDishes(orderPaymentEvent);
        for (ItemSaleEvent itemSaleEvent : orderDishList) {
            if (IncentiveHelper.getMatchingObject(program, itemSaleEvent) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives session id -> order id -> net paid sum for the given sessions. A session appears only
     * if it has at least one transaction left after filtering, and each order id appears once per
     * session.
     */
    private static Map<Guid, Map<Guid, BigDecimal>> createPaymentTransactionMap(@NotNull final Collection<Guid> sessionIds,
            @NotNull final IncentiveProgram program) {
        // Reads through the DAO and so needs an open database context; the public overload
        // supplies it through HibernateSession.exec or em.callTransacted.
        TransactionsDao loadedTransactions = RestoServiceLocator.get(TransactionsDao.class);
        Collection<OrderPaymentTransaction> transactions = loadedTransactions.getBySessionIds(OrderPaymentTransaction.class, sessionIds);
        // Keeps only transactions whose type is in PAYABLE_TRANSACTION_TYPES; Collections2.filter
        // returns a live filtered view, not a copy.
        Collection<OrderPaymentTransaction> paymentTransactions = Collections2.filter(transactions,
                Predicates.compose(Predicates.in(PAYABLE_TRANSACTION_TYPES), AccountingTransaction.FUNCTION_TYPE));
        Collection<OrderPaymentTransaction> result;
        // The program's payment-type filter applies on top of the type filter, so a transaction
        // must pass both to count.
        if (program.isFilteringByPaymentTypes()) {
            result = Collections2.filter(paymentTransactions,
                    Predicates.compose(Predicates.in(program.getPaymentTypes()), OrderPaymentTransaction.FUNCTION_PAYMENT_TYPE));
        } else {
            result = paymentTransactions;
        }
        Map<Guid, Map<Guid, BigDecimal>> map = new HashMap<Guid, Map<Guid, BigDecimal>>();
        // Multimaps.index throws NullPointerException if any transaction has a null session id;
        // the order-id index below has the same rule.
        Multimap<Guid, OrderPaymentTransaction> sessionIndex =
                Multimaps.index(result, AccountingTransaction.FUNCTION_SESSION_ID);
        for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> entry : sessionIndex.asMap().entrySet()) {
            Guid sessionId = entry.getKey();
            Collection<OrderPaymentTransaction> sessionTransactions = entry.getValue();
            BigDecimal sessionTotal = BigDecimal.ZERO;
            Multimap<Guid, OrderPaymentTransaction> orderIndex =
                    Multimaps.index(sessionTransactions, OrderPaymentTransaction.FUNCTION_ORDER_ID);
            for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> orderEntry : orderIndex.asMap().entrySet()) {
                Guid orderId = orderEntry.getKey();
                Collection<OrderPaymentTransaction> orderTransactions = orderEntry.getValue();
                BigDecimal orderSum = BigDecimal.ZERO;
                for (OrderPaymentTransaction transaction : orderTransactions) {
                    // PREPAY_CLOSED_RETURN lowers the sum and every other kept type raises it.
                    // Example: CASH 600, CARD 500 and a return of 100 give an order sum of 1000.
                    orderSum = transaction.getType() == TransactionType.PREPAY_CLOSED_RETURN ?
                            orderSum.subtract(transaction.getSum()) : orderSum.add(transaction.getSum());
                }
                // Creates the inner map on the first order of each session, so sessions never get
                // an empty inner map.
                Map<Guid, BigDecimal> sessionMap = map.get(sessionId);
                if (sessionMap == null) {
                    sessionMap = new HashMap<Guid, BigDecimal>();
                    map.put(sessionId, sessionMap);
                }
                sessionMap.put(orderId, orderSum);
                sessionTotal = sessionTotal.add(orderSum);
            }
        }
        return map;
    }

    public static Map<Guid, Map<Guid, BigDecimal>> createPaymentTransactionMap(
            final CalculationContext context, final boolean loadDataFromDb,
            @NotNull final IncentiveProgram program) {

        // Only the session ids of the context's sessions are used to load transactions.
        final Collection<Guid> sessionIds = context.collectSessions().stream().map(CloseSessionEvent::getSessionId)
                .collect(Collectors.toList());
        Map<Guid, Map<Guid, BigDecimal>> transactionMap;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        boolean forceLoadDataFromDb = false;

        // If the calculation period starts outside what the EntityManager holds, loading goes to
        // the database even when loadDataFromDb is false; a null period never forces this.
        IntervalCriteria<Date> calculationPeriod = context.getPeriodWithTime();
        if (calculationPeriod != null) {
            if (!em.isInPeriod(calculationPeriod.getFrom())) {
                forceLoadDataFromDb = true;
            }
        }

        // Either branch runs the same private builder and differs only in the session or
        // transaction that wraps it.
        if (loadDataFromDb || forceLoadDataFromDb) {
            transactionMap = HibernateSession.exec(() -> createPaymentTransactionMap(sessionIds, program));
        } else {
            transactionMap = em.callTransacted(() -> createPaymentTransactionMap(sessionIds, program));
        }

        return transactionMap;
    }

    /**
     * For dishes the quantity is the sold amount (3 portions give 3). For any other item class,
     * such as orders, each item counts as exactly one. The cast is unchecked and relies on
     * itemClass matching T.
     */
    public static <T> ItemFunction<T, BigDecimal> createQuantityFunction(Class<T> itemClass) {
        if (ItemSaleEvent.class.equals(itemClass)) {
            return (ItemFunction<T, BigDecimal>) new ItemFunction<ItemSaleEvent, BigDecimal>() {
                @Override
                public BigDecimal apply(ItemSaleEvent item, CalculationContext context) {
                    return item.getDishAmount();
                }
            };
        } else {
            return new ItemFunction<T, BigDecimal>() {
                @Override
                public BigDecimal apply(T item, CalculationContext context) {
                    return BigDecimal.ONE;
                }
            };
        }
    }

    /**
     * Matches on the dish's own product by the collection's contains, so a dish matches only if
     * its exact product is listed.
     */
    @Nullable
    public static ProductTreeEntity getMatchingProduct(ItemSaleEvent event, Collection<Product> products) {
        Product product = event.getDishInfo();
        if (products.contains(product)) {
            return product;
        } else {
            return null;
        }
    }

    /**
     * Walks the ancestors starting at the dish's direct parent and returns the nearest listed
     * group. Example: a dish in G1, which sits under G2, with only G2 listed returns G2. The
     * product itself is not checked.
     */
    @Nullable
    public static ProductTreeEntity getMatchingGroup(ItemSaleEvent event, Set<ProductGroup> productGroups) {
        Product product = event.getDishInfo();
        ProductGroup parent = product.getParent();
        while (parent != null) {
            if (productGroups.contains(parent)) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Dispatches on the program's search type; the raw casts assume the search elements hold
     * products, groups or categories to match that type.
     */
    @Nullable
    public static Object getMatchingObject(IncentiveProgram program, ItemSaleEvent event) {
        SearchInfo searchInfo = program.getSearchInfo();
        switch (searchInfo.getSearchType()) {
            case PRODUCT:
                return getMatchingProduct(event, (Collection) searchInfo.getElements());
            case GROUP:
                return getMatchingGroup(event, (Set) searchInfo.getElements());
            case CATEGORY:
                return getMatchingCategory(event, (Collection) searchInfo.getElements());
            default:
                throw RestoException.format("Wrong search type for this method %s", searchInfo.getSearchType());
        }
    }

    /**
     * Matches only the dish's own category; there is no walk up a hierarchy as for groups.
     */
    @Nullable
    public static ProductCategory getMatchingCategory(ItemSaleEvent event, Collection<ProductCategory> categories) {
        Product product = event.getDishInfo();
        ProductCategory category = product.getCategory();
        if (categories.contains(category)) {
            return category;
        } else {
            return null;
        }
    }

    /**
     * PERCENT moves the decimal point two places left before multiplying, so 15 percent of 2000 is
     * 0.15 × 2000 = 300. Any other type multiplies as is, so a fixed 50 for 3 portions is 150.
     * Rounding follows MATH_MONEY_STRATEGY.
     */
    public static BigDecimal getResultSum(BigDecimal fixedOrPercent, BigDecimal itemSumOrCount, CalculationType calculationType) {
        BigDecimal value = fixedOrPercent;
        if (CalculationType.PERCENT == calculationType) {
            value = fixedOrPercent.movePointLeft(2);
        }
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(value, itemSumOrCount);
    }

    /**
     * Reverse of getResultSum's test: only FIXED returns the amount unchanged (cost is ignored),
     * and every other type is taken as a percent of cost, for example 10 of 500 gives 50.
     */
    public static BigDecimal getSumOrPercent(CalculationType calculationType, BigDecimal fixedOrPercent, BigDecimal cost) {
        if (calculationType == CalculationType.FIXED) {
            return fixedOrPercent;
        } else {
            return DecimalUtils.MATH_MONEY_STRATEGY.multiply(fixedOrPercent.movePointLeft(2), cost);
        }
    }

    /**
     * Payments are looked up for exactly one session, program and employee. A found payment is
     * updated in place with the new sum and revenue level and returned; otherwise a new, unsaved
     * IncentivePayment is built.
     */
    public static IncentivePayment findOrCreatePayment(@NotNull BigDecimal sum, IncentiveProgram program, User employee,
            @Nullable BigDecimal revenueLevel, @NotNull CloseSessionEvent sessionEvent) {
        Collection<CloseSessionEvent> sessionEvents = Collections.singleton(sessionEvent);
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        Collection<IncentivePayment> payments =
                loadedIncentiveData.findPayments(Collections2.transform(sessionEvents, input -> input.getSessionId()), program, employee);
        if (!payments.isEmpty()) {
            // getOnlyElement throws IllegalArgumentException if more than one payment exists for
            // that session, program and employee.
            IncentivePayment payment = Iterables.getOnlyElement(payments);
            payment.setRevenueLevel(revenueLevel);
            payment.setSum(sum);
            return payment;
        }
        return new IncentivePayment(employee, sessionEvent, program, sum, revenueLevel);
    }

    public static <K> Collection<K> filterItems(CalculationContext context, Collection<K> items,
            Collection<IncentiveItemFilter<K>> filters, IncentiveProgram program,
            User employee) {
        // Filters get a copy, so the caller's collection is not touched. Each filter runs in order
        // on the same copy, which is then returned, so any change one filter makes to it is seen
        // by the next.
        Collection<K> filteringItems = new LinkedList<>(items);
        for (IncentiveItemFilter<K> filter : filters) {
            filter.filter(filteringItems, program, context, employee);
        }
        return filteringItems;
    }

    /**
     * Сумма рассчитывается следующим образом:
     * Если все блюда, по которым осуществляется расчет мотивации, находятся в одном заказе, они могут попасть на разные чеки.
     * Коэффициент скидки для заказа рассчитывается как отношение суммы, по которой оплачен стол, к сумме блюд в заказе,
     * на которые были начислены скидки. Найденный коэффициент, умножается на полную сумму произведенных продаж в расчетный период
     * и именно от этой суммы считается % или определенная сумма в рублях.
     */
    public static Map<ItemSaleEvent, BigDecimal> filterAndCorrectDishSumCofeeHouse(
            CalculationContext context,
            Multimap<OrderPaymentEvent, ItemSaleEvent> filteredOrderDishMap,
            Map<Guid, Map<Guid, BigDecimal>> transactionSumMap,
            SearchType searchType) {

        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums = new HashMap<>();

        // Dishes are grouped by their order because the price correction is worked out per order.
        for (Map.Entry<OrderPaymentEvent, Collection<ItemSaleEvent>> entry : filteredOrderDishMap.asMap().entrySet()) {
            final OrderPaymentEvent order = entry.getKey();
            final Collection<ItemSaleEvent> dishes = entry.getValue();

            // Orders with a zero sum are skipped, which also keeps the division below from
            // dividing by zero.
            BigDecimal orderSum = GET_ORDER_PRICE.apply(order, context);
            if (DecimalUtils.isZero(orderSum)) {
                continue;
            }
            // Orders whose session has no payable transactions get no corrected dish sums at all.
            Guid sessionId = order.getSessionId();
            Map<Guid, BigDecimal> sessionSumMap = transactionSumMap.get(sessionId);

            if (sessionSumMap == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for session %s", sessionId));
                }
                continue;
            }

            BigDecimal transactionSum = sessionSumMap.get(order.getOrderId());

            // A missing or zero paid sum, for example when every payment had a type the program
            // excludes, leaves the order's dishes out of the result.
            if (DecimalUtils.isNullOrZero(transactionSum)) {
                continue;
            }

            // priceCorrection is paid sum divided by order sum; paid 900 on an order of 1000 gives
            // 0.9.
            BigDecimal priceCorrection = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(transactionSum, orderSum);

            // For the whole menu every dish gets its sum times the correction with no cap, so
            // dishes of 600 and 400 become 540 and 360.
            if (searchType == SearchType.ALL_MENU) {
                for (ItemSaleEvent dish : dishes) {
                    BigDecimal correctedDishSum = getCorrectedSum(priceCorrection, ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish));
                    dishCorrectedSums.put(dish, correctedDishSum);
                }
            } else {
                // All dishes of the order are ranked, not only the matching ones, because
                // non-matching dishes also use up the paid sum.
                Set<ItemSaleEvent> filteredDishes = new HashSet<>(dishes);
                List<ItemSaleEvent> allDishes = new ArrayList<>(context.getOrderDishes(order));
                final Comparator<ItemSaleEvent> dishPriorityComparator =
                        (o1, o2) -> -1 * Boolean.compare(filteredDishes.contains(o1), filteredDishes.contains(o2));
                Collections.sort(allDishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse().
                        compound(dishPriorityComparator).compound(IncentiveHelper.DISH_ID_COMPARATOR));
                // The budget is the paid sum itself, matching the total of the corrected dish
                // sums. Example: paid 900, order 1000 gives 900.
                BigDecimal sumAllowed = transactionSum;
                // Sorted by sum descending, then matching first, then by id. Example: paid 900 on
                // 1000 with a non-matching 500 and a matching 500 gives the matching dish 450 and
                // leaves 450 for the other.
                for (ItemSaleEvent dish : allDishes) {
                    BigDecimal dishSum = Objects.requireNonNull(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish));
                    // Once the budget is used up, only dishes with a zero sum are still processed.
                    if (sumAllowed.signum() <= 0 && !DecimalUtils.isZero(dishSum)) {
                        continue;
                    }
                    BigDecimal correctedDishSum = getCorrectedSum(priceCorrection, dishSum);
                    if (filteredDishes.contains(dish)) {
                        // A matching dish never gets more than the budget left, so the last dish
                        // to fit may be cut short.
                        dishCorrectedSums.put(dish, Ordering.natural().min(correctedDishSum, sumAllowed));
                    }
                    // The budget falls by every dish's corrected sum, whether it matches or not.
                    sumAllowed = sumAllowed.subtract(correctedDishSum);
                }
            }
        }

        return dishCorrectedSums;
    }

    /**
     * Из всех заказов отфильтровываются заказы, оплаченные не поддерживаемыми типами транзакций
     */
    public static void filterOrdersWithPaymentTypes(Map<Guid, Map<Guid, BigDecimal>> transactionMap,
            Iterator<OrderPaymentEvent> orderIterator) {
        // Removes each order whose session or order id has no entry in the map; an order with a
        // zero net sum stays. The iterator must support remove.
        while (orderIterator.hasNext()) {
            OrderPaymentEvent item = orderIterator.next();
            Map<Guid, BigDecimal> sessionMap = transactionMap.get(item.getSessionId());
            if (sessionMap == null || sessionMap.get(item.getOrderId()) == null) {
                orderIterator.remove();
            }
        }
    }

    /**
     * Вычисляется сумма всех транзакций по сессии, в которых заказ оплачен поддерживаемым типом транзакций.
     * Рассчитывается только для фиксированного процента.
     */
    public static Map<OrderPaymentEvent, BigDecimal> createOrderSumMapFixed(Map<Guid, Map<Guid, BigDecimal>> transactionSumMap,
            Collection<OrderPaymentEvent> orders) {

        // Unlike filterOrdersWithPaymentTypes this leaves the orders collection as it is. Orders
        // with no entry are just left out of the result, and zero sums are kept.
        Iterator<OrderPaymentEvent> iterator = orders.iterator();
        Map<OrderPaymentEvent, BigDecimal> result = new HashMap<OrderPaymentEvent, BigDecimal>();
        while (iterator.hasNext()) {
            OrderPaymentEvent order = iterator.next();
            Guid sessionId = order.getSessionId();
            Map<Guid, BigDecimal> sessionMap = transactionSumMap.get(sessionId);
            if (sessionMap == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for session=%s", sessionId));
                }
                continue;
            }
            Guid orderId = order.getOrderId();
            BigDecimal allowedPaymentTypeSum = sessionMap.get(orderId);
            if (allowedPaymentTypeSum == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for order=%s", orderId));
                }
                continue;
            }
            result.put(order, allowedPaymentTypeSum);
        }
        return result;
    }

    /**
     * Applies the per-order ratio to one dish sum, with money rounding.
     */
    private static BigDecimal getCorrectedSum(BigDecimal priceCorrection, BigDecimal dishSum) {
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(dishSum, priceCorrection);
    }

    /**
     * Pairs with getResultSum: FIXED counts portions (amount × count), and otherwise the dish sum
     * is the base for a percent.
     */
    public static ItemFunction<ItemSaleEvent, BigDecimal> resolveDishFactorFunction(IncentiveProgram program) {
        return program.getCalculationType() == CalculationType.FIXED ? createQuantityFunction(ItemSaleEvent.class) : GET_DISH_PRICE;
    }

    /**
     * For FIXED each order counts as one, so the fixed amount is paid per order; otherwise the
     * order sum from the context is the base.
     */
    public static ItemFunction<OrderPaymentEvent, BigDecimal> resolveOrderFactorFunction(IncentiveProgram program) {
        return program.getCalculationType() == CalculationType.FIXED ? createQuantityFunction(OrderPaymentEvent.class) : GET_ORDER_PRICE;
    }

    /**
     * Throws for search types that getMatchingObject does not handle.
     */
    public static boolean dishTypeMatched(IncentiveProgram program, ItemSaleEvent item) {
        return getMatchingObject(program, item) != null;
    }

    /**
     * Возвращает список программ из иерархии, корнем которой является root.
     * Результат не включает в себя {@code root}.
     */
    public static Set<IncentiveProgram> findDependentPrograms(IncentiveProgram root) {
        // Only programs returned by findCalculablePrograms are part of the hierarchy.
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);

        Collection<IncentiveProgram> programs = service.findCalculablePrograms();

        // Maps each main program to its direct children; programs without a main program are
        // dropped first because index keys cannot be null.
        Multimap<IncentiveProgram, IncentiveProgram> rootChildrenMultimap = Multimaps.index(
                programs.stream().filter(p -> p.getMainProgram() != null).collect(Collectors.toList()),
                input -> input.getMainProgram());

        // Starts with the root's direct children. Example: root R with children A and B, where A
        // has child C, gives {A, B, C}.
        Set<IncentiveProgram> result = new HashSet<>(rootChildrenMultimap.get(root));

        Set<IncentiveProgram> a = new HashSet<>(rootChildrenMultimap.get(root));
        Set<IncentiveProgram> b;

        // Level-by-level walk; removing programs already collected stops the loop when links form
        // a cycle.
        while (!a.isEmpty()) {
            b = new HashSet<>();
            for (IncentiveProgram incentiveProgram : a) {
                b.addAll(rootChildrenMultimap.get(incentiveProgram));
            }
            b.removeAll(result);
            result.addAll(b);
            a = b;
        }

        return result;
    }

    /**
     * Zero minutes gives zero instead of dividing by zero. longValue drops fractional minutes
     * before dividing by 60. Example: revenue 12000 over 90 minutes is 12000 / 1.5 = 8000 per
     * hour.
     */
    public static BigDecimal calculateRevenuePerHourKpi(BigDecimal revenue, BigDecimal workedMinutes) {
        if (DecimalUtils.isZero(workedMinutes)) {
            return BigDecimal.ZERO;
        }
        return DecimalUtils.MATH_MONEY_STRATEGY.divide(revenue,
                DecimalUtils.MATH_MONEY_STRATEGY.divide(BigDecimal.valueOf(workedMinutes.longValue()), BigDecimal.valueOf(60)));
    }

    /**
     * Share of filtered revenue in total revenue as a percent; 3000 of 12000 gives 25, and a zero
     * total gives zero.
     */
    public static BigDecimal calculateRevenuePercentKpi(BigDecimal revenue, BigDecimal revenueUnfiltered) {
        if (DecimalUtils.isZero(revenueUnfiltered)) {
            return BigDecimal.ZERO;
        }
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(BigDecimal.valueOf(100),
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(revenue, revenueUnfiltered));
    }

    /**
     * Проверяет, доступна ли программа для смены из контекста и для подразделения контекста.
     */
    public static boolean checkAvailability(IncentiveCalculator calculator, CalculationContext context,
            IncentiveProgram program) {
        // With no sessions the program is unavailable; otherwise only the first session's date is
        // checked.
        Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        Iterator<CloseSessionEvent> iterator = sessionEvents.iterator();
        if (!iterator.hasNext())
            return false;
        CloseSessionEvent anySession = iterator.next();
        final Date sessionDate = anySession.getDate();

        // Monthly-revenue programs are checked against their period widened to whole months.
        if (program.isRevenueMonthly()) {
            final IntervalCriteria<Date> periodRoundedToMonth = program.getAvailabilityPeriodRoundMonth();
            if (!IntervalCriteria.contains(periodRoundedToMonth, sessionDate)) {
                return false;
            }
        } else {
            // A date outside the period is still accepted when the calculator only updates
            // revenue.
            boolean containsDate = IntervalCriteria.contains(program.getAvailabilityPeriod(), sessionDate);
            if (!calculator.isUpdateRevenueOnly() && !containsDate) {
                return false;
            }
        }

        // Even when the date passes, the context's department must be among the program's
        // departments.
        return program.getDepartments().contains(context.getDepartment());
    }

    /**
     * Reads the map passed in on each call, so later changes to it are seen; items missing from
     * it, such as dishes left out by filterAndCorrectDishSumCofeeHouse, give null.
     */
    public static <T> ItemFunction<T, BigDecimal> createGetFromMapFunction(final Map<T, BigDecimal> dishCorrectedSums) {
        return new ItemFunction<T, BigDecimal>() {
            @Override
            public BigDecimal apply(T item, CalculationContext context) {
                return dishCorrectedSums.get(item);
            }
        };
    }

    /**
     * A null incentiveData gives an empty list. Each context is calculated once for the employee,
     * null results are dropped, and the rest are sorted with PAYMENT_DATE_COMPARATOR.
     */
    public static Collection<IncentivePayment> collectInformationalProgramPayments(IncentiveData incentiveData, User employee) {
        List<IncentivePayment> payments = new ArrayList<>();
        if (incentiveData != null) {
            IncentiveCalculator calculator = incentiveData.getCalculator();
            for (CalculationContext context : incentiveData.getContexts()) {
                IncentivePayment bonusPayment = calculator.doCalculation(context, employee);
                if (bonusPayment != null) {
                    payments.add(bonusPayment);
                }
            }
            Collections.sort(payments, IncentivePayment.PAYMENT_DATE_COMPARATOR);
        }

        return payments;
    }


}
