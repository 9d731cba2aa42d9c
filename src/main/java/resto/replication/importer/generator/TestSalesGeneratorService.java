/*
 * Builds synthetic sales for one department over a date range and persists them. For each day it
 * saves a closed, unaccepted cash session and salesPerDay orders, each with dishesPerCheque random
 * products and a single cash payment for their total. The day's sessions are then validated and
 * written off from stock. Users, products, payment types, accounts and cooking place types are
 * chosen at random, so generation fails when none of a required kind exist. assignOrderCustomers
 * separately spreads existing customers over given orders.
 */
package resto.replication.importer.generator;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountStoreFilter;
import resto.back.accounting.CashOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.caller.Arg;
import resto.caller.Op;
import resto.config.CookingPlaceType;
import resto.config.Group;
import resto.config.GroupServiceMode;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.customer.Customer;
import resto.front.order.OrderItem;
import resto.front.payment.CashPaymentType;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.SessionWriteoffHelper;
import resto.rpc.RemoteService;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

@RemoteService(name = "generateSales")
public class TestSalesGeneratorService {

    /**
     * Both ends of the interval are included, so a three-day interval yields three sessions, one
     * per day.
     */
    @Op
    public static List<CafeSessionSalesData> generateSales(@Arg("salePointID") String salePointID,
                                                           @Arg("dateInterval") DateInterval dateInterval,
                                                           @Arg("salesPerDay") int salesPerDay,
                                                           @Arg("dishesPerCheque") int dishesPerCheque) {
        DepartmentEntity department= CorporationService.getDepartmentById(salePointID);
        PeriodSalesGenerationContext salesGenerationContext = new PeriodSalesGenerationContext(department,
                salesPerDay, dishesPerCheque);

        // This must run before the days are generated, because every order copies the department's
        // section.
        checkAndPrepare(salesGenerationContext);
        // Converting to LocalDate drops the time of day, so each session starts at midnight.
        LocalDate localDate = new LocalDate(dateInterval.getDateFrom());
        LocalDate endDate = new LocalDate(dateInterval.getDateTo());

        List<CafeSessionSalesData> sessions = new ArrayList<>(1 + DateUtils.getDaysBetween(dateInterval.getDateFrom(), dateInterval.getDateTo()));

        while (localDate.compareTo(endDate) <= 0) {
            Date openDate = localDate.toDateTimeAtStartOfDay().toDate();
            // Each call below appends exactly one session, so this index marks where the current
            // day's sessions begin.
            int dayStart = sessions.size();
            generateOperationDaySales(localDate, sessions, salesGenerationContext);

            // This validates and writes off only the sessions generated for the current day.
            for (CafeSessionSalesData session : sessions.subList(dayStart, sessions.size())) {
                session.validate();
            }

            // Списываем заказы сессий с остатков
            for (CafeSessionSalesData session : sessions.subList(dayStart, sessions.size())) {
                SessionWriteoffHelper.processSessionClosed(session.getSessionEvent());
            }

            // Stepping one day at a time ends after the session for endDate.
            localDate = localDate.plusDays(1);
        }
        return sessions;
    }

    /**
     * Gives each order a customer created in the half-open range [dateFrom, dateTo), cycling
     * through them in query order. With five orders and two customers, they get customers 0, 1, 0,
     * 1, 0. A null list does nothing, and no matching customers raises a RestoException.
     */
    public static void assignOrderCustomers(@Nullable List<OrderPaymentEvent> orders, final Date dateFrom, final Date dateTo) {
        if (orders == null) return;
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // The query runs through the executor inside a Hibernate session and skips deleted
        // customers.
        @SuppressWarnings("unchecked") final List<Customer> customers = executor.execUnsafe(() -> HibernateSession.exec(() -> TypedCriteria.forClass(Customer.class).
                add(Customer.DELETED.isEqualTo(false)).
                add(Customer.DATE_CREATED.greaterOrEquals(dateFrom)).
                add(Customer.DATE_CREATED.lessThan(dateTo)).list()));
        if (customers.isEmpty()) {
            throw RestoException.format("There're no customers created during interval [%tF; %tF). Use generateCustomers.jsp to create them.", dateFrom, dateTo);
        }
        final int ordersCount = orders.size();
        int j = 0;
        for (int i = 0; i < ordersCount; i++) {
            final Customer customer = customers.get(j++);
            if (j >= customers.size())
                j = 0;
            OrderPaymentEvent ope = orders.get(i);
            ope.addCustomerIfNecessary(customer.getId(), true);
        }
    }

