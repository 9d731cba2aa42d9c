/*
 * Derives a guest's personal-data consent state from the consent flag, the storage status and two
 * optional date periods, one for consent and one for processing. Each state carries four flags
 * that callers read through the getters: whether it is shown, whether group operations are
 * allowed, whether data await removal, and whether consent data are incomplete. The Customer
 * overload of of only unpacks the customer's fields and delegates to the seven-argument overload,
 * which makes the whole decision.
 */
package resto.front.customer;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClass;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.utils.DateUtils;

/**
 * Состояние согласия на обработку персональных данных гостя
 */
@DataClass
public enum PersonalDataConsent implements LocalizableName, LocalizableDescription {

    INVALID(true, true, false, false,
            "Неизвестное состояние",
            "Данные о согласии на обработку персональных данных некорректны. Обратитесь к администратору."),

    MISSING_CONSENT_FLAG(true, true, false, true,
            "Согласие не определено",
            "Нет данных о согласии на обработку персональных данных. Требуется запросить новое согласие."),

    MISSING_CONSENT_DATES(true, true, false, true,
            "Срок не определен",
            "Нет данных о сроке согласия на обработку персональных данных. Требуется запросить новое согласие."),

    AWAITING_CONSENT_PROCESSING(true, true, false, true,
            "Запросить",
            "Нет данных о согласии или сроке согласия на обработку персональных данных. Требуется запросить новое согласие."),

    VALID_CONSENT(true, false, false, false,
            "Согласен",
            "Получено согласие на обработку персональных данных."),

    SUSPENDED_PROCESSING(false, true, true, false,
            "Приостановить",
            "Обработка персональных данных приостановлена. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    EXPIRED_CONSENT(false, true, true, false,
            "Просрочено",
            "Срок согласия на обработку персональных данных истек. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    REVOKED_CONSENT(false, true, true, false,
            "Отозвал",
            "Гость отозвал согласие на обработку персональных данных. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    DENIED_CONSENT(false, true, true, false,
            "Не давал",
            "Гость не дал согласия на обработку персональных данных. Данные гостя обрабатываются, пока у него есть открытые заказы."),

    ANONYMIZED(false, false, false, false,
            "Анонимизирован",
            "Персональные данные гостя анонимизированы.");

    /**
     * Upper bound on the constant's own identifier length, checked in the constructor; the longest
     * current identifier, AWAITING_CONSENT_PROCESSING, has 27 characters.
     */
    public static final int MAX_LENGTH = 30;

    //-----------------------------------------------------------------------------
    //--------------------------------Private fields-------------------------------
    //-----------------------------------------------------------------------------

    private final boolean visible;

    /**
     * False only for VALID_CONSENT and ANONYMIZED.
     */
    private final boolean groupOperationsAllowed;

    /**
     * True only for the four states in which data are still held without valid consent: suspended,
     * expired, revoked and denied.
     */
    private final boolean waitingForRemoveData;

    /**
     * True for the three states that call for asking the guest for new consent.
     */
    private final boolean incompleteConsentData;

    //-----------------------------------------------------------------------------
    //-----------------------------Constructors------------------------------------
    //-----------------------------------------------------------------------------

