package resto.back.employees;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.Calculators;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.calculator.revenue.AbstractRevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.IncentiveProgramService;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.incentive.strategy.DataSelector;
import resto.incentive.strategy.MonthlySessionSelector;
import resto.incentive.strategy.SingleSessionSelector;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Выполняет расчет Платежей (сотрудникам) по рассчитываемым Бизнес-правилам в рамках
 * указанного периода или набора сессий, создавая необходимые платежи
 * и удаляя ранее существовавшие платежи, которые больше не получены расчетом.
 *
 * Кроме того, пересчет может выполняться не для всех Бизнес-правил,
 * а только для указанных Бизнес-правил, подразделений или даже только для указанной выборки сотрудников.
 */
public class IncentiveCalculation {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    
    /**
     * Ставит данные основного Бизнес-правила перед данными зависимого от него правила; <br/>
     * если оба правила помесячные, сравниваются начала периодов их первых контекстов
     */
    public static final Comparator<IncentiveData> INCENTIVE_DATA_COMPARATOR = (data1, data2) -> {
        IncentiveProgram mainProgram2 = data2.getProgram().getMainProgram();
        // A program with no main program is never ordered before or after another entry by this
        // comparator.
        if (mainProgram2 == null) {
            return 0;
        }
        // The comparator only orders a program against its own main program: data1 must be exactly
        // the main program of data2. Any other pair compares as equal, so the order is not
        // symmetric for reversed arguments.
        if (!data1.getProgram().equals(mainProgram2)) {
            return 0;
        }
        // When both the dependent and the main program are revenue-monthly, their data are ordered
        // by the start of their first context's period rather than main-first. This lets monthly
        // contexts of both run in chronological order.
        if (data2.getProgram().isRevenueMonthly() && mainProgram2.isRevenueMonthly()) {
            // firstNotNull takes the first non-null context. Each IncentiveData built in calculate
            // holds exactly one context, so this is that context.
            final CalculationContext context1 = CollectionsUtil.firstNotNull(data1.getContexts());
            final CalculationContext context2 = CollectionsUtil.firstNotNull(data2.getContexts());
            final IntervalCriteria<Date> period1 = context1.getPeriodWithTime();
            final IntervalCriteria<Date> period2 = context2.getPeriodWithTime();
            return period1.getFrom().compareTo(period2.getFrom());
        }
        // The main program's data sorts before its dependent's data.
        return -1;
    };

    /**
     * Идентификатор текущего вызова расчета в потоке
     */
    private static final ThreadLocal<CalculateInvocationId> CALCULATE_INVOCATION_ID = new ThreadLocal<>();

    private final EntityManager em;
    private final LoadedIncentiveData loadedIncentiveData;

    public IncentiveCalculation(EntityManager em, LoadedIncentiveData loadedIncentiveData) {
        this.em = em;
        this.loadedIncentiveData = loadedIncentiveData;
    }