    /**
     * Only a Department gets prepared; any other department entity is left as it is. A department
     * without a section gets a new section with numbered tables under a random existing group, or
     * under a new table-service group if none exist. A section without a group is given one.
     */
    private static void checkAndPrepare(PeriodSalesGenerationContext salesGenerationContext) {
        if (!(salesGenerationContext.getDepartment() instanceof  Department)) {
            return;
        }
        Department department = (Department)salesGenerationContext.getDepartment();
        Group group = RandomEntityChooser.getRandomEntityIfExists(Group.class);

        if (group == null) {
            group = new Group(Guid.next(), GroupServiceMode.TABLE_SERVICE);
        }

        if (department.getSection() == null) {
            RestaurantSection section = new RestaurantSection(Guid.next(), "Сгенерированная секция", group);
            group.addRestorauntSection(section);

            // The upper bound is drawn again before every pass, so the loop ends as soon as a draw
            // is below i. A first draw of 0 leaves the section without tables.
            for (int i = 1; i <= RandomUtils.nextInt(0, 10); i++) {
                section.addTable(new Table(Guid.next(), "стол №" + i, i));
            }
            section.update();
            department.setSection(section);
            department.update();
        } else if (department.getSection().getGroup() == null) {
            department.getSection().setGroup(group);
        }
    }

    /**
     * Saves a session covering one day: it opens at the day's midnight, closes at the next day's
     * midnight, uses cash register 1 and picks its users at random. It throws if there is no User.
     */
    private static CloseSessionEvent createCloseSessionEvent(LocalDate date, PeriodSalesGenerationContext salesGenerationContext) {
        Group group = RandomEntityChooser.getRandomEntityIfExists(Group.class);

        if (group == null) {
            group = new Group(Guid.next(), GroupServiceMode.TABLE_SERVICE);
        }
        Date operDate = date.toDateTimeAtStartOfDay().toDate();

        CloseSessionEvent result = new
                CloseSessionEvent(operDate, RandomEntityChooser.getRandomEntity(User.class), null,
                new CafeSessionProperties(group, Guid.next(), 0));
        result.setDate(operDate);
        result.setManager(RandomEntityChooser.getRandomEntity(User.class));
        result.setResponsibleUser(RandomEntityChooser.getRandomEntity(User.class));
        result.setOpenDate(operDate);
        result.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
        result.setCloseDate(date.plusDays(1).toDateTimeAtStartOfDay().toDate());
        result.setCashRegNumber(1);
        result.setDepartment(salesGenerationContext.getDepartment());
        result.save();
        return result;
    }

    /**
     * Creates and fills one day's session. Accept and close dates are set to the next midnight,
     * and the manager and responsible user are drawn again, replacing those picked in
     * createCloseSessionEvent. Orders and items are queued for session write-off, which runs once
     * after all orders exist.
     */
    private static void generateOperationDaySales(LocalDate date, List<CafeSessionSalesData> sessions,
                                                  PeriodSalesGenerationContext salesGenerationContext) {
        CloseSessionEvent closeSessionEvent = createCloseSessionEvent(date, salesGenerationContext);
        closeSessionEvent.setDate(date.toDateTimeAtStartOfDay().toDate());
        closeSessionEvent.setAcceptDate(date.plusDays(1).toDateTimeAtStartOfDay().toDate());
        closeSessionEvent.setCloseDate(closeSessionEvent.getAcceptDate());
        closeSessionEvent.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
        closeSessionEvent.setDepartment(salesGenerationContext.getDepartment());
        closeSessionEvent.setResponsibleUser(RandomEntityChooser.getRandomEntity(User.class));
        closeSessionEvent.setManager(RandomEntityChooser.getRandomEntity(User.class));

        CafeSessionSalesData sessionSales = new CafeSessionSalesData(closeSessionEvent, new ArrayList<>());
        // The session is appended before its orders are built. Its orders list starts as an empty
        // ArrayList and is filled in place.
        sessions.add(sessionSales);
        DocumentProcessingState processingState = new DocumentProcessingState();
        Multimap<OrderPaymentEvent, ItemSaleEvent> saleOrderMap = ArrayListMultimap.create();
        for (int i = 0; i < salesGenerationContext.getSalesPerDay(); i++) {
            OrderSalesData orderSalesData = generateOrderSalesData(sessionSales, salesGenerationContext);
            sessionSales.getOrders().add(orderSalesData);
            saleOrderMap.putAll(orderSalesData.getPaymentEvent(), orderSalesData.getItems());

            processingState.sessionWriteoff().add(orderSalesData.getPaymentEvent());
            orderSalesData.getItems().stream().forEach(e -> processingState.sessionWriteoff().add(e));
        }
        // This runs after every order is added, so the session totals include all of them.
        sessionSales.recomputeAggregatedSums();

        processingState.sessionWriteoff().process();

    }

