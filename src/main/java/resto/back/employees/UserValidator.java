/*
 * Validates one user record before it is accepted: employee main role, minimum PIN length, a
 * birthday not in the future, GLN format and uniqueness, and then a scan of every other user for
 * clashing PINs, names, codes, logins and auth card numbers. Each check returns at the first
 * failure, so a result carries at most one problem. The user list, its non-deleted subset, the
 * corporation-wide PIN flag and the minimal PIN length are each read on first use and then kept
 * for the instance's lifetime, so one instance validates against a single snapshot. The static
 * helpers build a new instance per call, while checkActiveUsers reuses one instance across a
 * parallel stream.
 */
package resto.back.employees;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.employees.dao.UsersDao;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.edi.GlnHelper;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.front.UserValidationType;
import resto.front.card.Card;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.PinCodeComparatorResult;
import resto.utils.PinCodeGenerator;

/**
 * Помогает валидировать пользователя принятия в него изменения в корпорации и в заведении
 */
public class UserValidator {
    /**
     * All users, deleted ones included, read once by getAllUsers and never refreshed for this
     * instance.
     */
    private List<User> allUsers;
    /**
     * Filtered from allUsers, so both lists come from the same snapshot.
     */
    private List<User> allNotDeletedUsers;
    /**
     * Wrapper types here and in minPinLength: null means the value has not been read yet.
     */
    private Boolean pinMustBeCorporationUnique;
    private Integer minPinLength;
    /**
     * Name cache keyed by user; a concurrent map because checkActiveUsers calls verifyUser from
     * parallel stream threads.
     */
    private final ConcurrentMap<User, String> userNames = Maps.newConcurrentMap();

    /**
     * Synchronized so that concurrent callers from checkActiveUsers load the list only once and
     * all see the same instance.
     */
    private synchronized List<User> getAllUsers() {
        if (this.allUsers == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            this.allUsers = em.getAllCopy(User.class);
        }

        return this.allUsers;
    }

    private synchronized List<User> getAllNotDeletedUsers() {
        if (this.allNotDeletedUsers == null) {
            List<User> users = this.getAllUsers();
            // Kept in list order; checkActiveUsers streams this list and may further narrow it by
            // department.
            this.allNotDeletedUsers = users.stream().filter((u) -> !u.isDeleted()).collect(Collectors.toList());
        }

        return this.allNotDeletedUsers;
    }

    private synchronized boolean isPinMustBeCorporationUniquePropertyOn() {
        if (this.pinMustBeCorporationUnique == null) {
            // Read once per instance; later changes of the property do not affect an instance that
            // has already read it.
            this.pinMustBeCorporationUnique = RestoServiceLocator.get(RestoProperties.class).pinMustBeCorporationUnique();
        }

        return this.pinMustBeCorporationUnique;
    }

    private synchronized int getMinPinLength() {
        if (this.minPinLength == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The value is unboxed on return, so a setup returning null would fail here on first
            // use.
            this.minPinLength = em.getSingleton(CafeSetup.class).getMinimalPinLength();
        }

        return this.minPinLength;
    }

    /**
     * Not synchronized: two threads may both miss, both call getName and both put, and the later
     * put simply overwrites the entry.
     */
    private String getUserName(User user) {
        String userName = this.userNames.get(user);
        if (userName == null) {
            userName = user.getName();
            this.userNames.put(user, userName);
        }

        return userName;
    }