    /**
     * Удаляет платежи, созданные для указанной сессии
     */
    public void undoProcess(CloseSessionEvent closeEvent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("undoProcess(%s)", closeEvent));
        }
        IncentiveProgramService incentiveService =
                RestoServiceLocator.get(IncentiveProgramService.class);
        incentiveService.cleanupPayments(Collections.singletonList(closeEvent));
    }

    /**
     * Доступные стратегии выбора данных
     */
    private static final List<DataSelector> STRATEGIES = Arrays.asList(
            new SingleSessionSelector(),
            new MonthlySessionSelector()
    );

    /**
     * Определяет применяемую стратегию по настройкам Бизнес-правила
     *
     * @param program Бизнес-правило, для которого надобно определить стратегию
     * @throws RestoException Возбуждается, если не удалось найти подходящую стратегию
     *                        для указанного Бизнес-правила
     */
    public DataSelector resolveStrategy(IncentiveProgram program) {
        for (DataSelector strategy : STRATEGIES) {
            if (strategy.isApplicable(program)) {
                return strategy;
            }
        }
        throw RestoException.format("No applicable strategy found for program %s", program);
    }

    /**
     * Основной класс-обертка для собираемых данных для процедуры рассчета
     */
    public static class PreparedData {
        private Multimap<Department, IncentiveData> data;
        private Collection<IncentiveProgram> affectedPrograms;
        private Collection<CloseSessionEvent> affectedSessions;
        @Nullable
        private Set<User> workingEmployees;

        public PreparedData(
                Multimap<Department, IncentiveData> data,
                Collection<IncentiveProgram> affectedPrograms,
                Collection<CloseSessionEvent> affectedSessions,
                @Nullable Set<User> workingEmployees
        ) {
            this.data = data;
            this.affectedPrograms = affectedPrograms;
            this.affectedSessions = affectedSessions;
            this.workingEmployees = workingEmployees;
        }

        public Multimap<Department, IncentiveData> getData() {
            return data;
        }

        public Collection<IncentiveProgram> getAffectedPrograms() {
            return affectedPrograms;
        }

        public Collection<CloseSessionEvent> getAffectedSessions() {
            return affectedSessions;
        }

        @Nullable
        public Set<User> getWorkingEmployees() {
            return workingEmployees;
        }
    }

    /**
     * Собирает данные-заглушки (сессии без продаж) по указанным Бизнес-правилам за указанный период
     * или для списка сессий. Для каждого Бизнес-правила определяется стратегия сбора данных.
     *
     * @param from               начало периода, используется, если {@code affectedSessions} равен {@code null}
     * @param to                 конец периода, используется, если {@code affectedSessions} равен {@code null}
     * @param affectedSessions   набор сессий, которые должны быть пересчитаны,
     *                           если {@code null} то за период, если {@code not null} то {@code from}/{@code to} не обрабатываются
     * @param departmentsToRecalc {@link Department}, для которых идет перерасчет, если {@code null} то для всех
     * @param programsToRecalc   {@link IncentiveProgram}, которые подлежат перерасчету (вместе с зависимыми)
     * @param allProgramsSet     коллекция Бизнes-правил, из которых выбираются обрабатываемые
     * @param useRecalculationPeriodAsProgramAvailabilityPeriod использовать период перерасчета как период действия бизнес-правила
     * @return PreparedData      возвращает сформированные данные для пересчета
     */
    @NotTransacted
    private PreparedData prepareDataStubs(
            @Nullable LocalDate from,
            @Nullable LocalDate to,
            @Nullable Collection<CloseSessionEvent> affectedSessions,
            @Nullable Collection<Department> departmentsToRecalc,
            @Nullable Collection<IncentiveProgram> programsToRecalc,
            @NotNull Set<IncentiveProgram> allProgramsSet,
            boolean useRecalculationPeriodAsProgramAvailabilityPeriod
    ) {
        Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap = new HashMap<>();
        Set<CloseSessionEvent> allAffectedSessions = new HashSet<>();
        HashMultimap<Department, IncentiveData> result = HashMultimap.create();
        Collection<Department> departments = em.getAllNotDeletedCopy(Department.class);
        if (departmentsToRecalc != null) {
            // getAllNotDeletedCopy returns a copy, so retainAll narrows only the local list.
            // Departments that are deleted, or not listed in departmentsToRecalc, are dropped. An
            // empty departmentsToRecalc leaves nothing to process.
            departments.retainAll(departmentsToRecalc);
        }
        if (programsToRecalc != null) {
            // allProgramsSet is the caller's set and is changed in place. It is cut down to the
            // requested programs, then every program that depends on them is added back, even if
            // it was not requested. The final set is also returned as affectedPrograms.
            allProgramsSet.retainAll(programsToRecalc);
            for (IncentiveProgram programToRecalc : programsToRecalc) {
                Set<IncentiveProgram> dependentPrograms = IncentiveHelper.findDependentPrograms(programToRecalc);
                allProgramsSet.addAll(dependentPrograms);
            }
        }

        final HashMap<IncentiveProgram, IntervalCriteria<Date>> programAvailabilityPeriodMap = new HashMap<>();

        for (Department department : departments) {
            for (IncentiveProgram program : allProgramsSet) {
                DataSelector strategy = resolveStrategy(program);
                IncentiveCalculator calculator = Calculators.create(program);
                IntervalCriteria<Date> recalculationPeriod = null;
                IntervalCriteria<Date> programAvailabilityPeriod = program.getAvailabilityPeriod();
                if (affectedSessions == null) {
                    // In period mode both from and to must be non-null. requireNonNull throws
                    // otherwise. The interval is inclusive at both ends.
                    recalculationPeriod = IntervalCriteria.betweenInclusive(Objects.requireNonNull(from).toDate(),
                            Objects.requireNonNull(to).toDate());
                    // When the flag is set, the recalculation period replaces the program's own
                    // availability period for collecting sessions and building contexts. This way
                    // old transactions inside the period are covered whatever the program's dates
                    // say.
                    if (useRecalculationPeriodAsProgramAvailabilityPeriod) {
                        programAvailabilityPeriod = new IntervalCriteria<>(recalculationPeriod);
                    }
                }
                // The map is keyed by program alone, so the same value is written once per
                // department. This is harmless, because the period does not depend on the
                // department.
                programAvailabilityPeriodMap.put(program, programAvailabilityPeriod);
                List<CloseSessionEvent> sessions =
                        new ArrayList<>(strategy.collectSessions(program, department, recalculationPeriod, programAvailabilityPeriod, affectedSessions));
                // Sessions are ordered by open date before the data is built. Contexts are later
                // built from this list in this order.
                sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));
                IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
                dataSessionMap.put(incentiveData, sessions);
                allAffectedSessions.addAll(sessions);
                result.put(department, incentiveData);
            }
        }

        // The set removes sessions shared by several programs or departments. The sorted copy
        // gives a single chronological list of every affected session.
        final List<CloseSessionEvent> allSessionsSorted = new ArrayList<>(allAffectedSessions);
        allSessionsSorted.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        for (IncentiveData incentiveData : result.values()) {
            final List<CloseSessionEvent> sessions = dataSessionMap.get(incentiveData);
            final List<SessionData> sessionDataList = new ArrayList<>(sessions.size());
            for (CloseSessionEvent session : sessions) {
                // Stubs carry each session with three empty lists, so contexts exist without
                // loading any sales. These stubs are used to locate payments for inactive, deleted
                // or re-dated programs.
                sessionDataList.add(new SessionData(session, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
            }
            incentiveData.setSessionDataList(sessionDataList);
            DataSelector strategy = incentiveData.getStrategy();
            // The two boolean flags are false and false here, while initContexts for real data
            // passes false and true.
            strategy.initContexts(incentiveData, programAvailabilityPeriodMap.get(incentiveData.getProgram()), false, false);
        }

        // A null working-employees set means no employee filtering for stub data.
        return new PreparedData(result, allProgramsSet, allSessionsSorted, null);
    }

    /**
     * Собирает данные-заглушки для Бизнес-правил, которые находятся в неактивном или в удаленном состоянии
     *
     * @param from               начало периода, используется, если {@code affectedSessions} равен {@code null}
     * @param to                 конец периода, используется, если {@code affectedSessions} равен {@code null}
     * @param affectedSessions   набор сессий, которые должны быть пересчитаны,
     *                           если {@code null} то за период, если {@code not null} то {@code from}/{@code to} не обрабатываются
     * @param departmentsToRecalc {@link Department}, для которых идет перерасчет, если {@code null} то для всех
     * @param programsToRecalc   {@link IncentiveProgram}, которые подлежат перерасчету
     * @return PreparedData      возвращает сформированные данные для пересчета
     */
    @NotTransacted
    public PreparedData prepareDataStubsForDeletedPrograms(
            @Nullable LocalDate from,
            @Nullable LocalDate to,
            @Nullable Collection<CloseSessionEvent> affectedSessions,
            @Nullable Collection<Department> departmentsToRecalc,
            @Nullable Collection<IncentiveProgram> programsToRecalc
    ) {
        // Only programs that are inactive or deleted are taken, so their stale payments can be
        // found through stub contexts.
        final Set<IncentiveProgram> allPrograms = new HashSet<>(em
                .getAll(IncentiveProgram.class)
                .stream()
                .filter(p -> !p.isActive() || p.isDeleted())
                .collect(Collectors.toList()));
        return prepareDataStubs(from, to, affectedSessions, departmentsToRecalc, programsToRecalc, allPrograms, false);
    }

    /**
     * Собирает данные-заглушки для рассчитываемых Бизнес-правил, при этом период перерасчета
     * используется как период действия Бизнес-правила
     *
     * @param from               начало периода, используется, если {@code affectedSessions} равен {@code null}
     * @param to                 конец периода, используется, если {@code affectedSessions} равен {@code null}
     * @param affectedSessions   набор сессий, которые должны быть пересчитаны,
     *                           если {@code null} то за период, если {@code not null} то {@code from}/{@code to} не обрабатываются
     * @param departmentsToRecalc {@link Department}, для которых идет перерасчет, если {@code null} то для всех
     * @param programsToRecalc   {@link IncentiveProgram}, которые подлежат перерасчету
     * @return PreparedData      возвращает сформированные данные для пересчета
     */
    @NotTransacted
    public PreparedData preparedDataStubsForOldTransactionsInRecalculationPeriod(
            @Nullable LocalDate from,
            @Nullable LocalDate to,
            @Nullable Collection<CloseSessionEvent> affectedSessions,
            @Nullable Collection<Department> departmentsToRecalc,
            @Nullable Collection<IncentiveProgram> programsToRecalc
    ) {
        final IncentiveProgramService service =
                RestoServiceLocator.get(IncentiveProgramService.class);
        // A new HashSet is passed, because prepareDataStubs modifies the set it receives.
        final Set<IncentiveProgram> allProgramsSet = new HashSet<>(service.findCalculablePrograms());
        return prepareDataStubs(from, to, affectedSessions, departmentsToRecalc, programsToRecalc, allProgramsSet, true);
    }

    /**
     * Собирает рассчитываемые Бизнес-правила за указанный период или для списка сессий
     * вместе с данными продаж. Для каждого Бизнес-правила определяется стратегия сбора данных.
     *
     * @param from               начало периода, используется, если {@code affectedSessions} равен {@code null}
     * @param to                 конец периода, используется, если {@code affectedSessions} равен {@code null}
     * @param affectedSessions   набор сессий, которые должны быть пересчитаны,
     *                           если {@code null} то за период, если {@code not null} то {@code from}/{@code to} не обрабатываются
     * @param departmentsToRecalc {@link Department}, для которых идет перерасчет, если {@code null} то для всех
     * @param programsToRecalc   {@link IncentiveProgram}, которые подлежат перерасчету
     * @param salesFromDb        признак сбора продаж из базы данных
     * @return PreparedData      возвращает сформированные данные для пересчета
     */
    @NotTransacted
    public PreparedData prepareData(
            @Nullable LocalDate from,
            @Nullable LocalDate to,
            @Nullable Collection<CloseSessionEvent> affectedSessions,
            @Nullable Collection<Department> departmentsToRecalc,
            @Nullable Collection<IncentiveProgram> programsToRecalc,
            boolean salesFromDb) {

        final IncentiveProgramService service =
                RestoServiceLocator.get(IncentiveProgramService.class);

        Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap = new HashMap<>();
        Set<CloseSessionEvent> allAffectedSessions = new HashSet<>();
        HashMultimap<Department, IncentiveData> result = HashMultimap.create();
        Collection<Department> departments = em.getAllNotDeletedCopy(Department.class);
        if (departmentsToRecalc != null) {
            departments.retainAll(departmentsToRecalc);
        }
        // A fresh mutable copy is made, because retainAll and addAll change it below.
        Set<IncentiveProgram> allProgramsSet = new HashSet<>(service.findCalculablePrograms());
        if (programsToRecalc != null) {
            allProgramsSet.retainAll(programsToRecalc);
            for (IncentiveProgram programToRecalc : programsToRecalc) {
                Set<IncentiveProgram> dependentPrograms = IncentiveHelper.findDependentPrograms(programToRecalc);
                allProgramsSet.addAll(dependentPrograms);
            }
        }
        for (Department department : departments) {
            for (IncentiveProgram program : allProgramsSet) {
                DataSelector strategy = resolveStrategy(program);
                IncentiveCalculator calculator = Calculators.create(program);
                IntervalCriteria<Date> period = null;
                if (affectedSessions == null) {
                    period = IntervalCriteria.betweenInclusive(Objects.requireNonNull(from).toDate(), Objects.requireNonNull(to).toDate());
                }
                List<CloseSessionEvent> sessions =
                        new ArrayList<>(strategy.collectSessions(program, department, period, program.getAvailabilityPeriod(), affectedSessions));
                sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));
                IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
                dataSessionMap.put(incentiveData, sessions);
                allAffectedSessions.addAll(sessions);
                result.put(department, incentiveData);
            }
        }

        final List<CloseSessionEvent> allSessionsSorted = new ArrayList<>(allAffectedSessions);
        allSessionsSorted.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        // Sales data are collected once for the whole sorted session list and every program. Each
        // IncentiveData then picks out its own sessions from this shared map.
        final Map<CloseSessionEvent, SessionData> processedData = service.collectData(allSessionsSorted, allProgramsSet, salesFromDb);
        for (IncentiveData incentiveData : result.values()) {
            initContexts(incentiveData, dataSessionMap, processedData);
        }

        // This runs after the contexts are initialised, because it reads orders, dishes and
        // deliveries from the contexts.
        Set<User> workingEmployees = collectWorkingEmployeesBySales(result);
        if (workingEmployees == null) {
            LOG.debug("INCENTIVE: all eligible employees will be involved in recalculation");
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("INCENTIVE: found %s employees for recalculation", workingEmployees.size()));
            }
        }

        return new PreparedData(result, allProgramsSet, allSessionsSorted, workingEmployees);
    }

    /**
     * Поиск сотрудников, которые имеют продажи в сессиях для пересчета
     *
     * @return сотрудники или {@code null}, если пересчитываться должны все сотрудники
     */
    @Nullable
    private Set<User> collectWorkingEmployeesBySales(HashMultimap<Department, IncentiveData> result) {
        // для выручки по местам приготовления пересчитываются все сотрудники
        for (IncentiveData incentiveData : result.values()) {
            // A single cooking-place revenue program anywhere in the data switches off employee
            // filtering for the whole recalculation, not only for that program.
            if (incentiveData.getProgram().getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
                return null;
            }
        }
        // сотрудники, указанные в заказах, продажах блюд и доставках
        Set<User> workingEmployees = new HashSet<>();
        for (IncentiveData data : result.values()) {
            final List<CalculationContext> contexts = data.getContexts();
            for (CalculationContext context : contexts) {
                final Collection<OrderPaymentEvent> orders = context.getOrders();
                for (OrderPaymentEvent order : orders) {
                    // Null waiters, couriers and operators are skipped, so the set holds only real
                    // users. An empty set means no employee had sales, which is not the same as
                    // null, meaning everyone.
                    CollectionUtils.addIgnoreNull(workingEmployees, order.getWaiter());
                }
                final Collection<ItemSaleEvent> dishes = context.getDishes();
                for (ItemSaleEvent dish : dishes) {
                    CollectionUtils.addIgnoreNull(workingEmployees, dish.getWaiter());
                }
                final Collection<Delivery> deliveries = context.getDeliveries();
                for (Delivery delivery : deliveries) {
                    CollectionUtils.addIgnoreNull(workingEmployees, delivery.getCourier());
                    CollectionUtils.addIgnoreNull(workingEmployees, delivery.getDeliveryOperator());
                }
            }
        }
        return workingEmployees;
    }

    /**
     * Собирает данные указанного Бизнес-правила (BR) по указанному подразделению
     * для указанных сессий
     *
     * @param department  подразделение для перерасчета
     * @param program     BR для перерасчета
     * @param sessions    сессии, за которые будет происходить перерасчет
     * @return сформированные данные для пересчета или {@code null}, если BR не рассчитывается
     */
    @NotTransacted
    @Nullable
    private IncentiveData prepareDataRevenue(Department department, IncentiveProgram program, List<CloseSessionEvent> sessions) {
        final IncentiveProgramService service =
                RestoServiceLocator.get(IncentiveProgramService.class);

        Map<IncentiveData, List<CloseSessionEvent>> incentiveDataSessionMap = new HashMap<>();

        // A program that is not currently calculable yields no data. The caller skips it.
        if (!service.findCalculablePrograms().contains(program)) {
            return null;
        }

        DataSelector strategy = resolveStrategy(program);
        IncentiveCalculator calculator = Calculators.create(program);
        // The caller's list is sorted in place.
        sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));
        IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
        incentiveDataSessionMap.put(incentiveData, sessions);

        // сбор данных продаж для каждой сессии
        final Set<IncentiveProgram> programs = Collections.singleton(program);
        // Sales are loaded from the database (salesFromDb is true) for this program only.
        final Map<CloseSessionEvent, SessionData> processedSessionsData = service.collectData(sessions, programs, true);

        initContexts(incentiveData, incentiveDataSessionMap, processedSessionsData);
        return incentiveData;
    }

    /**
     * После подготовки данных по всем {@link SessionData} выполняется сборка
     * контекстов для последующего вычисления в пределах периода действия правила
     * {@link IncentiveProgram#getAvailabilityPeriod()}
     *
     * @param incentiveData Данные для перерасчета
     * @param dataSessionMap Сессии, которые участвуют в перерасчете
     * @param processedData  Набор обработанных сессий сборщиком данных <br/>
     */
    private static void initContexts(
            @NotNull IncentiveData incentiveData,
            @NotNull Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap,
            @NotNull Map<CloseSessionEvent, SessionData> processedData
    ) {
        final List<CloseSessionEvent> sessions = dataSessionMap.get(incentiveData);
        final List<SessionData> sessionDataList = new ArrayList<>(sessions.size());

        for (CloseSessionEvent session : sessions) {
            // Sessions missing from processedData add a null entry, so the list stays the same
            // length as the sessions.
            SessionData sessionData = processedData.get(session);
            sessionDataList.add(sessionData);
        }

        incentiveData.setSessionDataList(sessionDataList);
        DataSelector strategy = incentiveData.getStrategy();
        strategy.initContexts(
                incentiveData,
                incentiveData.getProgram().getAvailabilityPeriod(),
                false,
                true);
    }

    /**
     * Ищет имеющиеся платежи бизнес-правил по контекстам подготовленных данных.
     *
     * @param preparedData основные данные сессий для пересчета
     * @param employees    сотрудники, чьи платежи ищутся, если {@code null} то все
     * @return Набор платежей
     */
    public Set<IncentivePayment> findProgramPayments(PreparedData preparedData, @Nullable Collection<User> employees) {
        Set<IncentivePayment> payments = new HashSet<>();
        for (IncentiveData data : preparedData.getData().values()) {
            List<CalculationContext> contexts = data.getContexts();
            // An IncentiveData with no contexts gives no payments.
            if (contexts.isEmpty()) {
                continue;
            }
            for (CalculationContext context : contexts) {
                // With a non-null employee collection, the strategy is queried once per employee
                // per context. An empty collection therefore finds no payments at all, unlike
                // null, which asks for all employees.
                if (employees != null) {
                    for (User employee : employees) {
                        payments.addAll(data.getStrategy().findPayments(context, employee, data.getProgram()));
                    }
                } else {
                    payments.addAll(data.getStrategy().findPayments(context, null, data.getProgram()));
                }
            }
        }
        return payments;
    }

    /**
     * Запускает процедуру расчета всех Платежей на основе заданных Бизнес-правил в рамках
     * заданного пользователем периода
     *
     * @param preparedData Данные, обрабатываемые процедурой расчета Платежей
     *                     ({@link #prepareData(LocalDate, LocalDate, Collection, Collection, Collection, boolean)} )
     * @param employees    Сотрудники, чьи Платежи требуют расчета
     * @param dateFrom     начало периода
     * @param dateTo       конец периода
     */
    @Transactional
    public void calculate(
            Multimap<Department, IncentiveData> preparedData,
            @Nullable Collection<User> employees,
            @NotNull Date dateFrom,
            @NotNull Date dateTo
    ) {
        calculate(preparedData, employees, Collections.emptyList(), dateFrom, dateTo);
    }

    /**
     * Запускает процедуру расчета всех Платежей на основе заданных Бизнес-правил в рамках
     * заданного пользователем периода. Платежи из списка, не полученные расчетом, удаляются
     *
     * @param preparedData Данные, обрабатываемые процедурой расчета Платежей
     *                     ({@link #prepareData(LocalDate, LocalDate, Collection, Collection, Collection, boolean)} )
     * @param employees    Сотрудники, чьи Платежи требуют расчета
     * @param programPayments Список платежей-кандидатов на удаление.
     * @param dateFrom     начало периода
     * @param dateTo       конец периода
     */
    @Transactional
    public void calculate(
            Multimap<Department, IncentiveData> preparedData,
            @Nullable Collection<User> employees,
            @NotNull Collection<IncentivePayment> programPayments,
            @NotNull Date dateFrom,
            @NotNull Date dateTo
    ) {
        execWithId(() -> {
            // These are static fields shared by all threads, not per-invocation state. The filter
            // reads them during the strategy calculation, so they must be set before the loop. The
            // upper bound is stretched to the end of dateTo's day.
            IncentiveParticipationFilter.calculationDateFrom = dateFrom;
            IncentiveParticipationFilter.calculationDateTo = DateUtils.toEndOfTheDay(dateTo);
            for (Map.Entry<Department, Collection<IncentiveData>> entry : preparedData.asMap().entrySet()) {
                Collection<IncentiveData> dataCollection = entry.getValue();
                final List<IncentiveData> expandedContexts = new ArrayList<>(dataCollection.size());
                for (IncentiveData data : dataCollection) {
                    // каждый контекст с сессиями рассчитывается отдельно
                    for (CalculationContext context : data.getContexts()) {
                        // Contexts without sessions are skipped, so they never produce an
                        // IncentiveData and never reach the strategy.
                        if (context.collectSessions().isEmpty()) {
                            continue;
                        }
                        // Для каждого контекста рассчитываем свое Вознаграждение
                        final IncentiveData incentiveData = new IncentiveData(data.getProgram(), data.getCalculator(), data.getDepartment(), data.getStrategy());
                        incentiveData.setContexts(Collections.singletonList(context));
                        expandedContexts.add(incentiveData);
                    }
                }
                // The sort puts a main program's contexts ahead of those of programs that depend
                // on it, so the main results exist when the dependent ones are calculated. The
                // comparator returns 0 for unrelated pairs. Collections.sort is stable, so their
                // relative order from the multimap is kept.
                Collections.sort(expandedContexts, INCENTIVE_DATA_COMPARATOR);

                for (IncentiveData incentiveData : expandedContexts) {
                    // платежи, полученные расчетом, не удаляются
                    programPayments.removeAll(incentiveData.getStrategy().calculate(incentiveData, employees));
                }
            }
            // Удаляем оставшиеся платежи
            em.deleteAll(programPayments);
        });
    }

    /**
     * Удаляет все сохраненные записи выручки по сессиям
     */
    @Transactional
    public void deleteAllSessionRevenue() {
        final Collection<SessionRevenueEntry> entries = em.getAll(SessionRevenueEntry.class);
        em.deleteAll(entries);
    }

    /**
     * Удаляет все Платежи, что были созданы ранее по Бизнес-правилу
     *
     * @param program Бизнес-правило, по которому требуется удалить все Платежи
     */
    @Transactional
    public void deleteAllCachedPayments(IncentiveProgram program) {
        Collection<IncentivePayment> programPayments = loadedIncentiveData.findProgramPayments(program);
        em.deleteAll(programPayments);
    }

    /**
     * Удаляет все записи выручки по сессиям, относящиеся к данному BR
     *
     * @param program Бизнес-правило, по которому требуется удалить все записи выручки
     */
    @Transactional
    public void deleteAllSessionRevenue(IncentiveProgram program) {
        Collection<SessionRevenueEntry> programRevenueEntries = loadedIncentiveData.getRevenueEntries(program);
        em.deleteAll(programRevenueEntries);
    }

    /**
     * Пересчет Вознаграждения после сохранения Бизнес-правила, пересчитываются
     * Платежи в открытом периоде в зоне действия BR
     *
     * @param savedProgram Сохраненное Бизнес-правило
     */
    @NotTransacted
    public void recalculateIncentivesInOpenPeriod(IncentiveProgram savedProgram) {
        // Период пересмотра
        Date serverPeriodStart = new LocalDate(em.getPeriodStartDate()).toDate();
        Date clientPeriodStart = new LocalDate(em.getClientPeriodStartDate()).toDate();
        // Recalculation starts at the latest of three dates: the server period start, the client
        // period start and the program's start. This keeps closed periods untouched. Each period
        // start is cut to midnight through LocalDate.
        Date recalculateFrom = Ordering.natural().max(serverPeriodStart, clientPeriodStart, savedProgram.getAvailableFromDate());
        // A null end date is passed on as-is. prepareData would fail on it, because it requires a
        // non-null end.
        Date recalculateTo = savedProgram.getAvailableToDate();
        // This includes deleted departments, but prepareData still narrows the list to the
        // departments that are not deleted.
        Collection<Department> departments = em.getAll(Department.class);
        PreparedData preparedData =
                prepareData(new LocalDate(recalculateFrom),
                        new LocalDate(recalculateTo),
                        null,
                        departments,
                        Collections.singleton(savedProgram),
                        true);

        // Data preparation runs outside a transaction. Loading payments, filtering them and
        // calculating run inside a single transaction.
        em.runTransacted(() -> {
            LoadedIncentiveData incentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
            Collection<CloseSessionEvent> periodSessions = incentiveData
                    .getSessions(null, IntervalCriteria.betweenInclusive(recalculateFrom, recalculateTo));
            IncentiveProgramService programService = RestoServiceLocator.get(IncentiveProgramService.class);
            Set<IncentivePayment> programPayments = new HashSet<>(programService.findProgramPayments(periodSessions, preparedData.getAffectedPrograms()));
            // Only payments that pass filterDeletableTransactions remain candidates for deletion.
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);
            // An open-ended program is calculated up to MAX_DATE. Otherwise the end is extended to
            // the end of its last day.
            Date dateTo = (recalculateTo == null)
                    ? DateUtils.MAX_DATE
                    : DateUtils.toEndOfTheDay(recalculateTo);
            calculate(preparedData.data,
                    preparedData.getWorkingEmployees(),
                    programPayments,
                    recalculateFrom,
                    dateTo
            );
        });
    }

    /**
     * Получает Начисление для текущей сессии или создает новое, если оно
     * ранее еще не создавалось
     *
     * @param program    Бизнес-правило, с которым построено Начисление
     * @param closeEvent Сессия продаж
     * @param user       Сотрудник (новому Начислению нужен сотрудник)
     * @return Существующее или новое Начисление
     */
    @Transactional
    @NotNull
    public SessionRevenueEntry getOrCreateRevenueEntry(IncentiveProgram program, CloseSessionEvent closeEvent, User user) {
        // The lookup key is session, user and program ids, so there is at most one entry per
        // triple created through this method.
        SessionRevenueEntry existingEntry = loadedIncentiveData.findRevenueEntry(closeEvent.getId(), user.getId(), program.getId());
        if (existingEntry != null) {
            return existingEntry;
        }
        final SessionRevenueEntry entry = new SessionRevenueEntry(user, program, closeEvent);
        // The new entry is saved at once, so a later lookup in the same transaction finds it.
        entry.save();
        return entry;
    }

    /**
     * Расчитывает и сохраняет Доход по Сессиям
     */
    @NotTransacted
    public void calcAndSaveSessionRevenue(@Nullable Collection<IncentiveProgram> revenuePrograms) {
        IncentiveProgramService service =
                RestoServiceLocator.get(IncentiveProgramService.class);

        Collection<IncentiveProgram> needStoreRevenuePrograms = service.findCalculableRevenuePrograms();
        if (revenuePrograms != null) {
            // revenuePrograms narrows the calculable revenue programs. Null means all of them, and
            // an empty collection means none.
            needStoreRevenuePrograms.retainAll(revenuePrograms);
        }
        // разделение данных на части по месяцам
        Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> data =
                collectDataByDepartment(needStoreRevenuePrograms);
        for (Map.Entry<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> entry : data.entrySet()) {
            Department department = (Department) entry.getKey();
            Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionParts = entry.getValue();

            long sessionsCount = programSessionParts.values()
                    .stream()
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .flatMap(Collection::stream)
                    .collect(Collectors.counting());
            if (LOG.isDebugEnabled()) {
                LOG.debug.format(" Found %d sessions to recalculate incentive revenue in department %s", sessionsCount, department.getName());
            }

            for (Map.Entry<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionPartsEntry : programSessionParts.entrySet()) {
                IncentiveProgram program = programSessionPartsEntry.getKey();
                for (Map.Entry<LocalDate, List<CloseSessionEvent>> sessionsByMonth : programSessionPartsEntry.getValue().entrySet()) {
                    LocalDate date = sessionsByMonth.getKey();
                    List<CloseSessionEvent> sessions = sessionsByMonth.getValue();
                    // The covering interval spans the sessions of this monthly part. It bounds the
                    // participation filter for this part only.
                    DateInterval coveringInterval = DateUtils.findCoveringInterval(sessions);
                    IncentiveData incentiveData = prepareDataRevenue(department, program, sessions);
                    // для текущей части списка сессий всегда подготавливаем отдельное IncentiveData
                    if (incentiveData == null) {
                        continue;
                    }
                    // Each monthly part of each program runs in its own transaction, so a large
                    // recalculation is split into separate commits. Each part also gets its own
                    // invocation id.
                    em.runTransacted(() ->
                            execWithId(() -> {
                        LOG.debug.format("Starting to calculate revenue for program '%s', for month %tF", incentiveData.getProgram().getName(), date.toDate());
                        DataSelector strategy = incentiveData.getStrategy();
                        // выполнение расчета платежей по текущей части сессий
                        IncentiveParticipationFilter.calculationDateFrom = coveringInterval.getDateFrom();
                        IncentiveParticipationFilter.calculationDateTo = DateUtils.toEndOfTheDay(coveringInterval.getDateTo());
                        // обновляется только выручка
                        AbstractRevenueCalculator<?, ?> calculator = (AbstractRevenueCalculator<?, ?>) incentiveData.getCalculator();
                        // With this flag set, the run updates only the revenue and not the
                        // payments. Calculators.create gives a new calculator for each
                        // IncentiveData, so the flag does not leak to other data.
                        calculator.setUpdateRevenueOnly(true);
                        // All employees attached to the program are calculated, not a filtered
                        // subset.
                        strategy.calculate(incentiveData, program.getEmployeesNotNull());
                    }));
                }
            }
        }
    }

    /**
     * Объединяем сессии в разрезе: Подразделение -> Бизнес-правило -> месяц (конец месяца даты открытия сессии).
     * Бизнес-правила без периода выручки пропускаются.
     */
    @NotNull
    private Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> collectDataByDepartment(@NotNull Collection<IncentiveProgram> revenuePrograms) {
        Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> result = new HashMap<>();
        Multimap<DepartmentEntity, IncentiveProgram> departmentProgramsMap = ArrayListMultimap.create();
        // группировка Бизнес-правил по подразделениям
        revenuePrograms.forEach(program -> program
                .getDepartments()
                .forEach(dpt -> departmentProgramsMap.put(dpt, program)));

        for (Department dpt : em.getAllNotDeletedCopy(Department.class)) {
            Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionsMap = new HashMap<>();
            // Programs are grouped by the departments they list. A department with no programs
            // gets an empty map, and programs listed only for deleted departments are ignored.
            for (IncentiveProgram program : departmentProgramsMap.get(dpt)) {
                IntervalCriteria<Date> period = program.getRevenuePeriod();
                if (period == null) {
                    continue;
                }
                Map<LocalDate, List<CloseSessionEvent>> sessionParts = loadedIncentiveData
                        .getSessions(dpt, period)
                        .stream()
                        .collect(Collectors.groupingBy(session -> DateUtils.toEndOfMonth(new LocalDate(session.getOpenDate()))));
                programSessionsMap.put(program, sessionParts);
            }
            result.put(dpt, programSessionsMap);
        }
        return result;
    }

    /**
     * Проверяет, есть ли сохраненные записи выручки по сессиям
     *
     * @return {@code true} если записи есть
     */
    @NotTransacted
    public boolean hasSessionRevenue() {
        // This loads every entry only to test for emptiness.
        return !em.getAll(SessionRevenueEntry.class).isEmpty();
    }

    /**
     * Идентификатор вызова {@link #calculate}
     */
    public static class CalculateInvocationId {
        private final Guid id;

        private CalculateInvocationId() {
            // Guid.next gives each id a distinct value. Equality and hash use only that value.
            id = Guid.next();
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CalculateInvocationId that = (CalculateInvocationId) o;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * Возвращает инвокейшн-значение активного вызова метода {@link #calculate}
     *
     * @return инвокейшн-значение или {@code null}
     */
    @Nullable
    public static CalculateInvocationId getCalculateInvocationIdNullable() {
        return CALCULATE_INVOCATION_ID.get();
    }

    private static void execWithId(@NotNull Runnable runnable) {
        try {
            // This check runs first, so a call from outside the executor context fails before any
            // id is set.
            RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
            // Only one calculation may run per thread at a time. A non-null slot means a
            // calculation is already active higher up the same thread's stack, so a nested call is
            // rejected before the id is overwritten.
            if (CALCULATE_INVOCATION_ID.get() != null) {
                throw RestoException.format("Recursive call of IncentiveCalculation.calculate() is not supported");
            }
            // Each invocation gets a fresh Guid-backed id. Code running inside the calculation can
            // read it through getCalculateInvocationIdNullable and tell one run apart from
            // another.
            CALCULATE_INVOCATION_ID.set(new CalculateInvocationId());

            runnable.run();

        } finally {
            // The finally block clears the thread-local slot on every exit path, including when
            // the runnable throws. Without it, a pooled thread would keep a stale id and its next
            // calculation would be rejected as a recursive call.
            CALCULATE_INVOCATION_ID.remove();
        }
    }
}