    /**
     * Builds and saves one order. The payment event is timed at the session close date and opened
     * at the session open date, with two guests and order number 0. Each dish has amount 1 at the
     * product's sale price for the department, with no discount. The cash payment equals the sum
     * of the dishes: prices 100 and 50 give a payment of 150.
     */
    private static OrderSalesData generateOrderSalesData(CafeSessionSalesData cafeSessionSalesData,
                                                         PeriodSalesGenerationContext salesGenerationContext) {
        User cashier = RandomEntityChooser.getRandomEntity(User.class);
        User waiter = RandomEntityChooser.getRandomEntity(User.class);
        CloseSessionEvent sessionEvent = cafeSessionSalesData.getSessionEvent();
        OrderPaymentEvent paymentEvent = new OrderPaymentEvent(Guid.next(), Guid.next(), sessionEvent.getCloseDate());
        paymentEvent.setSession(sessionEvent.getSession());
        paymentEvent.setBanquet(false); // Банкеты не генерируем.
        paymentEvent.setChangeSum(BigDecimal.ZERO);
        paymentEvent.setCloseTime(paymentEvent.getDate());
        paymentEvent.setNumGuests(2);
        paymentEvent.setOpenTime(sessionEvent.getOpenDate());
        paymentEvent.setOrderNum(0);
        paymentEvent.setDepartment(sessionEvent.getDepartment());
        paymentEvent.setUser(cashier);
        paymentEvent.setCashier(cashier);
        paymentEvent.setWaiter(waiter);
        paymentEvent.setTableNum("");
        // Only a Department has a section; other department entities leave the order without one.
        if (salesGenerationContext.getDepartment() instanceof Department) {
            paymentEvent.setRestaurantSection(((Department)salesGenerationContext.getDepartment()).getSection());
        }

        // The payment event is saved before items and the payment transaction reference it.
        paymentEvent.save();
        OrderSalesData orderSalesData = new OrderSalesData(paymentEvent, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>());
        BigDecimal checkSum = BigDecimal.ZERO;
        for (int i = 0; i < salesGenerationContext.getDishesPerCheque(); i++) {
            Product product = RandomEntityChooser.getRandomEntity(Product.class);
            // A product without a cooking place type gets a random one set on the entity itself.
            if (product.getCookingPlaceType() == null) {
                product.setPlaceType(RandomEntityChooser.getRandomEntity(CookingPlaceType.class));
            }
            OrderItem item = new OrderItem(Guid.next(), product, null);
            item.setAmount(BigDecimal.ONE);
            ItemSaleEvent itemSaleEvent = new ItemSaleEvent(paymentEvent, item, true, false);
            itemSaleEvent.setDishAmount(BigDecimal.ONE);
            itemSaleEvent.setDishPrice(product.getSalePrice(salesGenerationContext.getDepartment()));
            itemSaleEvent.setDishSum(itemSaleEvent.getDishPrice().multiply(itemSaleEvent.getDishAmount()));
            itemSaleEvent.setDiscount(BigDecimal.ZERO);
            itemSaleEvent.setDishDiscountSum(itemSaleEvent.getDishSum());
            checkSum = checkSum.add(itemSaleEvent.getDishSum());
            itemSaleEvent.setDepartment(salesGenerationContext.getDepartment());
            itemSaleEvent.setProcessed(true);
            orderSalesData.getItems().add(itemSaleEvent);
            itemSaleEvent.save();
        }

        // The account is random among those accepted by AccountStoreFilter(false), and it fails if
        // none match.
        OrderPaymentTransaction orderPaymentTransaction = new CashOrderTransaction(
                RandomEntityChooser.getRandomEntity(CashPaymentType.class), checkSum, paymentEvent,
                RandomEntityChooser.getRandomEntity(Account.class, (Predicate) new AccountStoreFilter(false)));
        orderPaymentTransaction.save();
        orderSalesData.getPayments().add(orderPaymentTransaction);
        return orderSalesData;
    }
}