    /**
     * Валидация пользователя на корректность данных.
     *
     * @param user          пользователь, который необходимо провалидировать
     * @param skipIfDeleted флаг, специфицирующий, что если пользователь уже удалён, то его не нужно валидировать;
     *                      используется при пакетной валидации пользователей — неудалённых проверяем, а удалённых не проверяем
     */
    public @NotNull UserValidationInfo verifyUser(@NotNull User user, boolean skipIfDeleted) {
        // With the flag set, a deleted user passes without any check; checkActiveUsers and the
        // one-argument verifyUser use this mode.
        if (skipIfDeleted && user.isDeleted()) {
            return new UserValidationInfo(UserValidationType.SUCCESS);
        }

        // Only users marked as employees need a main role; other users skip this check.
        if (user.isEmployee() && user.getMainRole() == null) {
            return new UserValidationInfo(UserValidationType.EMPLOYEE_MAIN_ROLE_IS_NULL,
                    String.format(LocalizationUtil.getMessage(RestoServerResources.EmployeeMainRoleIsNullErrorMessage),
                            this.getUserName(user)));
        }

        int minimalPinLength = this.getMinPinLength();
        String userPin = user.getPin();
        // An absent or blank PIN skips the length rule; with a minimum of 4, "123" fails and
        // "1234" passes.
        if (StringUtils.hasText(userPin) && userPin.length() < minimalPinLength) {
            return new UserValidationInfo(UserValidationType.PIN_CODE_TOO_SHORT,
                    LocalizationUtil.getMessage(
                            RestoServerResources.UserPanelAdditionalPinCodeTooSmallErrorMessage,
                            minimalPinLength
                    ));
        }

        String userName = this.getUserName(user);

        //check user birthday
        final DateInfo bday = user.getBirthday();
        // Strictly after the current moment, so a birthday of today passes.
        if (bday != null && bday.toDate().after(new Date())) {
            return new UserValidationInfo(UserValidationType.BIRTHDAY_IN_THE_FUTURE_ERROR,
                    LocalizationUtil.getMessage(
                            RestoServerResources.UserBirthdayInFutureError,
                            userName,
                            DateUtils.DATE_FORMAT.format(bday.toDate())
                    ));
        }

        String gln = user.getGln();
        // A user without a GLN skips both the format check and the uniqueness lookup.
        if (gln != null) {
            if (!GlnHelper.isGlnValid(gln)) {
                return new UserValidationInfo(UserValidationType.BAD_GLN_FORMAT,
                        LocalizationUtil.getMessage(
                                RestoServerErrors.BadGlnFormat,
                                gln,
                                userName
                        ));
            }

            // Проверяем, что у нас такой GLN не встречается ни у кого больше
            final User existingUser = RestoServiceLocator.get(UsersDao.class).getUserByGln(gln);
            // A match with the same id is the user's own stored record, so editing a user keeps
            // its GLN without a conflict.
            if (existingUser != null && !existingUser.getId().equals(user.getId())) {
                return new UserValidationInfo(UserValidationType.GLN_NOT_UNIQUE_ERROR,
                        LocalizationUtil.getMessage(
                                RestoServerResources.GlnNotUniqueError,
                                gln,
                                this.getUserName(existingUser)
                        ));
            }
        }

        Card userAuthCard = user.getAuthCard();

        // The scan covers deleted users too; they are skipped only after the PIN comparison below.
        final List<User> userList = this.getAllUsers();
        final boolean isPinMustBeCorporationUnique = this.isPinMustBeCorporationUniquePropertyOn();

        for (final User currUser : userList) {
            // The user is skipped by id, so comparing with its own stored copy never reports a
            // clash.
            if (currUser.getId().equals(user.getId())) {
                continue;
            }

            final boolean hasDepartmentsInCommon = user.hasAssignedToDepartmentsIntersection(currUser);

            // PINs are compared with users sharing a department, or with every other user when the
            // property is on; because this runs before the deleted check, a deleted user's PIN
            // still blocks reuse.
            if (hasDepartmentsInCommon || isPinMustBeCorporationUnique) {
                UserValidationInfo pinValidationResult = validatePinsEquality(userPin, currUser.getPin());
                if (pinValidationResult != null) {
                    return pinValidationResult;
                }
            }

            if (currUser.isDeleted()) {
                continue;
            }

            // если имена не пустые и совпадают - вот эт ошибочка
            final String currUserName = this.getUserName(currUser);
            // Names and codes are compared with every non-deleted user regardless of departments;
            // the match is exact and case-sensitive, and blank values never clash.
            if (StringUtils.hasText(currUserName) && StringUtils.hasText(userName) && currUserName.equals(userName)) {
                return new UserValidationInfo(UserValidationType.USER_NAME_NOT_UNIQUE_ERROR,
                        LocalizationUtil.getMessage(
                                RestoServerResources.UserPanelMainUserNameAlreadyExistsErrorMessage
                        ));
            }

            // если коды не пустые и совпадают - опять ошибочка
            if (StringUtils.hasText(currUser.getCode()) && StringUtils.hasText(user.getCode()) && currUser.getCode().equals(user.getCode())) {
                return new UserValidationInfo(UserValidationType.CODE_NOT_UNIQUE_ERROR,
                        LocalizationUtil.getMessage(
                                RestoServerResources.UserCodeNotUnique,
                                user.getCode()
                        ));
            }

            // Логин и карта должны быть уникальны в пределах общих подразделений
            if (hasDepartmentsInCommon) {
                // если логины не пустые и совпадают - тоже нельзя
                if (StringUtils.hasText(currUser.getLoginName()) && StringUtils.hasText(user.getLoginName())&& currUser.getLoginName().equals(user.getLoginName())) {
                    // Logins are compared only within shared departments, so the same login may
                    // exist in unrelated departments.
                    return new UserValidationInfo(UserValidationType.LOGIN_NOT_UNIQUE_ERROR,
                            LocalizationUtil.getMessage(
                                    RestoServerResources.UserPanelAdditionalEnterAnotherUserNameErrorMessage
                            ));
                }

                // A card clash needs both users to have an auth card and both slips to be
                // non-blank and equal.
                final Card currUserAuthCard = currUser.getAuthCard();
                if (userAuthCard != null && currUserAuthCard != null) {
                    final String userCard = userAuthCard.getSlip();
                    final String currUserCard = currUserAuthCard.getSlip();

                    // если номера карт не пустые и совпадают - тоже нельзя
                    if (StringUtils.hasText(userCard) && StringUtils.hasText(currUserCard) && userCard.equals(currUserCard)) {
                        return new UserValidationInfo(UserValidationType.CARD_NUMBER_NOT_UNIQUE_ERROR,
                                LocalizationUtil.getMessage(
                                        RestoServerResources.UserPanelAdditionalCardNumberAlreadyExistsErrorMessage
                                ));
                    }
                }
            }
        }

        // Reached only when no other user produced a conflict.
        return new UserValidationInfo(UserValidationType.SUCCESS);
    }