    PersonalDataConsent(boolean visible,
                        boolean groupOperationsAllowed,
                        boolean waitingForRemoveData,
                        boolean incompleteConsentData,
                        @NotNull String name,
                        @NotNull String description) {

        this.visible = visible;
        this.groupOperationsAllowed = groupOperationsAllowed;
        this.waitingForRemoveData = waitingForRemoveData;
        this.incompleteConsentData = incompleteConsentData;

        // Checks the constant's identifier from name(), not the display name argument; an overlong
        // identifier makes the enum fail to initialise.
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Too long enum name: %s.%s", getClass().getSimpleName(), name());
        }
    }

    //-----------------------------------------------------------------------------
    //--------------------------------Public methods-------------------------------
    //-----------------------------------------------------------------------------

    public boolean isVisible() {
        return visible;
    }

    public boolean isGroupOperationsAllowed() {
        return groupOperationsAllowed;
    }

    public boolean isWaitingForRemoveData() {
        return waitingForRemoveData;
    }

    public boolean isIncompleteConsentData() {
        return incompleteConsentData;
    }

    /**
     * Возвращает состояние согласия на обработку персональных данных.
     */
    @NotNull
    public static PersonalDataConsent of(@NotNull Date now, @NotNull Customer customer) {
        // The result depends on now, so the same customer can move from VALID_CONSENT to
        // EXPIRED_CONSENT as time passes without any field changing.
        return of(now,
                customer.getPersonalDataConsent(),
                customer.getPersonalDataStatus(),
                customer.getConsentDateFrom(),
                customer.getConsentDateTo(),
                customer.getProcessingDateFrom(),
                customer.getProcessingDateTo());
    }

    /**
     * Checks run in a fixed order: the storage status wins over everything, then malformed
     * periods, then the flag alone when no period is set, then whichever single period is present.
     */
    public static PersonalDataConsent of(@NotNull Date now,
            @Nullable Boolean personalDataConsent,
            @NotNull PersonalDataStatus personalDataStatus,
            @Nullable Date personalDataConsentDateFrom,
            @Nullable Date personalDataConsentDateTo,
            @Nullable Date personalDataProcessingDateFrom,
            @Nullable Date personalDataProcessingDateTo) {

        // NONE is mapped to ANONYMIZED as well, so a guest without stored data never reaches the
        // date checks.
        if (personalDataStatus == PersonalDataStatus.ANONYMIZED || personalDataStatus == PersonalDataStatus.NONE) {
            return ANONYMIZED;
        }

        // если установлена только одна из двух дат (в любом) периоде => нарушено условие - Дата начала согласия/обработки ПД и Дата конца согласия/обработки ПД имеют одинаковую заполненность
        if (personalDataConsentDateFrom == null ^ personalDataConsentDateTo == null ||
                personalDataProcessingDateFrom == null ^ personalDataProcessingDateTo ==null) {
            // For example, a consent start with a null consent end gives INVALID whatever the flag
            // is.
            return INVALID;
        }

        boolean personalDataConsentDatesSet = personalDataConsentDateFrom != null && personalDataConsentDateTo != null;
        boolean personalDataProcessingDatesSet = personalDataProcessingDateFrom != null && personalDataProcessingDateTo != null;

        // With no period at all the flag decides: null means consent was never recorded, true
        // means consent without a term.
        if (!personalDataConsentDatesSet && !personalDataProcessingDatesSet) {
            if (personalDataConsent == null) return MISSING_CONSENT_FLAG;
            return personalDataConsent ? MISSING_CONSENT_DATES : DENIED_CONSENT;
        }

        // The consent and processing periods are mutually exclusive, so having both is
        // inconsistent.
        if (personalDataConsentDatesSet && personalDataProcessingDatesSet) {
            return INVALID;
        }

        if (personalDataProcessingDatesSet) {
            // An explicit false overrides the processing period, while null and true both fall
            // through to the date check.
            if (Objects.equals(personalDataConsent, Boolean.FALSE)) {
                return DENIED_CONSENT;
            }

            // With a processing period from day 10 to day 20, now on day 15 gives
            // AWAITING_CONSENT_PROCESSING, day 25 gives SUSPENDED_PROCESSING, and day 5 falls
            // through to INVALID because processing has not started.
            if (DateUtils.isAfterOrEqual(now, personalDataProcessingDateFrom)) {
                return DateUtils.isBefore(now, personalDataProcessingDateTo)
                        ? AWAITING_CONSENT_PROCESSING
                        : SUSPENDED_PROCESSING;
            }

            return INVALID;
        }

        if (personalDataConsentDatesSet) {
            // Unlike the processing branch, a consent term without a flag is treated as
            // inconsistent.
            if (personalDataConsent == null) {
                return INVALID;
            }

            // A consent term with the flag false reads as revoked, whereas false with no period at
            // all means denied.
            if (!personalDataConsent) {
                return REVOKED_CONSENT;
            }

            // Same window logic: with a consent period from day 10 to day 20, day 15 gives
            // VALID_CONSENT, day 25 gives EXPIRED_CONSENT, and day 5 gives INVALID.
            if (DateUtils.isAfterOrEqual(now, personalDataConsentDateFrom)) {
                return DateUtils.isBefore(now, personalDataConsentDateTo)
                        ? VALID_CONSENT
                        : EXPIRED_CONSENT;
            }

            return INVALID;
        }

        return INVALID;
    }
}
