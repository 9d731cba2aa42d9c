/*
 * Decides whether one department's closed-period date may move to a new value, gathering obstacles
 * into one SimpleValidationInfo. The public method lifts the old date to at least the global
 * period start. The private checks then run in a fixed order: the client period start bound,
 * negative stock balances, documents checked against the old and new dates, and cash sessions
 * still open before the new date. A failed bound check stops the rest. The errors get a localized
 * header naming the department before ValidationInfoUtils.assertNoErrors receives them.
 */
package resto.chain.corporation;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.documents.DocumentsValidator;
import resto.back.reports.StoreProductPair;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

public class DepartmentEntityClosedPeriodChecker {
    /**
     * Scopes the stock check through DepartmentEntity equals and the session check through id
     * comparison.
     */
    @NotNull
    private final DepartmentEntity departmentEntity;

    public DepartmentEntityClosedPeriodChecker(@NotNull DepartmentEntity departmentEntity) {
        this.departmentEntity = departmentEntity;
    }

    /* Проверка новой даты закрытого периода на возможность установки */
    public void assertValidPeriodCloseDate(@Nullable Date newCloseDate) {
        // A null new date returns at once, with no check and no error.
        if (newCloseDate == null) return;

        Date oldCloseDate = departmentEntity.getPeriodCloseDate();
        Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        // Takes the later of the two dates; nullsFirst treats null as earliest, so a department
        // never closed falls back to the period start, and the result is null only if both are
        // null.
        oldCloseDate = Ordering.<Date>natural().nullsFirst().max(oldCloseDate, periodStartDate);

        // Выявляем причины, мешающие поменять текущую дату закрытого периода на новую.
        SimpleValidationInfo validationInfo = validatePeriodCloseDate(oldCloseDate, newCloseDate);

        // Создаём заголовок для ошибки, если она появится. Дата в заголовке
        // на один день меньше новой даты закрытия.
        Date uiPeriodCloseDate = DateUtils.toDate(DateUtils.toLocalDate(newCloseDate).minusDays(1L));
        String header = LocalizationUtil.getMessage(
                RestoServerErrors.DepartmentEntityClosedPeriodCheckerValidationHeader,
                DateUtils.DATE_FORMAT.format(uiPeriodCloseDate),
                departmentEntity.getName()
        );
        // The header is attached whatever the checks found, before the errors are asserted.
        validationInfo.setErrorsHeader(header);

        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    /* Внутренний метод проверки разных случаев невозможности смены даты закрываемого периода.
     Возвращает результат проверки, откуда можно вытащить информацию об ошибках. */
    @NotNull
    private SimpleValidationInfo validatePeriodCloseDate(@Nullable Date oldCloseDate,
                                                         @NotNull Date newCloseDate) {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        Date clientPeriodStartDate = RestoServiceLocator.get(EntityManager.class)
                .getClientPeriodStartDate();
        // Same one-day shift as the header: the day before newCloseDate is compared with the
        // client period start.
        Date uiPeriodCloseDate = DateUtils.toDate(DateUtils.toLocalDate(newCloseDate).minusDays(1L));

        // Returning early here skips the stock, document and session checks, so only this one
        // error is reported.
        if (DateUtils.isBefore(uiPeriodCloseDate, clientPeriodStartDate)) {
            String error = LocalizationUtil.getMessage(RestoServerErrors.BlockingDateLessThanPeriodStartDate,
                    DateUtils.DATE_FORMAT.format(clientPeriodStartDate));
            validationInfo.error(error);
            return validationInfo;
        }

        // Проверяем, нет ли отрицательных остатков на дату закрытия.
        validateNegativeAmounts(validationInfo, newCloseDate);

        // Проверяем документы в закрываемом периоде.
        DocumentsValidator documentsValidator = new DocumentsValidator(
                departmentEntity,
                RestoServiceLocator.get(DocumentsDao.class),
                RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain());

        // oldCloseDate may still be null here if neither a department close date nor a period
        // start existed.
        documentsValidator.validateClosedDocuments(validationInfo, oldCloseDate, newCloseDate);

        // Проверяем, не осталось ли открытых кассовых смен в закрываемом периоде.
        validateClosedSessions(validationInfo, newCloseDate);

        return validationInfo;
    }

    /**
     * Sessions with no department count against every department; the rest match by id.
     */
    private void validateClosedSessions(@NotNull SimpleValidationInfo validationInfo,
                                        @NotNull Date closeDate) {
        CloseSessionEventsDao sessionsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        // Collecting into a Set drops sessions that are equal by CloseSessionEvent equals.
        Collection<CloseSessionEvent> sessions = sessionsDao
                .searchOpenRange(IntervalCriteria.lessThan(closeDate)).stream()
                .filter(session -> session.getDepartment() == null
                        || session.getDepartment().getId().equals(departmentEntity.getId()))
                .collect(Collectors.toSet());

        if (sessions.isEmpty()) return;

        // transform gives a lazy view, so the message is built each time the collection is
        // iterated; a null element becomes an empty string.
        Collection<String> openSessions = Collections2.transform(sessions,
                session -> session == null
                        ? ""
                        : String.format(
                        LocalizationUtil.getMessage(RestoServerResources.DepartmentEntityClosedPeriodChecker_Change),
                        session.getSessionNumber()));

        validationInfo.tryAddErrors(openSessions,
                LocalizationUtil.getMessage(RestoServerErrors.FoundOpenCashChange));
    }

    /**
     * Builds one message per store-product pair of this department whose total at closeDate is
     * negative; null, zero and positive totals pass. Example: totals -2 and 5 in one store yield a
     * single message, for the -2 product.
     */
    private void validateNegativeAmounts(@NotNull SimpleValidationInfo validationInfo,
                                         @NotNull Date closeDate) {
        Collection<String> negativeAmounts = Lists.newArrayList();
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        AmountMap<StoreProductPair, BigDecimal> productAmount
                = transactionsDao.getTotalDetailedAmount(closeDate);

        for (Map.Entry<StoreProductPair, BigDecimal> entry : productAmount.getAmounts().entrySet()) {
            Store store = entry.getKey().getStore();
            // departmentEntity is the receiver of equals, so a store whose department is null
            // simply does not match.
            if (!departmentEntity.equals(store.getDepartment())) continue;

            BigDecimal amount = entry.getValue();
            if (DecimalUtils.isNotNullAndNegative(amount)) {
                Product product = entry.getKey().getProduct();
                String message = LocalizationUtil.getMessage(
                        RestoServerResources.WarehouseProductResidue,
                        store.getName(), product.getName(), DecimalUtils.formatAmount(amount));
                negativeAmounts.add(message);
            }
        }

        // Unlike the session header, this one carries closeDate with its time.
        String header = String.format(
                LocalizationUtil.getMessage(RestoServerErrors.FoundNegativeBalances),
                DateUtils.DATETIME_FORMAT.format(closeDate));
        validationInfo.tryAddErrors(negativeAmounts, header);
    }
}