    /**
     * Валидация пользователя; удалённый пользователь считается корректным.
     *
     * @param user пользователь, который необходимо провалидировать
     */
    public static @NotNull UserValidationInfo verifyUser(@NotNull User user) {
        // A new instance per call, so each call reloads the full user list and settings.
        final UserValidator validator = new UserValidator();
        return validator.verifyUser(user, true);
    }

    /**
     * Валидация пользователя, в том числе удалённого.
     *
     * @param user пользователь, который необходимо провалидировать
     */
    public static @NotNull UserValidationInfo verifyDeletedUser(@NotNull User user) {
        // Passing false validates the user even when it is marked deleted.
        final UserValidator validator = new UserValidator();
        return validator.verifyUser(user, false);
    }

    /**
     * Проверка даты начала действия тарифа сотрудника.
     * Бросает DisplayableException, если дата не входит в учётный период.
     */
    public static void checkPaymentSetting(Date dateFrom) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Throws with the formatted date and the period start so the message can show both;
        // returns normally when the date is inside the period.
        if (!em.isInPeriod(dateFrom)) {
            throw DisplayableException.error(RestoServerErrors.Employee_tariff_date_is_out_of_accounting_period,
                    DateUtils.DATE_FORMAT.format(dateFrom), em.getPeriodStartDate());
        }
    }

    /**
     * Проверка на корректность списка не удалённых сотрудников.
     * Возвращает мапу сотрудников, не прошедших валидацию, с результатом проверки.
     *
     * @param department - подразделение, если null, то проверяем всех сотрудников
     */
    public Map<User, UserValidationInfo> checkActiveUsers(@Nullable DepartmentEntity department) {
        // verifyUser runs for each user on parallel worker threads, which is why the caches are
        // synchronized or concurrent.
        Stream<User> users = this.getAllNotDeletedUsers().parallelStream();
        if (department != null) {
            users = users.filter(u -> u.isAssignedToDepartment(department));
        }

        final RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        // The locale is read once on the calling thread and captured by the lambda, so every
        // worker produces messages in the session's locale; a missing session or locale fails here
        // with a NullPointerException.
        final Locale locale = Objects.requireNonNull(TerminalSessionImpl.get()).getLocale();
        Objects.requireNonNull(locale);
        return users
                .map(u -> {
                    // The current locale is set for each verification, and afterwards it is set
                    // back to the accessor's default locale, not to whatever current locale was
                    // set before.
                    final Locale oldLocale = messageSourceAccessor.getDefaultLocale();
                    messageSourceAccessor.setCurrentLocale(locale);
                    try {
                        // skipIfDeleted is true, although the source list already holds only
                        // non-deleted users.
                        return new ImmutablePair<>(u, this.verifyUser(u, true));
                    } finally {
                        messageSourceAccessor.setCurrentLocale(oldLocale);
                    }
                })
                .filter(p -> p.getValue().getType() != UserValidationType.SUCCESS)
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    @Nullable
    public static UserValidationInfo validatePinsEquality(String pin1, String pin2) {
        // The comparator yields full equality, partial equality or another result; only the first
        // two are treated as conflicts.
        PinCodeComparatorResult comparatorResult = PinCodeGenerator.WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR.apply(pin1, pin2);

        if (comparatorResult == PinCodeComparatorResult.PIN_CODES_EQUALS) {
            return new UserValidationInfo(
                    UserValidationType.PIN_CODE_NOT_UNIQUE_ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalPinCodeAlreadyExistsErrorMessage)
            );
        } else if (comparatorResult == PinCodeComparatorResult.PART_OF_PIN_CODES_EQUALS) {
            return new UserValidationInfo(
                    UserValidationType.PART_OF_PIN_CODE_NOT_UNIQUE_ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.UserPanelAdditionalPartOfPinCodeNotUniqueErrorMessage)
            );
        } else {
            // Null signals no conflict; verifyUser then goes on to the remaining checks for that
            // user.
            return null;
        }
    }
}
