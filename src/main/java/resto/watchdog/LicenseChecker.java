/*
 * Runs a periodic watchdog check that gathers license problems into one result with a severity.
 * performCheck first releases timed-out connections and saves license data. It then gets the
 * latest online licensing answer from a provider and adds the saved-state error, license expiry,
 * certificate expiry, online-check deadline and, for demo licenses, the monthly revenue limit.
 * Messages accumulate, and the severity is raised to the highest level found. The demo revenue
 * figure is cached in instance fields and reloaded once per configured period. This class serves
 * as both providers, and the two-argument performCheck lets other providers be passed in.
 */
package resto.watchdog;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.Seconds;

import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.front.currency.Currency;
import resto.licensing.LicenseSaver;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.ModuleId;
import resto.licensing.RestrictionId;
import resto.licensing.client.IIikoBizLicenseQueryService;
import resto.licensing.client.IikoBizLicenseQueryController;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.OnlineLicensingResponseProvider;

public class LicenseChecker extends AbstractWatchDogChecker implements MaxExistingRevenueProvider, OnlineLicensingResponseProvider {

    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * HQL summing payment amounts per calendar month of close time, oldest first; each row is
     * year, month and sum, read by index 0, 1 and 2 below.
     */
    private final static String MAX_REVENUE_QUERY = "SELECT YEAR(ope.closeTime), MONTH(ope.closeTime), SUM(ope.orderSum)  FROM OrderPaymentEvent ope                                           GROUP BY YEAR(ope.closeTime), MONTH(ope.closeTime)                   ORDER BY YEAR(ope.closeTime) ASC, MONTH(ope.closeTime) ASC           ";

    /**
     * Null until the first revenue reload, which forces that reload; afterwards it holds the time
     * of the last reload and drives the period check.
     */
    private LocalDateTime lastCheckDateTime = null;
    /**
     * Severity of the demo revenue check; reset to NORMAL on every reload and raised to ERROR or
     * FATAL when the limit is exceeded.
     */
    private ProblemSeverity lastDemoRevenueExceededCheckResult = ProblemSeverity.NORMAL;
    /**
     * Cached revenue and month-end date from the provider; null until the first reload, which runs
     * before any read of this field.
     */
    private Pair<BigDecimal, LocalDate> lastDemoMaxRevenue = null;
    private final LicenseSaver licenseSaver;

    public LicenseChecker(boolean canRunWhileStarting) {
        this.licenseSaver = new LicenseSaver();
        this.canRunWhileStarting = canRunWhileStarting;
        // Initialized before any check can call save in performCheck.
        licenseSaver.initialize();
    }

    @NotNull
    private static Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenueImpl(final BigDecimal maxRevenueForDemo) {
        final Pair<BigDecimal, LocalDate> pair = HibernateSession.exec(() -> {
            List<Object[]> revenueRows = HibernateSession.get().createQuery(MAX_REVENUE_QUERY).list();
            if (revenueRows == null || revenueRows.isEmpty()) {
                return new Pair<BigDecimal, LocalDate>(BigDecimal.ZERO, new LocalDate());
            }
            int ind = 0;
            BigDecimal maxRevenue = BigDecimal.ZERO;
            int indexOfMaxRevenue = 0;
            boolean revenueExceeded = false;
            for (Object[] row : revenueRows) {
                // A null sum counts as zero, so the casts and comparisons never see null.
                final BigDecimal revenue = MoreObjects.firstNonNull((BigDecimal) row[2], BigDecimal.ZERO);
                if (revenue.compareTo(maxRevenueForDemo) > 0) {
                    revenueExceeded = true;
                    break;
                }
                if (revenue.compareTo(maxRevenue) > 0) {
                    maxRevenue = revenue;
                    indexOfMaxRevenue = ind;
                }
                ind++;
            }
            int rowIndex;
            if (revenueExceeded) {
                // The break comes before the increment, so ind still points at the row that went
                // over the limit.
                rowIndex = ind;
            } else {
                rowIndex = indexOfMaxRevenue;
            }
            Object[] row = revenueRows.get(rowIndex);
            final Integer year = (Integer) row[0];
            final Integer month = (Integer) row[1];
            final BigDecimal revenue = MoreObjects.firstNonNull((BigDecimal) row[2], BigDecimal.ZERO);
            final LocalDate withdayOfMonth = new LocalDate(year, month, 1);
            // Turns year and month into the last day of that month, for example month 2 of a
            // non-leap year becomes the 28th.
            final LocalDate revenueDate = withdayOfMonth.plusMonths(1).minusDays(1);
            return new Pair<>(revenue, revenueDate);
        });
        assert pair != null;
        return pair;
    }

