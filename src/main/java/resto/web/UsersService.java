/*
 * Serves the remote "users" operations for creating, updating and deleting users and discount
 * cards, and for generating PIN codes. For a new or changed user, the submitted password hash is
 * re-encoded, an empty GLN is cleared to null and, outside a chain server, the user is bound to
 * the local RMS department. UserValidator then checks the user, and EntityUtil persists it only on
 * SUCCESS, after which a BackEvents notification is fired. Validation failures come back inside
 * the returned info rather than as exceptions, while users flagged as system are rejected with an
 * IllegalArgumentException.
 */
package resto.web;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.employees.UserValidator;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.systems.EdiSystem;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.front.UserValidationType;
import resto.front.UserWithValidationInfo;
import resto.front.card.DiscountCard;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.RemoteService;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.Exceptions;
import resto.utils.PinCodeGenerator;

@RemoteService(name = "users")
public class UsersService {

    @Op
    public static UserWithValidationInfo createUser(@NotNull @Arg("user") ByValue<User> user) {
        User newUser = user.value();  // Not original!!!
        if(newUser.isSystem()) {
            throw Exceptions.illegalArgument("Cannot create new user %s with 'system' attribute", user.value());
        }

        String sha1PasswordHash = newUser.getPasswordHash();
        // The incoming value is the client's SHA-1 hash; passing it through encodeSha1 before
        // validation means what gets saved is the encoder's output, not the raw client hash.
        newUser.setPasswordHash(RestoPasswordEncoder.encodeSha1(sha1PasswordHash));

        filterEmptyStrings(newUser);
        initUserDepartmentsInRms(newUser);
        // A fresh external PIN is assigned on every create, before validation, so the validator
        // sees the final value.
        newUser.setExternalPin(generateExternalPin());

        UserValidationInfo validationInfo = UserValidator.verifyUser(newUser);
        if (validationInfo.getType() == UserValidationType.SUCCESS) {
            // The wrapper is saved, not the copy, and newUser is replaced by the persisted entity
            // returned; on a failed validation the unsaved copy is returned with the failing info.
            newUser = EntityUtil.saveEntity(user);
            BackEvents.fireUserCreated(newUser);
        }

        return new UserWithValidationInfo(newUser, validationInfo);
    }

    @Op
    public static UserWithValidationInfo updateUser(@NotNull @Arg("user") ByValue<User> user) {
        User originalUser = EntityUtil.getOriginalEntity(user);
        assert originalUser != null;

        User newUser = user.value();  // Not original!!!
        // An empty hash means the password was not changed, so the stored hash of the original
        // entity is kept instead of re-encoding an empty string.
        if (newUser.getPasswordHash().isEmpty()) {
            newUser.setPasswordHash(originalUser.getPasswordHash());
        } else {
            String sha1PasswordHash = newUser.getPasswordHash();
            newUser.setPasswordHash(RestoPasswordEncoder.encodeSha1(sha1PasswordHash));
        }

        filterEmptyStrings(newUser);
        // For store and franchise-group users, only the fields below are copied onto the original
        // entity between updating() and update(); no validation runs and the result is always
        // SUCCESS.
        if (originalUser.isRepresentsStore() || originalUser.isRepresentsFranchiseConnectionGroup()) {
            // Только для таких юзеров владельцу разрешено менять следующие поля.
            originalUser.updating();

            originalUser.setAddress(newUser.getAddress());
            originalUser.setEmail(newUser.getEmail());
            originalUser.setPriceCategory(newUser.getPriceCategory());
            originalUser.setCode(newUser.getCode());

            originalUser.setClient(newUser.isClient());
            originalUser.setUsePriceList(newUser.getUsePriceList());

            originalUser.setDeviationAction(newUser.getDeviationActionRaw());
            originalUser.setPassportInfo(newUser.getPassportInfo());
            originalUser.setPaymentDelay(newUser.getPaymentDelay());
            originalUser.setPaymentWeekday(newUser.getPaymentWeekday());

            originalUser.setDontAllowOperationsWithoutCard(newUser.isDontAllowOperationsWithoutCard());

            originalUser.update();
            BackEvents.fireUserUpdated(newUser);
            return new UserWithValidationInfo(originalUser, new UserValidationInfo(UserValidationType.SUCCESS, null));
        } else {
            // The system check applies only in this branch; the store or franchise-group branch
            // above returns before reaching it.
            if (originalUser.isSystem()) {
                throw Exceptions.illegalArgument("Cannot update 'system' user %s", newUser);
            }

            // Switching the EDI system is allowed only when the old system has no incomplete
            // orders for this seller; otherwise assertNoPendingOrders throws.
            if (!Objects.equals(originalUser.getEdiSystem(), newUser.getEdiSystem())) {
                assertNoPendingOrders(originalUser.getEdiSystem(), newUser);
            }

            // Departments are assigned only when a non-employee becomes an employee, so existing
            // employees keep their current department settings.
            if (!originalUser.isEmployee() && newUser.isEmployee()) {  // приём на работу, восстановление и т.п.
                initUserDepartmentsInRms(newUser);
            }

            UserValidationInfo validationInfo = UserValidator.verifyUser(newUser);
            if (validationInfo.getType() == UserValidationType.SUCCESS) {
                EntityUtil.updateEntity(user);
                BackEvents.fireUserUpdated(newUser);
            }

            return new UserWithValidationInfo(newUser, validationInfo);
        }
    }

