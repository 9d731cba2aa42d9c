/*
 * Builds one diagnostics snapshot for the remote "diagnostics" call. It combines stored watchdog
 * results, the license state, stock balance checks over the given stores and validation of active
 * users. In chain mode it adds period-length comparisons across departments; otherwise it adds
 * checks of unprocessed documents, sellable modifiers, stale attendance entries and the prepayment
 * tax category. getSystemDiagnostics drives every step and calls the private helpers. No state is
 * kept between calls: every input is read from the terminal session, service locators and cafe
 * setup. An expired server license returns early with only the watchdog messages.
 */
package resto.watchdog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import resto.RestoException;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeesService;
import resto.back.employees.UserValidator;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.index.IntervalCriteria;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.NotLicensed;
import resto.rpc.RemoteService;
import resto.server.SystemService;
import resto.utils.DateUtils;

@RemoteService(name = "diagnostics")
public class DiagnosticsService {
    /**
     * Выполняет диагностику системы.
     *
     * @param checkSoldModifiers   Нужно ли проверять продажи модификаторов которые не могут продаваться на событиях (без проверки наличия продаж этих модификаторов)
     * @param attendanceDateFrom   Дата начала периода учета смен
     * @param stores               Список складов на которых необходимо выполнять проверку наличия продукции по минимальному остатку
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    public static SystemDiagnosticsResult getSystemDiagnostics(@Arg("checkSoldModifiers") boolean checkSoldModifiers,
                                                               @Arg("attendanceDateFrom") @Nullable Date attendanceDateFrom,
                                                               @Arg("stores") @NotNull Collection<Store> stores) {
        Date now = TerminalSessionImpl.getOpDate();
        // today is the start of the operation day, and tomorrow is the start of the next one; for
        // an operation date of 14:30 on the 5th, today is 00:00 on the 5th and tomorrow is 00:00
        // on the 6th.
        Date today = DateUtils.truncateToDay(TerminalSessionImpl.getOpDate());
        // дата окончания интервала для проверки минимальных остатков (+ 1 день)
        Date tomorrow = new LocalDate(today).plusDays(1).toDateTimeAtStartOfDay().toDate();

        // Kept as a local date-time so the age of open attendance entries can be counted in whole
        // days against it.
        LocalDateTime nowLocalDateTime = new LocalDateTime(now);

        Collection<CheckResult> watchdogCheckResults = SystemService.getWatchdogCheckResults();
        // Only results that are not NORMAL and have a non-blank message are passed on; a WARNING
        // whose message is only spaces is dropped.
        List<CheckResult> errorsAndWarnings = watchdogCheckResults.stream()
                    .filter(res -> res.getSeverity() != ProblemSeverity.NORMAL
                            && res.getMessage() != null
                            && !res.getMessage().trim().isEmpty())
                    .collect(Collectors.toList());

        LicenseStatus serverModuleState = LicenseService.getServerModuleState(true);
        // проверяем на наличие истечения лицензии
        if (serverModuleState == LicenseStatus.EXPIRED) {
            // With an expired license the first flag is true and only the watchdog messages are
            // filled; no store, user, document or attendance check runs.
            return new SystemDiagnosticsResult(true, errorsAndWarnings, null, null, false, false, false, false, false, 0, 0, false);
        }
        String userDataDiagnostics = getUserDataDiagnostics();
        // Negative balances are looked for only outside chain mode and only when the cafe setup
        // asks for the warning, so in chain mode warnNegativeBalance stays false.
        boolean checkNegativeBalance = !ServerInstance.isChain() && CafeSetup.getCafe().isWarnOnNegativeBalances();
        boolean warnBalanceLessThanMin = false, warnNegativeBalance = false;
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // при проверке минимальных остатков учитываются все типы продукции кроме OUTER
        List<Product> allProducts =
                entityManager.getAllCopy(Product.class).stream().filter(product -> product.getType() != ProductType.OUTER).collect(Collectors.toList());
        // Each flag is set at most once, and the loop stops as soon as both are set; if store A
        // has a product below its minimum and store B has a negative balance, the loop breaks at
        // B. When negative balances are not checked, the loop never breaks, and it still fetches
        // the amounts of every store.
        for (Store store : stores) {
            // Amounts are taken as of the start of tomorrow, which is the end of the interval for
            // the minimum-balance check.
            Map<Product, BigDecimal> productAmounts =
                    RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedAmount(tomorrow, store).getAmounts();
            // проверка минимальных остатков
            if (!warnBalanceLessThanMin && hasStoreBalanceLessThanMin(store, allProducts, productAmounts)) {
                warnBalanceLessThanMin = true;

                // если включена проверка отрицательных остатков и их уже обнаружили, то дальнейшую проверку завершаем
                if (checkNegativeBalance && warnNegativeBalance) {
                    break;
                }
            }
            // если включена проверка отрицательных остатков и среди остатков
            // на одном из складов найден хотя бы один - возвращает true
            if (checkNegativeBalance
                    && !warnNegativeBalance
                    && hasNegativeBalances(productAmounts.values())) {
                warnNegativeBalance = true;

                // если остатки меньше минимальных уже обнаружены, то дальнейшую проверку завершаем
                if (warnBalanceLessThanMin) {
                    break;
                }
            }
        }
        // в режиме чейн остальные диагностики не нужны
        if (ServerInstance.isChain()) {
            // Chain mode reports period-length mismatches and the minimum-balance flag; every
            // RMS-only flag is false and both attendance counts are 0.
            String periodLengthDiagnostics = getPeriodLengthDiagnostics();
            return new SystemDiagnosticsResult(false,
                    errorsAndWarnings,
                    userDataDiagnostics, periodLengthDiagnostics,
                    false, false, false, warnBalanceLessThanMin, false, 0, 0, false);

        } else { // для RMS проводим все диагностики
            if (attendanceDateFrom == null) {
                // The attendance start date is required only outside chain mode, where attendance
                // entries are read from it.
                throw RestoException.format("AttendanceDateFrom must be not null in RMS configuration.");
            }

            boolean warnSalesDocuments = false, warnWriteOffDocuments = false,
                    warnNotProcessedDocuments = !CafeSetup.getCafe().isAllowProcessSalesDocumentsThatBringsToNegativeBalances();
            // Unprocessed sales and write-off documents are looked up only when the cafe does not
            // allow processing sales documents that bring balances negative, counting from the
            // start of the current period.
            if (warnNotProcessedDocuments) {
                DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
                IntervalCriteria<Date> interval = IntervalCriteria.greaterOrEqualsThan(entityManager.getPeriodStartDate());
                warnSalesDocuments = documentsDao.existNotProcessedSalesDocuments(interval, null);
                warnWriteOffDocuments = documentsDao.existNotProcessedWriteoffDocuments(interval, null);
            }

            boolean warnSoldModifiers = false;
            if (checkSoldModifiers) {
                for (Product product : entityManager.getAllNotDeletedCopy(Product.class)) {
                    // The first non-deleted modifier that is included in the menu of the RMS
                    // department, or included in menus by default, sets the flag and ends the
                    // scan.
                    if (product.getType() == ProductType.MODIFIER
                            && (product.isIncludedInMenu(CorporationService.getRMSCorporatedHierarchy().getDepartment())
                            || product.isDefaultIncludedInMenu())) {
                        warnSoldModifiers = true;
                        break;
                    }
                }
            }

            int deletedEmployeesAttendances = 0;
            int notDeletedEmployeesAttendances = 0;
            boolean canAccessAttendances = TerminalSessionImpl.checkPermission(Permission.CAN_ACCESS_ATTENDANCES);
            // Without the attendance permission both counts stay 0.
            if (canAccessAttendances) {
                Collection<EmployeeAttendanceEntry> attendanceEntries =
                    EmployeesService.getAllAttendanceEntriesByIntersection(attendanceDateFrom, now);

                // An entry is overdue when it has no end date and began at least two whole days
                // before now; started at 10:00 on the 1st, it is 1 day old at 09:59 on the 3rd and
                // becomes overdue at 10:00 on the 3rd.
                List<EmployeeAttendanceEntry> overdueAttendances =
                        attendanceEntries.stream().filter(attendance -> attendance.getDateTo() == null
                                && Days.daysBetween(new LocalDateTime(attendance.getDateFrom()), nowLocalDateTime).getDays() >= 2)
                                .collect(Collectors.toList());

                // Overdue entries are split by whether their employee is deleted, so the two
                // counts always add up to the overdue total; toIntExact throws if the count
                // exceeds the int range.
                deletedEmployeesAttendances = Math.toIntExact(overdueAttendances.stream().filter(att -> att.getEmployee().isDeleted()).count());
                notDeletedEmployeesAttendances = overdueAttendances.size() - deletedEmployeesAttendances;
            }

            boolean warnCafeSetupPrepayNds = false;
            //Если не включено использование расчётной ставки, флаг не устанавливаем
            //Если включена, необходимо проверить выбрана ли расчётная ставка в настройках СПР
            boolean useCalculatedPrepayTaxCategory = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.USE_CALCULATED_PREPAY_TAX_CATEGORY);
            // The flag is raised only when the regional feature is on and a prepayment tax
            // category is set that is not a calculated one; with no category set it stays false.
            if (useCalculatedPrepayTaxCategory) {
                CafeSetup cafeSetup = CafeSetup.getCafe();
                TaxCategory prepayNds = cafeSetup.getPrepayTaxCategory();
                if (prepayNds != null && !prepayNds.isCalculated()) {
                    warnCafeSetupPrepayNds = true;
                }
            }
            return new SystemDiagnosticsResult(false,
                                               errorsAndWarnings,
                                               userDataDiagnostics, null,
                                               warnSalesDocuments,
                                               warnWriteOffDocuments,
                                               warnNegativeBalance,
                                               warnBalanceLessThanMin,
                                               warnSoldModifiers,
                                               deletedEmployeesAttendances, notDeletedEmployeesAttendances,
                    warnCafeSetupPrepayNds);
        }
    }

    private static boolean hasNegativeBalances(Iterable<BigDecimal> balances) {
        for (BigDecimal productBalance : balances) {
            // Returns on the first negative amount; an empty collection gives false.
            if (productBalance.signum() == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет, есть ли продукция, по которой остаток на складе меньше минимального остатка.
     * @param store                     Склад.
     * @param allProducts               Вся продукция.
     * @param storeBalances             Остатки продукции на складе.
     * @return                          Истина, если хотя бы по одной продукции остаток меньше минимального.
     */
    private static boolean hasStoreBalanceLessThanMin(Store store, Iterable<Product> allProducts,
                                                      Map<Product, BigDecimal> storeBalances) {
        for (Product product : allProducts) {
            // A product with no amount at this store counts as zero, so a product with minimum 5
            // and no movements there makes the result true; products with no minimum for this
            // store are skipped.
            BigDecimal balance = storeBalances.getOrDefault(product, BigDecimal.ZERO);
            BigDecimal minBalance = product.getMinimalStoreBalanceLevelForStore(store);
            if (minBalance != null && minBalance.compareTo(balance) > 0) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String getUserDataDiagnostics() {
        // Active users are validated against the current node's single department, or against null
        // when the node has none.
        DepartmentEntity currDepartment = ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();
        Map<User, UserValidationInfo> infoMap = new UserValidator().checkActiveUsers(currDepartment);
        // Messages are collected into a set so identical lines collapse, then sorted and joined
        // with newlines; null is returned when no user has a problem.
        Set<String> messageSet = infoMap.entrySet().stream().map(x ->  LocalizationUtil.getMessage(RestoServerResources.UserValidationError,
                        x.getKey().getName(),
                        x.getValue().getMessage())
        ).collect(Collectors.toSet());
        if (messageSet.isEmpty()) {
            return null;
        }

        List<String> messageList = new ArrayList<>(messageSet);
        Collections.sort(messageList);
        return String.join("\n", messageList);
    }

    @Nullable
    private static String getPeriodLengthDiagnostics(){
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        StringBuilder message = new StringBuilder();
        Collection<Department> departments = entityManager.getAllNotDeletedCopy(Department.class);
        // Each non-deleted department's own period length is compared with the chain-wide one;
        // departments with a null period are skipped, one line is written per mismatch, and null
        // is returned when nothing differs.
        Integer chainPeriod = RestoServiceLocator.get(AsyncEntityManagerUtil.class).definePeriodLength();
        for (Department department : departments) {
            Integer rmsPeriod = department.getPeriodLength();
            if (rmsPeriod != null && !rmsPeriod.equals(chainPeriod)) {
                message.append(LocalizationUtil.getMessage(RestoServerErrors.PeriodDiffersCheckMessage,
                        department.getName(),
                        rmsPeriod,
                        chainPeriod,
                        BrandInfo.CHAIN_APP_WIN));
                message.append('\n');
            }
        }
        if (message.length() != 0) {
            return message.toString();
        }
        return null;
    }

}