    /**
     * Reports the given revenue to the remote license-query service under the product id, a new
     * random activation id and the company name. Only WebServiceException is caught and logged, so
     * a failed connection does not stop the watchdog check, while other runtime exceptions reach
     * the caller.
     */
    private static void checkRestrictionOnIikoBiz(BigDecimal maxRevenue) {
        try {
            IikoBizLicenseQueryController controller = new IikoBizLicenseQueryController();
            IIikoBizLicenseQueryService client = controller.getBasicHttpBindingIIikoBizLicenseQueryService();
            final BindingProvider bp = (BindingProvider) client;
            String url = LicenseService.getIikoBizServicesUrl() + "/IikoBizLicenseQuery";
            // Replaces the default endpoint with one built from the configured services URL.
            bp.getRequestContext().put(
                    BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            // данные для сервиса iikoBiz
            final String hwid = LicenseService.getProductId();
            final String activationId = Guid.next().toString();
            final String orgName = CafeSetup.getCompanyName();
            // проверка
            client.checkRestriction(hwid, activationId, orgName, "MaxRevenuePerMonth", maxRevenue);
        } catch (WebServiceException ex) {
            LOG.error.format("Unable connect to iikoBiz service: %s", ex.getMessage());
        }

    }

    @NotNull
    @Override
    public Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenue(final BigDecimal maxRevenueForDemo) {
        final Pair<BigDecimal, LocalDate> pair = LicenseChecker.getFirstExceededOrMaxExistingRevenueImpl(maxRevenueForDemo);
        assert pair != null;
        return pair;
    }

    @NotNull
    @Override
    public Currency getCurrency() {
        final Corporation corporation = CorporationService.getCorporation();
        final Currency currency = corporation.getCurrency();
        assert currency != null;
        return currency;
    }

    @Override
    public boolean shouldCheckRestrictionOnIikoBiz() {
        // This class always asks reloadDemoMaxRevenue to report to the remote service; test
        // providers can return false to skip the network call.
        return true;
    }

    @Override
    public OnlineLicensingResponse getOnlineLicensingResponse() {
        OnlineLicensingResponse response;
        try {
            response = LicenseService.checkLicenseOnline(false);
        }
        // При неожиданной ошибке при проверке лицензии, лицензия может оказаться просроченной по причине отсутствия
        // проверки онлайн.
        catch (RuntimeException e) {
            // Логируем
            LOG.warn.format(e, "Cannot check license due to internal error");
            // В качестве ответа используем последний полученный ответ с сервера
            response = LicenseService.getLicensingState().getLastResponse();
        }
        return response;
    }

    /**
     * Resets the severity first, so an ERROR or FATAL from an earlier period does not remain once
     * the data changes. The timestamp is taken after the provider and remote calls, so the next
     * reload happens one full period after this one finishes.
     */
    private void reloadDemoMaxRevenue(BigDecimal maxRevenueForDemo, MaxExistingRevenueProvider maxRevenueProvider) {
        lastDemoRevenueExceededCheckResult = ProblemSeverity.NORMAL;
        lastDemoMaxRevenue = maxRevenueProvider.getFirstExceededOrMaxExistingRevenue(maxRevenueForDemo);
        if (maxRevenueProvider.shouldCheckRestrictionOnIikoBiz()) {
            checkRestrictionOnIikoBiz(lastDemoMaxRevenue.getFirst());
        }
        lastCheckDateTime = new LocalDateTime();
    }

    /**
     * Returns NORMAL for chain editions or when the DEMO restriction is absent. Otherwise it
     * compares the cached revenue with the demo limit, adds messages and returns ERROR while
     * within the grace month and FATAL after it. The limit and the period are read on every call,
     * but the revenue is recomputed only when the period has passed.
     */
    private ProblemSeverity checkDemoRestrictionsIfNeeded(Collection<String> errorMessages, MaxExistingRevenueProvider maxRevenueProvider) {
        if (EditionManager.getInstance().current().isChain()) {
            return ProblemSeverity.NORMAL;
        }

        if (!LicenseService.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
            return ProblemSeverity.NORMAL;
        }
        final BigDecimal maxRevenueForDemo = LicenseService.getServerModuleDemoMaxRevenue();
        final Period checkRevenuePeriod = LicenseService.getServerModuleDemoCheckRevenuePeriod();

        LocalDateTime now = new LocalDateTime();
        // Первая ли это проверка или по таймеру пора перепроверить
        if (lastCheckDateTime == null || lastCheckDateTime.plus(checkRevenuePeriod).isBefore(now)) {
            reloadDemoMaxRevenue(maxRevenueForDemo, maxRevenueProvider);
        }
        // Even when no reload ran, the cached pair is set here, because lastCheckDateTime and
        // lastDemoMaxRevenue are set together.
        final BigDecimal maxRevenue = lastDemoMaxRevenue.getFirst();
        final LocalDate maxRevenueMonth = lastDemoMaxRevenue.getSecond();
        if (maxRevenue != null && maxRevenueMonth != null) {
            if (maxRevenue.compareTo(maxRevenueForDemo) > 0) {
                final Currency currency = maxRevenueProvider.getCurrency();
                String currencyPrefix = "";
                String currencySuffix = "";
                // Places the currency short name before or after the amount. A suffix gets a
                // leading space and loses one trailing dot, so "rub." becomes " rub". A prefix
                // gets a trailing space.
                if (currency.isShowCurrency()) {
                    if (currency.isShowCurrencyAfterSum()) {
                        currencySuffix = currency.getShortNameForGui();
                        if (!currencySuffix.startsWith(" ")) {
                            currencySuffix = " " + currencySuffix;
                        }
                        if (currencySuffix.endsWith(".")) {
                            currencySuffix = currencySuffix.substring(0, currencySuffix.length() - 1);
                        }
                    } else {
                        currencyPrefix = currency.getShortNameForGui();
                        if (!currencyPrefix.endsWith(" ")) {
                            currencyPrefix = currencyPrefix + " ";
                        }
                    }
                }
                // The message shows the limit, truncated by intValue, and not the actual revenue.
                errorMessages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_RESTRICTION_ON_REVENUE_EXCEEDED,
                        currencyPrefix, maxRevenueForDemo.intValue(), currencySuffix));
                // дата, после которой превышение выручки считается просрочкой
                final LocalDate overduedDate = maxRevenueMonth.plusMonths(1);
                if (overduedDate.isBefore(now.toLocalDate())) {
                    errorMessages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_HAS_EXPIRED));
                    lastDemoRevenueExceededCheckResult = ProblemSeverity.FATAL;
                    // Records the exceeding revenue against the MAX_REVENUE_FOR_DEMO restriction
                    // only in the FATAL case.
                    LicenseService.putRestrictionState(ModuleId.SERVER.getValue(), RestrictionId.MAX_REVENUE_FOR_DEMO, maxRevenue);
                } else {
                    // Counts whole days from today to the overdue date; it is zero on the overdue
                    // date itself.
                    int daysLeft = Days.daysBetween(now.toLocalDate(), overduedDate).getDays();
                    errorMessages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_EXPIRES_SOON, daysLeft));
                    lastDemoRevenueExceededCheckResult = ProblemSeverity.ERROR;
                }
            }
            return lastDemoRevenueExceededCheckResult;
        } else {
            // Reached only if the provider returns a pair with a null part; the last computed
            // severity is kept unchanged.
            return lastDemoRevenueExceededCheckResult;
        }
    }

    @Override
    public CheckResult performCheck() {
        return performCheck(this, this);
    }

    @VisibleForTesting
    public CheckResult performCheck(OnlineLicensingResponseProvider onlineLicensingResponseProvider, MaxExistingRevenueProvider maxRevenueProvider) {
        Date now = new Date();
        final LocalDateTime nowLocalDateTime = new LocalDateTime(now);
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        if (!runtimeManager.isLicenseCheckEnabled()) {
            return CheckResult.SUCCESS;
        }

        try {
            LicenseService.releaseConnectionsByTimeout(new DateTime());
        } catch (Exception e) {
            LOG.error.format("Release connections by timeout failed: %s", RestoException.getAllCausesMessage(", ", e));
        }

        if (!LicenseSaver.isSaveSync()) {
            try {
                licenseSaver.save();
            } catch (Exception e) {
                LOG.error.format("Failed to save license data: %s", RestoException.getAllCausesMessage(", ", e));
            }
        }

        // Уровень проблемы
        ProblemSeverity maxSeverity = ProblemSeverity.NORMAL;
        // Сообщения об ошибке
        Collection<String> messages = new ArrayList<String>();

        // Получаем результат проверки лицензии.
        OnlineLicensingResponse response = onlineLicensingResponseProvider.getOnlineLicensingResponse();

        // Если при сохранении получили ошибку, то выставляем значение, возвращаемое же при ошибке InternalError.
        // Добавляем сообщение, если его можно получить
        Exception lastSavingException = LicenseService.getLastSaveLicensingStateException();
        if (lastSavingException != null) {
            // Keeps the greater severity by ProblemSeverity's natural ordering, so severity only
            // ever rises during one check.
            maxSeverity = Ordering.<ProblemSeverity>natural().max(maxSeverity, OnlineLicensingStatus.INTERNAL_ERROR.getProblemSeverity());
            String message = LocalizationUtil.getEnumName(OnlineLicensingStatus.INTERNAL_ERROR);
            if (StringUtils.isNotBlank(lastSavingException.getLocalizedMessage())) {
                message += "\n" + lastSavingException.getLocalizedMessage();
            }
            messages.add(message);
        }

        LicenseStatus state = LicenseService.getServerModuleState(true);
        if (state == LicenseStatus.MISSED) {
            return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_UNABLE_TO_RELOAD_VALID));
        }

        Integer expireSeconds = null;
        Integer daysLeft = null; // Количество дней до окончания срока действия лицензии

        // now is passed as the third argument; the branch below compares references, so it runs
        // only when a different Date object comes back.
        Date expireDate = LicenseService.getRestrictionThresholdSafe(ModuleId.SERVER.getValue(), RestrictionId.EXPIRE_DATE, now);
        if (state == LicenseStatus.EXPIRED) {
            maxSeverity = ProblemSeverity.FATAL;
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_HAS_EXPIRED));
            daysLeft = 0;
        } else if (now != expireDate) {

            LocalDateTime expireLocalDate = new LocalDateTime(expireDate);
            // Days and Seconds count whole units. For 36 hours left, daysLeft is 1 and
            // expireSeconds is 129600; expireSeconds stays null when expired or when no separate
            // date was returned.
            daysLeft = Days.daysBetween(nowLocalDateTime, expireLocalDate).getDays();
            expireSeconds = Seconds.secondsBetween(nowLocalDateTime, expireLocalDate).getSeconds();
            if (daysLeft <= RestoServiceLocator.get(RestoProperties.class).getLicenseNotifyBeforeExpireDays()) {
                maxSeverity = Ordering.<ProblemSeverity>natural().max(maxSeverity, ProblemSeverity.ERROR);
                // Below one full day the message switches to hours, clamped at zero once the
                // moment has passed.
                if (daysLeft >= 1) {
                    messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_EXPIRES_SOON, daysLeft));
                } else {
                    int hoursLeft = Hours.hoursBetween(nowLocalDateTime, expireLocalDate).getHours();
                    if (hoursLeft < 0) {
                        hoursLeft = 0;
                    }
                    messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_EXPIRES_IN_LESS_THAN_A_DAY, hoursLeft));
                }
            }
        }

        int notifyOfflinePeriodDays = RestoServiceLocator.get(RestoProperties.class).getLicenseNotifyBeforeOfflinePeriodEndsDays();
        Date certificateExpirationDate = LicenseService.getInstalledLicenseCertificateExpirationDate();
        // Whole days by integer division of milliseconds, truncated toward zero: 36 hours gives 1,
        // and 12 hours past expiry gives 0, which still triggers the warning.
        long certificateDaysLeft = (certificateExpirationDate.getTime() - now.getTime()) / (24 * 60 * 60 * 1000);
        if (certificateDaysLeft <= notifyOfflinePeriodDays) {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_CERTIFICATE_EXPIRES_SOON, certificateDaysLeft,
                    DateUtils.DATETIME_FORMAT.format(certificateExpirationDate)));
            maxSeverity = Ordering.<ProblemSeverity>natural().max(maxSeverity, ProblemSeverity.ERROR);
        }

        if (response.getStatus() != OnlineLicensingStatus.OK) {
            // Дата окончания действия проверки онлайн
            Date expiration = LicenseService.getInstalledLicenseOnlineExpirationDate();
            // Moves the online expiration to midnight at the start of its day, so the day count
            // ignores the time of day.
            LocalDateTime expirationDay = new LocalDate(expiration).toLocalDateTime(LocalTime.MIDNIGHT);

            // Сколько осталось дней до окончания действия
            int daysOnline = Math.max(0, Days.daysBetween(nowLocalDateTime, expirationDay).getDays());
            // Берем минимальное из количества дней до окончания действия лицензии и окончания проверки онлайн
            int daysToCheck = daysLeft == null ? daysOnline : Math.min(daysOnline, daysLeft);
            Date dateToCheck = DateUtils.min(expiration, expireDate);

            // Берем во внимание период окончания проверки онлайн, только если это не конец срока действия лицензии, а статус не ошибка обработки
            if (response.getStatus().isTemporary() && notifyOfflinePeriodDays < daysToCheck) {
                if (LOG.isTraceEnabled()) {
                    Date ignoreErrorsBefore = expirationDay.minusDays(notifyOfflinePeriodDays).toDate();
                    LOG.trace(String.format("Online licensing server errors will be ignored until %tF %<tT. Last response: %s", ignoreErrorsBefore, response));
                }
            } else {
                messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_NEED_ONLINE_CHECK_SOON, daysToCheck, DateUtils.DATE_FORMAT.format(dateToCheck)));

                // Uses the severity defined by the response status, so a non-temporary status is
                // reported at once whatever the remaining days.
                maxSeverity = Ordering.<ProblemSeverity>natural().max(maxSeverity, response.getStatus().getProblemSeverity());
                String message = LocalizationUtil.getEnumName(response.getStatus());
                if (StringUtils.isNotBlank(response.getStatusMessage())) {
                    message += "\n" + response.getStatusMessage();
                }
                messages.add(message);
            }
        }

        if (LicenseService.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
            // The DEMO condition is checked here and also inside the helper, which additionally
            // skips chain editions.
            maxSeverity = Ordering.<ProblemSeverity>natural().max(maxSeverity, checkDemoRestrictionsIfNeeded(messages, maxRevenueProvider));
        }

        if (!messages.isEmpty()) {
            // The info line goes last, only when some problem was found, and the lines are joined
            // with CRLF.
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_LICENSE_INFO, BrandInfo.BRAND_WEBSITE));
            String message = Joiner.on("\r\n").join(messages);
            // expireSeconds is carried with the result alongside the severity and the joined text.
            return new LicenseCheckResult(maxSeverity, message, expireSeconds);
        }

        return CheckResult.SUCCESS;
    }
}