    @Transactional
    private static void assertNoPendingOrders(@NotNull EdiSystem ediSystem, @NotNull User seller) {
        EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        Collection<EdiOrderDocument> documents = ediDocumentsDao.getOrdersNotComplete(ediSystem, seller);
        if (!documents.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.EdiSystemSwitchingNotAllowed, ediSystem.getName(), documents.size());
        }
    }

    private static void initUserDepartmentsInRms(User newUser) {
        // On a chain server department assignment is left as submitted; only a single-RMS server
        // binds the user to its own department.
        if (ServerInstance.isChain()) {
            return;
        }

        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        DepartmentEntity thisDepartment = replicationDao.getRmsDepartment();
        // The same RMS department becomes the only assigned department, the preferred one and the
        // only responsibility department.
        newUser.setAssignedDepartments(Collections.singleton(thisDepartment));
        newUser.setPreferredDepartment(thisDepartment);
        newUser.setResponsibilityDepartments(Collections.singleton(thisDepartment));
    }

    @Op
    public static void updateUsers(@NotNull @Arg("users") List<ByValue<User>> users) {
        // Each user goes through updateUser on its own; the returned validation infos are
        // discarded, and an exception from one user stops the loop for the rest.
        users.forEach(UsersService::updateUser);
    }

    @Op
    public static UserValidationInfo setUserDeleted(@NotNull @Arg("user") User user, @Arg("deleted") boolean deleted) {
        if(user.isSystem()) {
            throw Exceptions.illegalArgument("Cannot delete 'system' user %s", user);
        }

        // Only restoring (deleted == false) is validated by verifyDeletedUser; deleting needs no
        // check, and a failed restore returns the info without changing the flag or firing an
        // event.
        if (!deleted) {
            UserValidationInfo validationInfo = UserValidator.verifyDeletedUser(user);
            if (validationInfo.getType() != UserValidationType.SUCCESS) {
                return validationInfo;
            }
        }

        user.setDeleted(deleted);

        BackEvents.fireUserDeleted(user, deleted);
        return new UserValidationInfo(UserValidationType.SUCCESS);
    }

    @Op
    public static DiscountCard createDiscountCard(@Arg("card") ByValue<DiscountCard> card) {
        // saveEntity returns the stored card, which is both announced by the event and returned to
        // the caller.
        DiscountCard newCard = EntityUtil.saveEntity(card);
        BackEvents.fireDiscountCardCreated(newCard);
        return newCard;
    }

    @Op
    public static void updateDiscountCard(@Arg("card") ByValue<DiscountCard> card) {
        EntityUtil.updateEntity(card);
        BackEvents.fireDiscountCardUpdated(card.value());
    }

    @Op
    public static void deleteDiscountCard(@Arg("card") DiscountCard card) {
        card.markDeleted();
        BackEvents.fireDiscountCardDeleted(card);
    }

    @Op
    public static void deleteDiscountCards(@Arg("cards") List<DiscountCard> cards) {
        for (DiscountCard card : cards) {
            card.markDeleted();
            BackEvents.fireDiscountCardDeleted(card);
        }
    }

    @Op
    public static void undeleteDiscountCard(@Arg("card") DiscountCard card) {
        // Clears the deleted flag directly; unlike deletion, no event is fired here.
        card.setDeleted(false);
    }

    @Op
    public static String generatePinCode() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Collects the distinct non-empty PINs of all users, so the generator can avoid them; null
        // and "" are both filtered by StringUtils.isEmpty.
        List<String> existingPins = RestoServiceLocator.get(EntityManager.class).getAll(User.class).stream()
                .map(User::getPin)
                .filter(pin -> !StringUtils.isEmpty(pin))
                .distinct()
                .collect(Collectors.toList());

        try {
            int minimalPinLength = em.getSingleton(CafeSetup.class).getMinimalPinLength();
            // Minimal length comes from the CafeSetup singleton, and the partial-equals comparator
            // is used for conflicts; a RestoException from the generator is turned into a
            // displayable message below.
            PinCodeGenerator generator = new PinCodeGenerator(existingPins, PinCodeGenerator.WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR, true, minimalPinLength);
            return generator.generatePin();
        } catch (RestoException e) {
            throw DisplayableException.message(RestoServerResources.UnableToGeneratePinCodeErrorMessage).cause(e);
        }
    }

    @Op
    public static String generateExternalPin() {

        List<String> existingExternalPins = RestoServiceLocator.get(EntityManager.class).getAll(User.class).stream()
                .map(User::getExternalPin)
                .filter(pin -> !StringUtils.isEmpty(pin))
                .distinct()
                .collect(Collectors.toList());

        // External PINs are compared with the fully-equals comparator and a fixed length argument
        // of 4, unlike the configurable minimum used for regular PINs.
        PinCodeGenerator generator = new PinCodeGenerator(existingExternalPins, PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 4);
        return generator.generatePin();
    }

    /**
     * Only the GLN is normalised: null or "" becomes null, while a value such as " " stays as it
     * is because isEmpty does not trim.
     */
    private static void filterEmptyStrings(@NotNull final User user) {

        if (StringUtils.isEmpty(user.getGln())) {
            user.setGln(null);
        }
    }
}
