/*
 * Shrinks the database to a cutoff date by first turning everything recorded before that date into
 * opening records dated at the cutoff, and then deleting older rows table by table. The
 * constructor builds an ordered list of Shrinker steps from the entity classes on the class path,
 * sorted with the foreign-key helper. run installs a terminal session authorised as the system
 * user. runCleaners then writes per-store incoming invoices with their income transactions, then
 * opening-balance transactions for the other accounts, and only then executes the shrinkers in
 * list order. openSessionAndRunCleaners wraps the whole pass in one Hibernate session and rolls it
 * back for a dry run.
 */
package resto.scripts;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Inheritance;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.reports.StoreProductPair;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductIncomeTransaction;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.timetable.TimeTableItem;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ClassPathEntityClassesResolver;
import resto.db.Entity;
import resto.db.EntityClassesResolver;
import resto.db.QueryBuilder;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.ProjectionListCached;
import resto.db.hibernate.TypedProjection;
import resto.db.metadata.ClassMetaData;
import resto.devices.Terminal;
import resto.event.RestoEvent;
import resto.front.CafeSetup;
import resto.permissions.UserAuthorizer;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Named;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Урезание базы данных
 * Переносит баланс всех складов и начальные значения внутренних счетов на выбранную дату
 * Удаляет все данные, созданные раньше чем выбранная дата.
 */
