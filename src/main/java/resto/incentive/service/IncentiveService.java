/*
 * Exposes remote operations that list, save, delete, restore and describe incentive programs, and
 * that recalculate them for chosen sessions. Saving and deleting change the database inside one
 * transaction and decide there which recalculations are needed. Revenue and payments are then
 * recalculated after that transaction ends. Descriptions are built per date interval from
 * calculation data prepared for the current server's department. Session recalculation loads
 * close-session events, drops any that were not requested, and recalculates the employees'
 * payments in a transaction.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.Department;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.ProgramDelta;
import resto.incentive.calculator.CalculatorTemplate;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/// Управление подсистемой инцентивов (бонусов).
@RemoteService(name = "incentive")
public class IncentiveService {
    
    /**
     * Shared logger for the calculation deltas found while saving and for the warning about
     * sessions that were not found.
     */
    public static final RestoLogger LOG = RestoLogger.getLogger(IncentiveService.class);


    /// Возвращает список всех программ инцентивов.
    @Op
    @IgnoreUsageCheck("method is used")
    @NotTransacted
    public static Collection<IncentiveProgram> getPrograms() {
        return RestoServiceLocator.get(EntityManager.class).getAll(IncentiveProgram.class);
    }


    /// Записывает программу инцентивов в базу и рассчитывает бонусы, если это
    /// необходимо.
    @Op
    @NotTransacted
    public static void saveOrUpdate(
        @Arg("program")
        @NotNull ByValue<IncentiveProgram> program)
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final IncentiveCalculation incentiveCalculation
            = RestoServiceLocator.get(IncentiveCalculation.class);

        // Atomic holders are used because the transaction lambda can only capture effectively
        // final variables, so doSaveOrUpdate reports its decisions through them.
        final AtomicBoolean needRecalculateRevenue = new AtomicBoolean(false);
        final AtomicBoolean needDeleteRevenue = new AtomicBoolean(false);
        final AtomicBoolean needRecalculatePayments = new AtomicBoolean(false);
        final IncentiveProgram programToSave = program.value();
        AtomicReference<IncentiveProgram> resultProgram = new AtomicReference<>();

        // Validation, delta detection, saving and stale revenue deletion all happen in this one
        // transaction, so the flags are final once it returns.
        em.runTransacted(() ->
            doSaveOrUpdate(programToSave,
                needRecalculatePayments,
                needRecalculateRevenue,
                needDeleteRevenue,
                program,
                incentiveCalculation,
                resultProgram));

        // This is the entity returned by saveOrUpdateEntity, not the incoming value, so
        // recalculation works on the persisted state.
        IncentiveProgram savedProgram = resultProgram.get();

        // Пересчёт выполняем после завершения транзакции сохранения программы
        if (needRecalculateRevenue.get()) {
            // Revenue is rebuilt before payments are recalculated; needDeleteRevenue needs no step
            // here because deletion already ran inside the transaction.
            incentiveCalculation.calcAndSaveSessionRevenue(Collections.singleton(savedProgram));
        }

        if (needRecalculatePayments.get()) {
            incentiveCalculation.recalculateIncentivesInOpenPeriod(savedProgram);
        }
    }

    /// Записывает программу инцентивов в базу без пересчёта бонусов.
    public static void saveOrUpdateWithoutRecalculation(
        @Arg("program")
        @NotNull ByValue<IncentiveProgram> program)
    {
        // Unlike saveOrUpdate, this does no delta check, deletes no stored revenue and opens no
        // transaction of its own; it only validates, saves and checks dependencies.
        IncentiveProgram programToSave = program.value();
        CalculatorTemplate.verify(programToSave);
        EntityUtil.saveOrUpdateEntity(program);
        CalculatorTemplate.checkCyclicDependencies();
    }

    /**
     * Compares the incoming program with the stored one to set the recalculation flags, then saves
     * it, and returns the saved entity through resultProgram.
     */
    private static void doSaveOrUpdate(
        IncentiveProgram programToSave,
        AtomicBoolean needRecalculatePayments,
        AtomicBoolean needRecalculateRevenue,
        AtomicBoolean needDeleteRevenue,
        ByValue<IncentiveProgram> program,
        IncentiveCalculation incentiveCalculation,
        AtomicReference<IncentiveProgram> resultProgram)
    {
        // Проверка корректности алгоритма
        CalculatorTemplate.verify(programToSave);
        // Проверяем изменения в программе для запуска пересчета
        IncentiveProgram existingProgram =
            RestoServiceLocator.get(EntityManager.class).get(IncentiveProgram.class, programToSave.getId());
        // A null result means the id is unknown and the program is being created.
        if (existingProgram != null) {
            // Any difference in the calculation algorithm forces payment recalculation.
            ProgramDelta calculationDelta = programToSave.isCalculationAlgorithmEqual(existingProgram);
            LOG.info(String.format("Program '%s' calculation delta: %s", existingProgram.getName(), calculationDelta));

            if (!calculationDelta.isEqual()) {
                needRecalculatePayments.set(true);
            }
            // Restoring a deleted program or activating an inactive one forces revenue
            // recalculation, even if the program does not store revenue.
            boolean programRestored = !programToSave.isDeleted() && existingProgram.isDeleted();
            boolean programBecameActive = programToSave.isActive() && !existingProgram.isActive();
            if (programRestored || programBecameActive) {
                needRecalculateRevenue.set(true);
            }
            // Suppose the stored program kept no revenue and the new one does:
            // programChangedTypeToRevenue is true, so revenue is rebuilt and the revenue delta is
            // ignored. If both keep revenue, only a non-equal revenue delta triggers a rebuild.
            if (programToSave.needStoreRevenue()) {
                boolean programChangedTypeToRevenue = !existingProgram.needStoreRevenue();
                ProgramDelta revenueCalculationDelta = existingProgram.isRevenueAlgorithmEqual(programToSave);
                LOG.info(String.format("Program '%s' revenue calculation delta: %s", existingProgram.getName(), revenueCalculationDelta));
                boolean revenueAlgorithmChanged = !programChangedTypeToRevenue && !revenueCalculationDelta.isEqual();

                if (programChangedTypeToRevenue || revenueAlgorithmChanged) {
                    needRecalculateRevenue.set(true);
                }
            } else if (existingProgram.needStoreRevenue()) {
                needDeleteRevenue.set(true);
            }
        } else {
            // Создание новой программы
            needRecalculateRevenue.set(programToSave.needStoreRevenue());
            // A new program always gets its payments calculated, and gets revenue only if it
            // stores revenue.
            needRecalculatePayments.set(true);
        }

        IncentiveProgram savedProgram =
            EntityUtil.saveOrUpdateEntity(program);
        // Runs after the save so the dependency check sees the program's new definition.
        CalculatorTemplate.checkCyclicDependencies();

        // Удаляем сохранённую выручку программы, если её нужно пересчитать или удалить
        if (existingProgram != null &&
            (needRecalculateRevenue.get() || needDeleteRevenue.get()))
        {
            // Deletion happens only for existing programs, and inside the transaction, so the
            // revenue rebuild after commit starts from empty stored revenue.
            incentiveCalculation.deleteAllSessionRevenue(savedProgram);
        }


        // This value is read by saveOrUpdate after the transaction returns.
        resultProgram.set(savedProgram);
    }


    /// Удаляет или восстанавливает программу.
    @Op
    @NotTransacted
    public static void setDeleted(
        @Arg("program")
        @NotNull Guid programId,
        @Arg("deleted")
        boolean deleted)
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final IncentiveCalculation incentiveCalculation =
            RestoServiceLocator.get(IncentiveCalculation.class);
        final LoadedIncentiveData loadedIncentiveData =
            RestoServiceLocator.get(LoadedIncentiveData.class);

        // Deleting removes the program's revenue and payments in the same transaction that flags
        // it. Restoring defers all recalculation until the transaction returns.
        IncentiveProgram savedProgram = em.callTransacted(() -> {
            final IncentiveProgram program = em.get(IncentiveProgram.class, programId);

            // An unknown id aborts the operation before anything is changed.
            if (program == null) {
                throw RestoException.format("Incentive program not found");
            }

            program.setDeleted(deleted);
            program.merge();
            // Deleting or restoring changes which programs exist, so dependencies are checked
            // again after the merge.
            CalculatorTemplate.checkCyclicDependencies();

            if (deleted) {
                incentiveCalculation.deleteAllSessionRevenue(program);

                Collection<IncentivePayment> programPayments =
                    loadedIncentiveData.findProgramPayments(program);
                // Payments are found through LoadedIncentiveData and removed in bulk along with
                // the revenue.
                em.deleteAll(programPayments);

            }
            return program;
        });

        // Пересчёт выполняем после завершения транзакции сохранения программы
        if (!deleted) {
            // Выручку пересчитываем только для программ, которые её хранят
            if (savedProgram.needStoreRevenue()) {
                // Revenue is rebuilt only for programs that store it; payments are always
                // recalculated on restore.
                incentiveCalculation.calcAndSaveSessionRevenue(Collections.singleton(savedProgram));
            }

            incentiveCalculation.recalculateIncentivesInOpenPeriod(savedProgram);

        }
    }

    /// Возвращает описание расчитанных программ для сотрудника на переданные интервалы.
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    @NotTransacted
    public static Map<DateInterval, Collection<ProgramDescription>> getProgramDescriptions(
        @Arg("employee")
        @NotNull User employee,
        @Arg("intervals")
        List<DateInterval> intervals)
    {
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);
        IncentiveCalculation calculation = RestoServiceLocator.get(IncentiveCalculation.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Calculable programs are the ones that get descriptions, while informational programs are
        // passed to data preparation.
        Collection<IncentiveProgram> displayablePrograms = service.findCalculablePrograms();
        Collection<IncentiveProgram> informationalPrograms = service.findInformationalPrograms();
        Map<DateInterval, Collection<ProgramDescription>> map = new HashMap<>();
        for (DateInterval interval : intervals) {
            // Interval bounds are converted to Joda dates from their millisecond time.
            LocalDate dateFrom = new LocalDate(interval.getDateFrom().getTime());
            LocalDate dateTo = new LocalDate(interval.getDateTo().getTime());

            // Data is prepared only for the current server's department, with sessions and
            // payments left null. Collectors.toMap throws IllegalStateException if a program
            // appears twice in that list.
            Map<IncentiveProgram, IncentiveData> incentiveDataMap =
                calculation
                    .prepareData(dateFrom, dateTo, null, null, informationalPrograms, true)
                    .getData()
                    .get((Department) ServerInstance.getCurrent().getRmsDepartment())
                    .stream().collect(Collectors.toMap(IncentiveData::getProgram, i -> i));
            // Each interval builds its descriptions in its own transaction.
            em.runTransacted(() -> {
                Collection<ProgramDescription> result = new ArrayList<>();
                for (IncentiveProgram program : displayablePrograms) {
                    // A program with no prepared data gets null here, and that null is passed to
                    // the builder as is.
                    IncentiveData incentiveData = incentiveDataMap.get(program);
                    // Both interval bounds are included in the builder's criteria.
                    ProgramDescriptionBuilder builder = new ProgramDescriptionBuilder(
                        program, employee,
                        IntervalCriteria.betweenInclusive(interval.getDateFrom(), interval.getDateTo()),
                        incentiveData);
                    Collection<ProgramDescription> descriptions = builder.build();
                    result.addAll(descriptions);
                }
                // HashMap.put means a duplicated interval in the input keeps only the descriptions
                // built last.
                map.put(interval, result);
            });
        }
        return map;
    }

    /// Пересчитывает программы инцентивов для переданных смен.
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    @NotTransacted
    public static void recalculateIncentivePrograms(
        @Arg("sessionIds")
        @NotNull Collection<Guid> sessionIds,
        @Arg("employees")
        @NotNull Collection<User> employees)
    {
        IncentiveCalculation incentiveCalculation =
            RestoServiceLocator.get(IncentiveCalculation.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Ids are de-duplicated for the lookup, but the size check below compares with the
        // original collection.
        Set<Guid> sessionSet = new HashSet<>(sessionIds);
        Set<CloseSessionEvent> sessionEvents = new HashSet<>(em.callTransacted(() -> {
            LoadedCloseSessionEvents loaded = RestoServiceLocator.get(LoadedCloseSessionEvents.class);
            return loaded.getBySessionIds(sessionSet);
        }));

        // Sizes differ when ids are missing or duplicated. For example, requesting A, B and C with
        // events found only for A and B logs C as not found.
        if (sessionEvents.size() != sessionIds.size()) {
            Sets.SetView<Guid> difference =
                Sets.difference(sessionSet,
                    sessionEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toSet()));
            LOG.warn.format("Sessions with ids=%s are not found and will not be recalculated", difference);
            // Оставляем только события смен из запрошенного набора
            sessionEvents = new HashSet<>(Collections2.filter(sessionEvents,
                sessionEvent -> sessionSet.contains(sessionEvent.getSessionId())));
        }


        // The interval covering all kept events bounds the recalculation below.
        DateInterval coveringInterval = DateUtils.findCoveringInterval(new ArrayList<>(sessionEvents));
        // Data is prepared outside the transaction from the events alone, with no dates and no
        // program filter.
        IncentiveCalculation.PreparedData preparedData =
            incentiveCalculation.prepareData(null, null, sessionEvents, null, null, true);
        em.runTransacted(() -> {
            Set<IncentivePayment> programPayments =
                incentiveCalculation.findProgramPayments(preparedData, employees);
            // Only payments that EmployeeHelper lets through as deletable are handed to calculate
            // for replacement.
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);
            incentiveCalculation.calculate(preparedData.getData(),
                employees,
                programPayments,
                coveringInterval.getDateFrom(),
                coveringInterval.getDateTo());
        });
    }

}