public class DbShrinker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Дата, на которую будет произведено урезание
     */
    private Date date;

    /**
     * Field initialisers run before the constructor body, so this resolver is already set when the
     * constructor calls createCleaners.
     */
    private EntityClassesResolver classesResolver = new ClassPathEntityClassesResolver();

    /**
     * Item classes given directly for these header classes; initFieldData uses an entry here
     * instead of reading the item type from the generic superclass.
     */
    private static final Map<Class, Class> ITEM_CLASS_MAP =
            new HashMap<Class, Class>() {{
                put(AssemblyChart.class, AssemblyChartItem.class);
                put(IndependentPriceList.class, IndependentPriceListItem.class);
                put(PreparedAssemblyChart.class, PreparedAssemblyChartItem.class);
                put(SupplierPriceList.class, SupplierPriceListItem.class);
            }};

    /**
     * Parent reference column in the item table for these header classes; a class listed here
     * skips the search through item fields for a field of the parent's type.
     */
    private static final Map<Class, String> PARENT_COLUMN_MAP =
            new HashMap<Class, String>() {{
                put(IndependentPriceList.class, "priceList");
                put(SupplierPriceList.class, "priceList");
                put(VatInvoice.class, "vatInvoice_id");
                put(DetailedVatInvoice.class, "vatInvoice_id");
            }};

    /**
     * Read only by the loop in createCleaners, so the two schedule classes added after that loop
     * get cleaners even when listed here.
     */
    private Set<Class<? extends Entity>> ignoredClasses;

    public DbShrinker(Date date) {
        // The fresh empty set means no class from the scan is skipped.
        this(date, new HashSet<Class<? extends Entity>>());
    }

    /**
     * The whole cleaner list, including the class-path scan and foreign-key sort, is built here at
     * construction, before any session is opened for the shrink itself.
     */
    public DbShrinker(Date date, Set<Class<? extends Entity>> ignoredClasses) {
        this.date = DateUtils.copyDate(date);
        this.ignoredClasses = ignoredClasses;
        createCleaners();
    }

    /**
     * Открывает сессию и запускает процесс удаления данных из бд.
     *
     * @param dryRun true если необходимо произвести удаление лишь с целью проверки, без реального удаления данных.
     */
    public void openSessionAndRunCleaners(boolean dryRun) throws SQLException {
        // Balance writes and all deletes happen inside this one callback, so for a dry run a
        // rollback after run returns undoes both.
        HibernateSession.exec(() -> {
            run();
            if (dryRun) {
                LOG.info("Rolling back transaction");
                HibernateSession.rollback();
            }
        });
    }

    public void run() {
        // A dedicated terminal session authorised as the cafe's system user is installed for the
        // thread, so the saves and deletes run under that user.
        Terminal terminal = Terminal.getTerminal("dbShrinker", "dbShrinkTerminal", true);
        TerminalSessionImpl terminalSession = new TerminalSessionImpl(terminal);
        terminalSession.back().authorize(new UserAuthorizer(CafeSetup.getCafe().getSystemUser()));
        TerminalSession oldSession = TerminalSessionImpl.setSession(terminalSession);
        try {
            runCleaners();
        } finally {
            // Restored in finally so the caller's session comes back even when a cleaner throws.
            TerminalSessionImpl.setSession(oldSession);
        }
    }

    /**
     * Фиксирует начальные остатки различных товаров на различных складах в таблицах проводок бухгалтерии
     */
    private void saveStoreProductInitialBalance() {
        LOG.debug("Selecting initial store-product balance");
        // Amounts and sums per store-product pair are read before any cleaner runs, because the
        // cleaners delete the data these totals are built from.
        AmountMap<StoreProductPair, BigDecimal> amountMap = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmount(date);
        AmountMap<StoreProductPair, BigDecimal> sumMap = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSum(date);
        StoresProductsBalance balance = new StoresProductsBalance(date, amountMap, sumMap);
        LOG.debug("Generating initial invoices");
        // One processed incoming invoice per store holds that store's opening stock; a null store
        // key in the balance produces no invoice.
        for (Store store : balance.getStores()) {
            if (store == null) {
                continue;
            }
            IncomingInvoice invoice = new IncomingInvoice(date, CafeSetup.getCafe().getAdministrator(), "1");
            invoice.setDefaultStore(store);
            // The status field is written through reflection to mark the new invoice PROCESSED
            // directly.
            ReflectionUtil.setFieldByReflection(invoice, "status", DocumentStatus.PROCESSED);
            StoreBalance storeBalance = balance.getBalance(store);
            // Union of products that have an amount or a sum, so a product with only one of the
            // two still gets a line; sorting by name fixes the item order.
            Set<Product> products = Sets.newHashSet(storeBalance.getAmounts().keySet());
            products.addAll(storeBalance.getSums().keySet());
            List<Product> sortedProducts = Lists.newArrayList(products);
            Collections.sort(sortedProducts, Named.COMPARATOR);
            BigDecimal totalSum = BigDecimal.ZERO;
            for (Product product : sortedProducts) {
                BigDecimal amount = storeBalance.getAmount(product);
                BigDecimal sum = storeBalance.getSum(product);
                // Accumulates the store total used by the balancing transaction below, e.g. item
                // sums 100 and 50 give totalSum 150.
                totalSum = totalSum.add(sum);
                IncomingInvoiceItem item = invoice.addItem(product, store, amount, sum);
                // VAT is set to zero, so the price without VAT is recomputed from the full item
                // sum.
                item.setNdsPercent(BigDecimal.ZERO);
                item.recomputeAndUpdatePriceWithoutNds();
                // Each item gets its own income transaction with zero VAT, coming from the invoice
                // supplier and booked to the store's department.
                ProductIncomeTransaction transaction = ProductIncomeTransaction.newIncomeInstance(invoice, item, sum, BigDecimal.ZERO);
                transaction.setCounteragentFrom(invoice.getSupplier());
                transaction.setDepartment(store.getDepartment());
                HibernateSession.get().save(transaction);
            }
            HibernateSession.get().save(invoice);
            // Posts the store total from the opening-balance account to the suppliers account for
            // the invoice's supplier, in the store's department.
            TransactionSettings settings = new TransactionSettings(date, TransactionType.CUSTOM,
                    new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getOpeningBalance()),
                    new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), invoice.getSupplier()),
                    totalSum)
                    .department(store.getDepartment());
            HibernateSession.get().save(new AccountingTransaction(settings, invoice));
        }
    }

    /**
     * Фиксирует начальные остатки на продавцах и сотрудниках для всех счетов, кроме счетов складов
     */
    private void saveCounteragentInitialBalance() {
        // Net sum per account, department and counteragent, as returned by the DAO for the cutoff
        // date.
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> balances = RestoServiceLocator.get(TransactionsDao.class)
                .getTotalAccountDepartmentCounteragentSum(date);
        // CafeSessionShrinker later deletes every OrderPaymentTransaction whose session was opened
        // before the cutoff, including ones dated on or after it, so the net effect of those rows
        // is added to the opening balance here.
        List<AccountingTransaction> transactionsWithEarlierSessionDate = getOrderPaymentTransactionsWithEarlierSessionDate(date);
        balances.addAll(summarizeTransactions(transactionsWithEarlierSessionDate));
        Account openingBalanceAcc = CafeSetup.getCafe().getChartOfAccounts().getOpeningBalance();
        for (AccountDepartmentCounteragentKey key : balances.getKeys()) {
            // В начальный баланс не включаем счета складов, они фиксируются накладными в saveStoreProductInitialBalance()
            if (key.getAccount().isStore()) {
                continue;
            }
            BigDecimal sum = balances.getAmount(key);
            // A zero balance produces no transaction.
            if (DecimalUtils.isZero(sum)) {
                continue;
            }
            AccountingTransactionPart from = new AccountingTransactionPart(openingBalanceAcc);
            AccountingTransactionPart to = new AccountingTransactionPart(key.getAccount(), key.getCounteragent());
            // The sign of the balance picks the direction and the absolute value is posted: +30
            // goes from the opening-balance account to the key's account, while -30 goes from the
            // key's account to the opening-balance account for 30.
            AccountingTransaction transaction = new AccountingTransaction(
                    date,
                    TransactionType.OPENING_BALANCE,
                    sum.signum() == 1 ? from : to,
                    sum.signum() == 1 ? to : from,
                    sum.abs());
            transaction.setDepartment(key.getDepartment());
            HibernateSession.get().save(transaction);
        }
    }

    /**
     * Выбирает все транзакции OrderPaymentTransaction, чья дата не меньше чем {@code date}, но сессия,
     * на которой он был оплачен, была открыта раньше.
     */
    private static List<AccountingTransaction> getOrderPaymentTransactionsWithEarlierSessionDate(Date date) {
        // Asserts that the call is not made inside the executor context before the query runs.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();
        // Subquery for the session ids of CloseSessionEvent rows opened before the cutoff; its
        // only projection is the session id.
        DetachedCriteria sessionCriteria = DetachedCriteria.forClass(CloseSessionEvent.class);
        sessionCriteria.add(CloseSessionEvent.OPEN_DATE.lessThan(date));
        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(CloseSessionEvent.SESSION_ID.typedValue());
        TypedProjection<CriteriaResult> sessionIdProjection = projectionBuilder.build();
        ProjectionList projectionList = ProjectionListCached.build();
        sessionIdProjection.appendTo(projectionList);
        sessionCriteria.setProjection(projectionList);

        Criteria transactionCriteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class);
        transactionCriteria.add(AccountingTransaction.DATE.greaterOrEquals(date));
        // Payment transactions dated at or after the cutoff whose session id is in that subquery.
        transactionCriteria.add(AccountingTransaction.SESSION_ID.isIn(sessionCriteria));
        return transactionCriteria.list();
    }

    /**
     * Считает сумму проводок суммарно для каждого (счёт, отдел, контрагент)
     */
    private AmountMap<AccountDepartmentCounteragentKey, BigDecimal> summarizeTransactions(
            List<AccountingTransaction> transactions) {
        // Per key the result is the sum flowing into the key minus the sum flowing out of it. For
        // example, a single 40 transaction from account A to account B gives A -40 and B +40.
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> fromBalances = AmountMap.newInstance();
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> toBalances = AmountMap.newInstance();
        for (Object o : transactions) {
            // Each element is cast, so a list holding anything other than OrderPaymentTransaction
            // throws ClassCastException.
            OrderPaymentTransaction tr = (OrderPaymentTransaction) o;
            AccountDepartmentCounteragentKey fromKey = new AccountDepartmentCounteragentKey(tr.getAccountFrom(), tr.getDepartment(),
                    tr.getCounteragentFrom());
            AccountDepartmentCounteragentKey toKey = new AccountDepartmentCounteragentKey(tr.getAccountTo(), tr.getDepartment(),
                    tr.getCounteragentTo());
            fromBalances.add(fromKey, tr.getSum());
            toBalances.add(toKey, tr.getSum());
        }
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> resultBalances = AmountMap.newInstance();
        resultBalances.addAll(toBalances);
        resultBalances.subtractAll(fromBalances);
        return resultBalances;
    }

    private void runCleaners() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Shrinking database to date " + DateUtils.TIMESTAMP_FORMAT.format(date));
        }
        // Both balance snapshots must be taken before the loop, since the shrinkers delete the
        // rows they are computed from.
        saveStoreProductInitialBalance();
        saveCounteragentInitialBalance();
        for (Shrinker shrinker : shrinkers) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Running shrinker " + shrinker);
            }
            // The shrinkers run in the order they were added, which follows the foreign-key sort
            // so that dependent rows are deleted first.
            shrinker.doShrink(date);
        }
    }

    /**
     * Fills shrinkers in execution order. The session cleaner and the truncation of the sum tables
     * come first, then date cleaners for each FK-sorted class, then the two schedule classes. A
     * class that is both an event and a document gets two cleaners.
     */
    private void createCleaners() {
        // Сортируем классы с учётом FK
        List<Class<?>> classes = Lists.newArrayList(classesResolver.getEntityClasses());
        HibernateConfiguration hibernateConfiguration = RestoServiceLocator.get(HibernateConfiguration.class);
        hibernateConfiguration.getForeignKeysHelper().sortPersistedClasses(classes, true);
        addCleaner(new CafeSessionShrinker());
        addCleaner(new ATransactionSumsShrinker());
        for (Class<?> cls : classes) {
            // Classes without the JPA @Entity annotation are skipped.
            if (!(cls.isAnnotationPresent(javax.persistence.Entity.class))) {
                continue;
            }
            // Classes annotated with @Inheritance are skipped here; their concrete subclasses are
            // handled instead.
            if (cls.isAnnotationPresent(Inheritance.class)) {
                // Анализ будет делаться только для дочерних классов
                continue;
            }
            if (ignoredClasses.contains(cls)) {
                continue;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Adding class " + cls.getName());
            }
            // Events are cut by their date field, except item sales and order payments, which
            // CafeSessionShrinker deletes by session.
            if (RestoEvent.class.isAssignableFrom(cls) &&
                    !ItemSaleEvent.class.isAssignableFrom(cls) &&
                    !OrderPaymentEvent.class.isAssignableFrom(cls)) {
                addCleaner(new DateFieldShrinker("date", cls));
            }
            // Documents are cut by their incoming date; timetable items are cut by their end date
            // instead, just below.
            if (AbstractDocument.class.isAssignableFrom(cls) &&
                    !TimeTableItem.class.isAssignableFrom(cls)
                    ) {
                addCleaner(new DateFieldShrinker("dateIncoming", cls));
            }
            if (TimeTableItem.class.isAssignableFrom(cls)) {
                addCleaner(new DateFieldShrinker("dateTo", cls));
            }
        }
        // Таблицы графиков добавляются отдельно
        addCleaner(new DateFieldShrinker("dateTo", EmployeeScheduleItem.class));
        addCleaner(new DateFieldShrinker("dateTo", EmployeeAttendanceEntry.class));
    }

    // Список всех удалителей
    public List<Shrinker> shrinkers = new ArrayList<>();

    /**
     * Appends to the end of the list, so a cleaner added after construction runs after all the
     * built-in ones.
     */
    public void addCleaner(Shrinker shrinker) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Adding " + shrinker);
        }
        shrinkers.add(shrinker);
    }

    /**
     * One deletion step, given the cutoff date.
     */
    private interface Shrinker {
        void doShrink(Date date);
    }

    /**
     * Empties both summary tables completely, whatever the cutoff date.
     */
    private static class ATransactionSumsShrinker implements Shrinker {
        @Override
        public void doShrink(Date date) {
            HibernateSession.get().createSQLQuery("TRUNCATE TABLE ATransactionBalance").executeUpdate();
            HibernateSession.get().createSQLQuery("TRUNCATE TABLE ATransactionSum").executeUpdate();
        }
    }

    /**
     * Удаляет данные кассовых сессий, открытых раньше {@code dateTo}:
     * продажи, оплаты, заказы и связанные с ними записи.
     */
    private static class CafeSessionShrinker implements Shrinker {
        /**
         * Deletion runs in this order: item sales, then deliveries, customers and orders, then
         * payment transactions, revenue entries and user actions, all matched to sessions opened
         * before dateTo.
         */
        @Override
        public void doShrink(final Date dateTo) {
            shrinkTable(dateTo, "ItemSaleEvent", "session.id", "session.id");
            shrinkOpeWithDelivery(dateTo);
            shrinkTable(dateTo, "OrderPaymentTransaction", "sessionId", "session.id");
            // Revenue entries are matched through their closeEvent against CloseSessionEvent ids
            // rather than session ids.
            shrinkTable(dateTo, "SessionRevenueEntry", "closeEvent", "id");
            shrinkTable(dateTo, "UserActionEvent", "session.id", "session.id");
        }

        /**
         * Deliveries and order customers find their orders through OrderPaymentEvent, so they must
         * be deleted before the orders; otherwise their subqueries would no longer match anything.
         */
        private static void shrinkOpeWithDelivery(Date date) {
            // Удаляем данные о доставках по свойствам их заказов
            executeDeleteSql(new QueryBuilder("DELETE FROM Delivery WHERE orderId IN         \n" +
                    "       (SELECT orderId FROM OrderPaymentEvent \n" +
                    "               WHERE session.id IN            \n" +
                    "                    (SELECT session.id        \n" +
                    "                       FROM CloseSessionEvent \n" +
                    "                      WHERE openDate < ?)" +
                    ")", date));

            // Удаляем данные о привязке лиц к заказам по свойствам их заказов
            executeDeleteSql(new QueryBuilder("DELETE FROM OrderCustomer WHERE orderId IN         \n" +
                    "       (SELECT orderId FROM OrderPaymentEvent \n" +
                    "               WHERE session.id IN            \n" +
                    "                    (SELECT session.id        \n" +
                    "                       FROM CloseSessionEvent \n" +
                    "                      WHERE openDate < ?)" +
                    ")", date));

            // Удаляем данные о заказах по свойствам их самих же
            executeDeleteSql(new QueryBuilder("DELETE FROM OrderPaymentEvent         \n" +
                    "       WHERE session.id IN            \n" +
                    "            (SELECT session.id        \n" +
                    "               FROM CloseSessionEvent \n" +
                    "              WHERE openDate < ?)", date));
        }

        private static void executeDeleteSql(QueryBuilder queryBuilder) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + queryBuilder);
            }
            // Returns the number of affected rows, which is logged only.
            int count = HibernateUtil.executeUpdate(queryBuilder);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted " + count + " rows");
            }
        }

        /**
         * Table and column names are joined into the statement text; only the date is bound. For
         * example, "UserActionEvent" with "session.id" twice becomes DELETE FROM UserActionEvent
         * WHERE session.id IN (SELECT session.id FROM CloseSessionEvent WHERE openDate < ?).
         */
        private static void shrinkTable(final Date dateTo, String tableName, String sessionIdColumnName, String cseSessionIdColumnName) {
            QueryBuilder builder = new QueryBuilder(
                    "DELETE FROM " + tableName + " WHERE " + sessionIdColumnName +
                            "  IN (SELECT " + cseSessionIdColumnName +
                            "        FROM CloseSessionEvent" +
                            "       WHERE openDate < ?" +
                            ")",
                    dateTo);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + builder);
            }
            int countDeleted = HibernateUtil.executeUpdate(builder);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Execute query:\n" + builder.getQuery() +
                        "\n dateTo=" + dateTo + ", deleted entities: " + countDeleted);
            }
        }
    }

    /**
     * Удаляет записи из таблиц, у которых поле {@link #dateField} содержит дату, более раннюю чем {@code date}
     * Если для класса {@link #cls} определён {@link #itemClass}, то так же удаляет данные из связанных таблиц,
     * у которых нет родительской записи в таблице {@link #cls} или она удаляется
     */
    private static class DateFieldShrinker implements Shrinker {

        /**
         * The property compared with the cutoff; rows with a value strictly before it are deleted.
         * It is also used as a column name in the item-table query.
         */
        private String dateField;

        /**
         * Its simple name is used as the table name in both delete statements.
         */
        private Class cls;

        /**
         * Колонка зависимой таблицы {@link #itemClass} со ссылкой на удаляемую таблицу {@link #cls}
         */
        private String parentColumnName = null;
        /**
         * Stays null when the class has no item rows; then only the main table is cleaned.
         */
        private Class<?> itemClass = null;

        /**
         * {@link #dateField} должно быть не null!
         */
        public DateFieldShrinker(String dateField, Class cls) {
            this(dateField, cls, null);
        }

        /**
         * {@link #dateField} должно быть не null!
         * Добавляет к условиям выборки записей дополнительное условие
         */
        public DateFieldShrinker(String dateField, Class cls, String whereClause) {
            this.dateField = dateField;
            this.cls = cls;
            // When not null, this condition is appended with AND to the main delete only; the
            // constructor calls shown here pass null.
            this.whereClause = whereClause;
            initFieldData(cls);
        }

        private String whereClause;

        /**
         * Resolves the item class from ITEM_CLASS_MAP, or otherwise from the first generic
         * argument of the superclass if it is a DocumentItem other than DocumentItem.None. It then
         * finds the parent column from PARENT_COLUMN_MAP or from the first item field whose type
         * cls can be assigned to, with "_id" appended.
         */
        private void initFieldData(Class cls) {
            if (ITEM_CLASS_MAP.containsKey(cls)) {
                itemClass = ITEM_CLASS_MAP.get(cls);
            } else {
                if (!(cls.getGenericSuperclass() instanceof ParameterizedType)) {
                    return;
                }
                // Only the first type argument is checked, and it must be a plain class; a type
                // variable or a parameterized type ends the lookup with no items.
                Type type = ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
                if (!(type instanceof Class)) {
                    return;
                }
                // This local variable shadows the field; the field is set only once the type is
                // confirmed to be an item class.
                Class<?> itemClass = (Class) type;
                // DocumentItem.None означает отсутствие элементов
                if (DocumentItem.None.class.isAssignableFrom(itemClass)) {
                    return;
                }
                if (DocumentItem.class.isAssignableFrom(itemClass)) {
                    // Параметр типа - класс элементов документа
                    this.itemClass = (Class) type;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Class %s has items of type %s", cls.getName(), itemClass.getName()));
                    }
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Class %s parametrized by non-item type %s, ignoring", cls.getName(), itemClass.getName()));
                }
            }
            if (itemClass == null) {
                return;
            }
            // Колонку ссылки на родителя берём из PARENT_COLUMN_MAP, иначе ищем поле элемента с типом родителя
            if (!PARENT_COLUMN_MAP.containsKey(cls)) {
                for (Field f : ClassMetaData.getMetaData(itemClass).getFields()) {
                    // The field type must be cls or one of its supertypes, and the first match
                    // wins. For example, a field named invoice of type IncomingInvoice gives
                    // invoice_id.
                    if (f.getType().isAssignableFrom(cls)) {
                        parentColumnName = f.getName() + "_id";
                        break;
                    }
                }
            } else {
                parentColumnName = PARENT_COLUMN_MAP.get(cls);
            }
            if (parentColumnName == null) {
                // Failing here aborts the constructor, so a header class whose item has no
                // reference to it stops the whole shrinker from being built.
                throw RestoException.format("Parent column not found for %s", itemClass.getName());
            }
        }

        @Override
        public void doShrink(Date date) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Deleting " + cls.getName());
            }
            String mainTableName = cls.getSimpleName();
            // Item rows are deleted before their headers. An item goes if it has no parent row, or
            // if its parent's date is before the cutoff and will be deleted by the statement
            // below.
            if (itemClass != null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Clearing " + cls.getName());
                }
                String itemTableName = itemClass.getSimpleName();
                QueryBuilder builder = new QueryBuilder(
                        "DELETE FROM " + itemTableName + "\n WHERE \n " +
                                // элементы без родительской записи
                                " NOT EXISTS" +
                                " (SELECT id FROM " + mainTableName + "\n" +
                                "               WHERE id = " + parentColumnName + ")" +
                                // элементы, родительская запись которых удаляется по дате
                                " " +
                                "  OR EXISTS" +
                                " (SELECT id FROM " + mainTableName +
                                "               WHERE id =  " + parentColumnName + " AND " + dateField + " < ?)",
                        date);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Executing sql: " + builder);
                }
                // The item delete runs on the session's JDBC connection, while the main delete
                // runs as a query created on the Hibernate session.
                int rows = builder.executeUpdate(HibernateSession.getJDBCConnection());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Deleted " + rows + " rows");
                }
            }
            // For example, IncomingInvoice with dateIncoming gives DELETE FROM IncomingInvoice
            // WHERE dateIncoming < ?, with the cutoff bound as the parameter.
            QueryBuilder builder = new QueryBuilder("DELETE FROM " + mainTableName + " WHERE " + dateField + " < ?", date);
            if (whereClause != null) {
                builder.append(" AND ");
                builder.append(whereClause);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + builder);
            }
            int rows = builder.createQuery(HibernateSession.get()).executeUpdate();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted " + rows + " rows");
            }
        }

        @Override
        public String toString() {
            // Used in the log lines of addCleaner and runCleaners, for example a.B@dateIncoming
            // item a.BItem@b_id.
            String description = cls.getName() + "@" + dateField;
            if (itemClass != null) {
                description += " item " + itemClass.getName() + "@" + parentColumnName;
            }
            return description;
        }
    }
}
