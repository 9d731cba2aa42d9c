package resto.front;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.employees.MedicalAnalysis;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.FfdAgentType;
import resto.back.store.pricelist.SupplierPriceList;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.JurPersonInfoHolder;
import resto.chain.corporation.JurPersonInfoHolderValidator;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.edi.systems.EdiSystem;
import resto.franchise.FranchiseOuterEntityType;
import resto.front.card.AuthCardInfo;
import resto.front.card.Card;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.pbx.PbxAuthorizationSettings;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.scripts.RestoUserDetailsService;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.HashUtils;
import resto.utils.Named;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithCode;
import resto.utils.WithPublicExternalData;
import resto.utils.time.WeekDays;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Loaded through PersistedEntityLoader. The names listed in ObsoleteFields are not declared as
 * fields in this class. The EdiSystem dependency matches the constructors, which fetch a
 * predefined EdiSystem entity.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"account","hoursPaid","fastFoodOrder","fastFoodOrder","department"})
@DependsOn(EdiSystem.class)
public class User extends SimplePermissionOwner implements Validatable, JurPersonInfoHolder, Conceptual, WithCode,
  WithSavedImage, WithPublicExternalData
{
    // Maps a user to its code. The code field starts as "" and its setter is annotated not-null,
    // so this function yields an empty string rather than null for a user that has no code.
    public final static Function<User, String> FUNCTION_CODE = user -> user.getCode();

    // Sorts users by main role first and then by the user itself, both through Named.COMPARATOR.
    // Two users that share a main role are therefore ordered by their own names, and users with
    // different main roles are grouped by those roles.
    public final static Comparator<User> GROUPED_COMPARATOR = (u1, u2) -> {
        int r = Named.COMPARATOR.compare(u1.getMainRole(), u2.getMainRole());
        return r != 0 ? r : Named.COMPARATOR.compare(u1, u2);
    };

    // Tests the employee flag alone. IS_EMPLOYEE_PREDICATE at the end of the class also excludes
    // deleted users and users that have no main role.
    public final static Predicate<User> PREDICATE_USER_IS_EMPLOYEE = user -> user.isEmployee();

    // Tests the supplier flag only; deleted users still match.
    public final static Predicate<User> PREDICATE_USER_IS_SUPPLIER = user -> user.isSupplier();

    // The stored value defaults to false. setSupplier assigns it without the updating()/update()
    // pair that setEmployee uses.
    @Updatable
    @DefaultBool(false)
    private boolean supplier;

    // Together with mainRole, this drives validateMainRole: a non-deleted employee must have a
    // main role, or validation reports an error.
    @Updatable
    @DefaultBool(false)
    private boolean employee;

    //Пользователь клиент
    @Updatable
    @DefaultBool(false)
    private boolean client;

    //Пользователь-заглушка для обозначения плагина
    @Updatable
    @DefaultBool(false)
    private boolean pluginUser;

    //Системный пользователь
    @DefaultBool(false)
    private boolean system;

    // Serves as the login when loginName is blank; see getLoginNameOrCode.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String code = "";

    // Kept separately from roles. init and setRoleExternal also add the main role to roles,
    // addRole refuses it, and setMainRole leaves roles untouched, so roles may or may not contain
    // the main role.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Updatable
    @Nullable
    private Role mainRole;

    // Starts empty and is replaced with a fresh set by init. getRoles hands out this same set, so
    // changes made through it bypass the duplicate and main-role checks in addRole.
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Set<Role> roles = new HashSet<>();

    // Starts at zero. setAdvance assigns it with no update notification.
    @Updatable
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal advance = BigDecimal.ZERO;

    // The plain pin is included by getAuthCardInfo, left out by getPublicAuthCardInfo, and hashed
    // by getPinHash.
    @Updatable
    private String pin; // pin-код пользователя

    // May be null: getSlipHash then falls back to an empty string, while getInfoText calls a
    // method on it directly.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Updatable
    private Card authCard;

    // Имя пользователя (логин) при авторизации. Если пустое, вместо него используется код.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String loginName = "";

    // Хэш пароля для авторизации.
    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String passwordHash = "";

    @Updatable
    @DefaultNull
    private String externalPin;

    @DefaultNull
    @Updatable
    private String firstName;

    @DefaultNull
    @Updatable
    private String middleName;

    @DefaultNull
    @Updatable
    private String lastName;

    @DefaultNull
    @Updatable
    private String address;

    @DefaultNull
    @Updatable
    private String phone;

    @DefaultNull
    @Updatable
    private String cellPhone;

    @Updatable
    @DefaultNull
    @Nullable
    private PbxAuthorizationSettings pbxAuthorizationSettings;

    // The Java initializer gives new in-memory users NOT_SPECIFIED, even though the stored default
    // is null.
    @DefaultNull
    @Updatable
    private Gender gender = Gender.NOT_SPECIFIED;

    @DefaultNull
    @Updatable
    private String note;

    @DefaultNull
    @Updatable
    private String company;

    @DefaultNull
    @Updatable
    private String taxpayerIdNumber;

    @Updatable
    @DefaultNull
    @Nullable
    private String snils;

    @DefaultNull
    @Updatable
    private String accountingReasonCode;

    @DefaultNull
    @Updatable
    @Nullable
    private String gln;

    @DefaultNull
    @Updatable
    private String businessClassificationCode;

    @DefaultNull
    @Updatable
    private String economicActivityClassificationCode;

    @DefaultNull
    @Updatable
    private String bik;

    @DefaultNull
    @Updatable
    private String bank;

    @Updatable
    @DefaultNull
    @Nullable
    private String bankCity;

    @DefaultNull
    @Updatable
    private String settlementAccount;

    @DefaultNull
    @Updatable
    private String correspondentAccount;

    @DefaultNull
    @Updatable
    private String iban;

    @DefaultNull
    @Updatable
    private String swiftBic;

    @DefaultNull
    @Updatable
    private String registrationNumber;

    @DefaultNull
    @Updatable
    @Nullable
    private String legalAddress;

    @DefaultNull
    @Updatable
    private String actualAddress;

    @DefaultNull
    @Updatable
    private Account bankStatementCorrespondentAccount;

    @DefaultNull
    @Updatable
    private CashFlowCategory bankStatementCashFlowCategory;

    @Updatable
    @DefaultNull
    @Nullable
    private String licenseActivityType;

    //Дата трудоустройства
    @DefaultNull
    @Updatable
    private Date hireDate;

    @Updatable
    @DefaultNull
    private DateInfo activationDate;

    @Updatable
    @DefaultNull
    @OldName("diactivationDate")
    private DateInfo deactivationDate;

    ///Поле, указывающее причину блокировки логина пользователя
    @Updatable
    @DefaultNull
    private String blockReason;

    @Updatable
    @DefaultNull
    private DateInfo birthday;

    @DefaultNull
    @Updatable
    private String hireDocumentNumber;

    @Updatable
    @DefaultNull
    private String email;

    //Использовать ли прайс-лист поставщика
    @Updatable
    @DefaultBool(true)
    private Boolean usePriceList;

    @Updatable
    @DefaultNull
    @Nullable
    private Integer paymentDelay;

    @Updatable
    @DefaultNull
    @Nullable
    private WeekDays paymentWeekday;

    //Реакция на отклонение цены от прайс-листа поставщика
    @Updatable
    @DefaultNull
    private AllowableDeviationAction deviationAction = AllowableDeviationAction.DISABLE;

    //Разрешён ли ввод накладных с ингредиентами,
    //отсутствующими в прайс-листе поставщика
    @Updatable
    @DefaultBool(true)
    @Nullable
    private Boolean allowInvoiceIncomeNotInPriceList = true;

    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentEntity preferredDepartment;

    // null means a global user, assigned to every department. An empty set means a user assigned
    // to none: isAssignedToDepartment then returns false, and getAnyDepartment returns null just
    // as it does for a global user.
    @Updatable
    @Nullable
    private Set<DepartmentEntity> assignedToDepartments;

    // Kept as a private copy by its setter and exposed only as a read-only view, or as null.
    @DefaultNull
    @Updatable
    @Nullable
    private Set<DepartmentEntity> responsibilityDepartments;

    // An explicit legal person. evaluateJurPerson falls back to the departments only when this is
    // null.
    @Updatable
    @DefaultNull
    @Nullable
    private JurPerson jurPerson;

    @Updatable
    @DefaultBool(true)
    private boolean dontAllowOperationsWithoutCard = true;

    @Updatable
    @DefaultNull
    private PassportInfo passportInfo;

    @Updatable
    @DefaultBool(false)
    private boolean representsStore;

    @Updatable
    @DefaultBool(false)
    private boolean representsFranchiseConnectionGroup;

    @Updatable
    @DefaultNull
    @Nullable
    private Guid representedFranchiseOuterEntityId;

    @Updatable
    @DefaultNull
    @Nullable
    private FranchiseOuterEntityType representedFranchiseOuterEntityType;

    // Final and returned directly by getProperties, so callers read and change this map in place.
    @Deprecated
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<String, String> properties = new HashMap<>();

    @Updatable
    @DefaultNull
    @Nullable
    private ClientPriceCategory priceCategory;

    @Updatable
    @DefaultNull
    @Nullable
    private Conception conception;

    @Updatable
    @DefaultNull
    @Nullable
    private SavedImageInfo photo;

    @Updatable
    @DefaultNull
    @Nullable
    private SupplierType supplierType;

    @DefaultNull
    @Updatable
    @Nullable
    private FfdAgentType ffdAgentType;

    @DefaultNull
    @Updatable
    private Set<MedicalAnalysis> medicalAnalysis;

    @Updatable
    @DefaultNull
    @Nullable
    private CookingPlaceType cookWorkPlace;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiSystem ediSystem;

    @Updatable
    @DefaultNull
    @Nullable
    private Date fireDate;

    @Updatable
    @DefaultNull
    @Nullable
    private Integer eulaLastAcceptedVersion;

    @Updatable
    @DefaultNull
    @Nullable
    private Date eulaLastAcceptedDate;

    // Returned directly by getPublicExternalData, and checked by PublicExternalDataValidator
    // during validate.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData = Maps.newHashMap();

    // Does not consult the EntityManager, so ediSystem stays null until it is set. The Guid
    // constructors instead look up the predefined entity.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected User() {
        super();
        ediSystem = null;
    }

    // Requires an EntityManager to be registered with RestoServiceLocator, because initEdiSystem
    // fetches the default EdiSystem from it.
    public User(Guid id) {
        super(id);
        ediSystem = initEdiSystem();
    }

    public User(Guid id, @org.jetbrains.annotations.NotNull String name) {
        super(id, name);
        ediSystem = initEdiSystem();
    }

    // Unlike the Guid and Guid-plus-name constructors, this one does not assign ediSystem. Only
    // the full constructor below fills it in, through init.
    public User(Guid id, @org.jetbrains.annotations.NotNull LocalizedMessages resourceId) {
        super(id, resourceId);
    }

    // Delegates to the (id, name) constructor, which already looks up ediSystem; init then assigns
    // it again. save() runs last, so the stored entity already has its role, pin, card and type
    // flags.
    public User(Guid id, String name, @Nullable Role role,
                @Nullable String pin, @Nullable Card authCard,
                boolean isSupplier, boolean isClient, boolean isEmployee, boolean system) {
        this(id, name);
        init(role, pin, authCard, isSupplier, isClient, isEmployee, system);
        save();
    }

    // Same sequence as the name-based constructor: base construction, then init, then save(). init
    // is the step that fills ediSystem here.
    public User(Guid id, LocalizedMessages resourceId, @Nullable Role role,
                @Nullable String pin, @Nullable Card authCard,
                boolean isSupplier, boolean isClient, boolean isEmployee, boolean system) {
        this(id, resourceId);
        init(role, pin, authCard, isSupplier, isClient, isEmployee, system);
        save();
    }

    // Fetches the EdiSystem registered under PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID
    // through getStrict.
    @org.jetbrains.annotations.NotNull
    private static EdiSystem initEdiSystem() {
        EntityManager manager = RestoServiceLocator.get(EntityManager.class);
        return manager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
    }

    // Replaces roles with a new set holding just the given role, or with an empty set when role is
    // null. Right after construction, the main role is therefore also the only member of roles.
    private void init(@Nullable Role role, @Nullable String pin, @Nullable Card authCard,
                      boolean isSupplier, boolean isClient, boolean isEmployee, boolean system) {
        this.mainRole = role;
        this.pin = pin;
        this.authCard = authCard;
        this.supplier = isSupplier;
        this.client = isClient;
        this.employee = isEmployee;
        this.system = system;
        this.roles = new HashSet<>();
        if (role != null) {
            roles.add(role);
        }
        this.ediSystem = initEdiSystem();
    }

    // Sets the code after the name-based construction. This constructor does not call save().
    public User(Guid id, String name, @org.jetbrains.annotations.NotNull String code) {
        this(id, name);
        this.code = code;
    }

    // ORs together the flag for each requested type, so the user matches if any one flag is set.
    // For example, (SUPPLIER, CLIENT) on a client-only user gives false, then true. An empty
    // argument list returns false. The loop never stops early, so an unhandled type throws even
    // when an earlier type has already matched.
    public boolean isInstanceOfAnyType(@org.jetbrains.annotations.NotNull UserType... types) {
        boolean matches = false;
        for (UserType type : types) {
            switch (type) {
                case SUPPLIER: {
                    matches |= isSupplier();
                    break;
                }
                case EMPLOYEE: {
                    matches |= isEmployee();
                    break;
                }
                case CLIENT: {
                    matches |= isClient();
                    break;
                }
                case PLUGIN_USER: {
                    matches |= isPluginUser();
                    break;
                }
                case SYSTEM: {
                    matches |= isSystem();
                    break;
                }
                case INTERNAL_STORE: {
                    matches |= isRepresentsStore();
                    break;
                }
                case CONNECTION_GROUP: {
                    matches |= isRepresentsFranchiseConnectionGroup();
                    break;
                }
                default: {
                    throw RestoException.format("User type not implemented: %s", type);
                }
            }
        }
        return matches;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setEmployee(boolean employee) {
        // Fires updating() before the change and update() after it; setSupplier and setClient
        // assign without these calls.
        updating();
        this.employee = employee;
        update();
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isPluginUser() {
        return pluginUser;
    }

    public void setPluginUser(boolean pluginUser) {
        this.pluginUser = pluginUser;
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@org.jetbrains.annotations.NotNull String code) {
        this.code = code;
    }

    // The set is built from the photo field only.
    @Override
    public Set<Guid> getImageIds() {
        return SavedImageUtil.makeImageIdSet(photo);
    }

    public Card getAuthCard() {
        return authCard;
    }

    @Nullable
    public Role getMainRole() {
        return mainRole;
    }

    // Returns null when there is no main role, instead of failing.
    @Nullable
    public String getMainRoleName() {
        return mainRole != null ? mainRole.getName() : null;
    }

    // Returns the live set, not a copy.
    @org.jetbrains.annotations.NotNull
    public Set<Role> getRoles() {
        return roles;
    }

    /**
     * Проверить наличие хотя бы одной роли из указанных у этого пользователя.
     *
     * @param rolesToCheck список ролей для проверки.
     *                     <code>null</code> означает, что проверка пропускается. <code>[]</code> означает, что проверка
     *                     всегда отрицательна. <code>[ mainRole ]</code> означает, что пользователь должен иметь
     *                     (помимо прочих) указанную роль. OR-логика, наличие любой роли считается успехом.
     * @return <code>false</code>, если нет (главной или дополнительной) роли
     */
    public boolean isAssignedToAnyRole(@Nullable Collection<Role> rolesToCheck) {
        // null skips the check and returns true. An empty collection gives false, because contains
        // fails and the collections are disjoint. Otherwise a match on either the main role or any
        // extra role is enough: for example, rolesToCheck [R] with main role R returns true even
        // if roles is empty.
        return rolesToCheck == null
                || rolesToCheck.contains(mainRole)
                || !Collections.disjoint(rolesToCheck, roles);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAdvance() {
        return advance;
    }

    // Assigns without update notification.
    public void setAdvance(@org.jetbrains.annotations.NotNull BigDecimal advance) {
        this.advance = advance;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    // isBlank treats null, "" and whitespace alike, so a loginName of "  " yields the code
    // instead.
    public @org.jetbrains.annotations.NotNull String getLoginNameOrCode() {
        return StringUtils.isBlank(this.loginName) ? this.code : this.loginName;
    }

    public @org.jetbrains.annotations.NotNull String getLoginName() {
        return loginName;
    }

    public void setLoginName(@org.jetbrains.annotations.NotNull String newLoginName) {
        updating();
        this.loginName = newLoginName;
        update();
    }

    public @org.jetbrains.annotations.NotNull String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(@org.jetbrains.annotations.NotNull String newPasswordHash) {
        updating();
        this.passwordHash = newPasswordHash;
        update();
    }

    // When database passwords are turned off in RestoProperties, an empty string is passed instead
    // of the stored hash. RestoUserDetailsService makes the final decision, given the raw
    // loginName rather than the code fallback.
    public @Nullable String getPasswordHashActive() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        String savedPasswordHash = properties.isAuthPasswordsDbEnabled()
                ? passwordHash
                : "";
        return RestoUserDetailsService.overrideSavedPasswordHash(loginName, savedPasswordHash);
    }

    public String getExternalPin() {
        return externalPin;
    }

    public void setExternalPin(String externalPin) {
        this.externalPin = externalPin;
    }

    /**
     * Описание карты авторизации с именем пользователя
     */
    public String getInfoText() {
        // Requires a non-null authCard, because the method is called on it directly.
        return authCard.getInfoText(getName());
    }

    // Resolution runs in a fixed order: this object's own denial, then its own allowance, then a
    // denial by the main role or any extra role, then an allowance by any of them. An own
    // allowance therefore beats a role denial. With no own setting, if the main role allows but an
    // extra role denies, the result is false. If nothing mentions the permission, the result is
    // false.
    @Override
    public boolean hasPermission(@Nullable Permission permission) {
        // пользователь не имеет право <-> хоть одна роль или доп.разрешение запрещают
        if (denied(permission)) return false;

        // пользователь имеет право <-> хоть одна роль или доп.разрешение разрешают
        if (allowed(permission)) return true;

        // если хоть одна из ролей запрещает, то невыполнено условие выше
        if (mainRole != null && mainRole.denied(permission)) return false;
        if (roles != null) {
            for (Role role : roles) {
                if (role.denied(permission)) return false;
            }
        }

        // если нет запрещающих условий и хоть одна из ролей разрешает, выполнено условие выше
        if (mainRole != null && mainRole.allowed(permission)) return true;
        if (roles != null) {
            for (Role role : roles) {
                if (role.allowed(permission)) return true;
            }
        }

        // нет ни разрешающих, ни запрещающих условий
        return false;
    }

    // Follows the same order as hasPermission, but runs checkResponsiblePermission first and uses
    // allowedWhereResponsible for the allowance steps. The denial steps still use plain denied.
    @Override
    public boolean hasPermissionWhereResponsible(Permission permission) {
        checkResponsiblePermission(permission);

        // пользователь не имеет право <-> хоть одна роль или доп.разрешение запрещают
        if (denied(permission)) return false;

        // пользователь имеет право <-> хоть одна роль или доп.разрешение разрешают
        if (allowedWhereResponsible(permission)) return true;

        // если хоть одна из ролей запрещает, то невыполнено условие выше
        if (mainRole != null && mainRole.denied(permission)) return false;
        for (Role role : roles) {
            if (role.denied(permission)) return false;
        }

        // если нет запрещающих условий и хоть одна из ролей разрешает, выполнено условие выше
        if (mainRole != null && mainRole.allowedWhereResponsible(permission)) return true;
        for (Role role : roles) {
            if (role.allowedWhereResponsible(permission)) return true;
        }

        // нет ни разрешающих, ни запрещающих условий
        return false;
    }

    // Does not touch roles: the previous main role stays in roles if it was there, and the new one
    // may also already be a member.
    public void setMainRole(@org.jetbrains.annotations.NotNull Role mainRole) {
        updating();
        this.mainRole = mainRole;
        update();
    }

    // Resets the user to exactly one role: the extra roles are cleared and the main role becomes
    // the only member of roles. The user's administrator flag is copied from that role. With null,
    // both the main role and roles end up empty, and the administrator flag is left as it was.
    public void setRoleExternal(@Nullable Role mainRole) {
        updating();
        roles.clear();
        this.mainRole = mainRole;
        if (mainRole != null) {
            roles.add(mainRole);
            setAdministrator(mainRole.isAdministrator());
        }
        update();
    }

    // Throws if the role is already present, or if it is the same object as the main role (an
    // identity check with ==). Otherwise it adds the role and calls update().
    public void addRole(@org.jetbrains.annotations.NotNull Role role) {
        if (roles.contains(role)) {
            throw RestoException.format("User already has role %s", role);
        }
        if (role == mainRole) {
            throw RestoException.format("%s is the main role of user", role);
        }
        roles.add(role);
        update();
    }

    // Throws when the role is not among the extra roles. Removing the main role from roles, where
    // init put it, leaves the mainRole field unchanged.
    public void removeRole(Role role) {
        if (!roles.contains(role)) {
            throw RestoException.format("User hasn't role %s", role);
        }
        roles.remove(role);
        update();
    }

    public boolean isDontAllowOperationsWithoutCard() {
        return dontAllowOperationsWithoutCard;
    }

    public void setDontAllowOperationsWithoutCard(boolean dontAllowOperationsWithoutCard) {
        this.dontAllowOperationsWithoutCard = dontAllowOperationsWithoutCard;
    }

    // Goes through the full hasPermission resolution, so role denials and own allowances apply
    // here too.
    public boolean isCanHaveOrders() {
        return hasPermission(Permission.CAN_HAVE_ORDERS);
    }

    // Hashes the plain pin with SHA-1 through HashUtils.
    public String getPinHash() {
        return HashUtils.sha1Hash(getPin());
    }

    // Carries the plain pin. getPublicAuthCardInfo builds the same object with a null pin.
    public AuthCardInfo getAuthCardInfo() {
        return new AuthCardInfo(getId(), getSlipHash(), getPin());
    }

    // Returns an empty string when no card is assigned, so both AuthCardInfo builders work for
    // users without a card.
    private String getSlipHash() {
        return getAuthCard() != null
                ? getAuthCard().getSlipHash()
                : "";
    }

    /**
     * Эта функция позволяет убрать пинкод из AuthCardInfo
     *
     * @return authCardInfo без pin'а
     */
    public AuthCardInfo getPublicAuthCardInfo() {
        return new AuthCardInfo(getId(), getSlipHash(), null);
    }

    public DateInfo getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(DateInfo activationDate) {
        updating();
        this.activationDate = activationDate;
        update();
    }

    public DateInfo getDeactivationDate() {
        return deactivationDate;
    }

    public void setDeactivationDate(DateInfo deactivationDate) {
        updating();
        this.deactivationDate = deactivationDate;
        update();
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        updating();
        this.blockReason = blockReason;
        update();
    }

    public DateInfo getBirthday() {
        return birthday;
    }

    public void setBirthday(DateInfo birthday) {
        updating();
        this.birthday = birthday;
        update();
    }

    /**
     * @return любой департамент, которому назначен этот пользователь, или null, если пользователь является глобальным
     * (не назначен ни одному департаменту)
     */
    @Nullable
    public DepartmentEntity getAnyDepartment() {
        // Returns null for both a global user and a user with an empty set. Otherwise it takes the
        // first element in HashSet iteration order, which is not a fixed choice among several
        // departments.
        return assignedToDepartments == null || assignedToDepartments.isEmpty()
                ? null
                : assignedToDepartments.iterator().next();
    }

    /**
     * Назначен ли пользователю указанный департамент.
     */
    public boolean isAssignedToDepartment(DepartmentEntity department) {
        // The null check must come first: a null set grants every department, while an empty set
        // grants none.
        if (assignedToDepartments == null) {
            // глобальный пользователь, назначен всем департаментам
            return true;
        }
        return assignedToDepartments.contains(department);
    }

    /**
     * Назначен ли пользователю <strong>хотя бы один</strong> департамент из указанных.
     */
    public boolean isAssignedToDepartments(@Nullable Iterable<DepartmentEntity> departments) {
        // A global user matches any input. A null departments argument also matches any user.
        // Otherwise one shared department is enough: with assigned {A} and departments [B, A], the
        // loop returns true at A. An empty departments list returns false for a non-global user.
        if (assignedToDepartments == null) {
            // глобальный пользователь, назначен всем департаментам
            return true;
        }
        if (departments == null) {
            // глобальный департамент, назначен всем пользователям
            return true;
        }
        // локальные пользователь и департаменты
        // проверить любое назначение
        for (DepartmentEntity dep : departments) {
            if (isAssignedToDepartment(dep)) return true;
        }
        return false;
    }

    /**
     * Есть ли у пользователь хоть что-то общее в назначении. Глобальный пользователь пересекается с любым.
     */
    public boolean hasAssignedToDepartmentsIntersection(@org.jetbrains.annotations.NotNull User user) {
        // Passes this user's set to the other user's check, so the result is true if either user
        // is global (null set) or if they share a department.
        return user.isAssignedToDepartments(assignedToDepartments);
    }

    @Nullable
    public Set<DepartmentEntity> getAssignedToDepartments() {
        // A read-only view over the stored set, not a snapshot, so later changes made through the
        // setter are not seen by old views only because the setter swaps in a new set.
        return assignedToDepartments != null
                ? Collections.unmodifiableSet(assignedToDepartments)
                : null;
    }

    /**
     * @param departments переданные сюда множество будет скопировано и не изменяется
     */
    public void setAssignedDepartments(@Nullable Set<? extends DepartmentEntity> departments) {
        // Stores a fresh HashSet, so later changes to the caller's set do not affect this user.
        // null makes the user global.
        updating();
        if (departments == null) {
            // глобальный пользователь
            assignedToDepartments = null;
        } else {
            assignedToDepartments = new HashSet<>(departments);
        }
        update();
    }

    public void setAuthCard(Card authCard) {
        updating();
        this.authCard = authCard;
        update();
    }

    // Builds one entry for each Permission constant, keyed by its name() and valued by the full
    // hasPermission result.
    public Map<String, Boolean> getAllPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        for (Permission permission : Permission.values()) {
            permissions.put(permission.name(), hasPermission(permission));
        }
        return permissions;
    }

    public PassportInfo getPassportInfo() {
        return passportInfo;
    }

    public void setPassportInfo(PassportInfo passportInfo) {
        updating();
        this.passportInfo = passportInfo;
        update();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        updating();
        this.firstName = firstName;
        update();
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        updating();
        this.middleName = middleName;
        update();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        updating();
        this.lastName = lastName;
        update();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Objects.equal is null-safe. Notifications fire only when the value actually changes;
        // setting the same address, or null over null, does nothing.
        if (!Objects.equal(this.address, address)) {
            updating();
            this.address = address;
            update();
        }
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        updating();
        this.phone = phone;
        update();
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        updating();
        this.cellPhone = cellPhone;
        update();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        updating();
        this.gender = gender;
        update();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        updating();
        this.note = note;
        update();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        updating();
        this.company = company;
        update();
    }

    @Override
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    @Override
    public void setAccountingReasonCode(String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    public void setGln(@Nullable String gln) {
        updating();
        this.gln = gln;
        update();
    }

    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    public void setTaxpayerIdNumber(String taxpayerIdNumber) {
        // Like setAddress, this skips updating() and update() when the new value equals the
        // current one.
        if (!Objects.equal(this.taxpayerIdNumber, taxpayerIdNumber)) {
            updating();
            this.taxpayerIdNumber = taxpayerIdNumber;
            update();
        }
    }

    @Nullable
    public String getSnils() {
        return snils;
    }

    public void setSnils(@Nullable String snils) {
        this.snils = snils;
    }

    public Date getHireDate() {
        return hireDate;
    }

    public void setHireDate(Date hireDate) {
        updating();
        this.hireDate = DateUtils.copyDate(hireDate);
        update();
    }

    public String getHireDocumentNumber() {
        return hireDocumentNumber;
    }

    public void setHireDocumentNumber(String hireDocumentNumber) {
        updating();
        this.hireDocumentNumber = hireDocumentNumber;
        update();
    }

    @Nullable
    public Date getFireDate() {
        return fireDate;
    }

    public void setFireDate(@Nullable Date fireDate) {
        this.fireDate = DateUtils.copyDate(fireDate);
    }

    public boolean isRepresentsStore() {
        return representsStore;
    }

    public void setRepresentsStore(boolean representsStore) {
        updating();
        this.representsStore = representsStore;
        update();
    }

    public boolean isRepresentsFranchiseConnectionGroup() {
        return representsFranchiseConnectionGroup;
    }

    public void setRepresentsFranchiseConnectionGroup(boolean representsFranchiseConnectionGroup) {
        updating();
        this.representsFranchiseConnectionGroup = representsFranchiseConnectionGroup;
        update();
    }

    @Nullable
    public Guid getRepresentedFranchiseOuterEntityId() {
        return representedFranchiseOuterEntityId;
    }

    public void setRepresentedFranchiseOuterEntityId(@Nullable Guid representedFranchiseOuterEntityId) {
        updating();
        this.representedFranchiseOuterEntityId = representedFranchiseOuterEntityId;
        update();
    }

    @Nullable
    public FranchiseOuterEntityType getRepresentedFranchiseOuterEntityType() {
        return representedFranchiseOuterEntityType;
    }

    public void setRepresentedFranchiseOuterEntityType(@Nullable FranchiseOuterEntityType representedFranchiseOuterEntityType) {
        updating();
        this.representedFranchiseOuterEntityType = representedFranchiseOuterEntityType;
        update();
    }

    // Returns the final map itself, so edits made through it change this user directly.
    @Deprecated
    @org.jetbrains.annotations.NotNull
    public Map<String, String> getProperties() {
        return properties;
    }

    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@Nullable ClientPriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    // Yields null for users that have no price category.
    public final static Function<User, ClientPriceCategory> PRICE_CATEGORY_FUNCTION = user -> user.getPriceCategory();

    @Override
    public String getBik() {
        return bik;
    }

    @Override
    public void setBik(String bik) {
        this.bik = bik;
    }

    @Override
    public String getBank() {
        return bank;
    }

    @Override
    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(String bankCity) {
        this.bankCity = bankCity;
    }

    @Override
    public String getSettlementAccount() {
        return settlementAccount;
    }

    @Override
    public void setSettlementAccount(String settlementAccount) {
        this.settlementAccount = settlementAccount;
    }

    @Override
    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    @Override
    public void setCorrespondentAccount(String correspondentAccount) {
        this.correspondentAccount = correspondentAccount;
    }

    @Override
    public String getIban() {
        return iban;
    }

    @Override
    public void setIban(String iban) {
        this.iban = iban;
    }

    @Override
    public String getSwiftBic() {
        return swiftBic;
    }

    @Override
    public void setSwiftBic(String swiftBic) {
        this.swiftBic = swiftBic;
    }

    @Override
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    @Override
    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    @Override
    public String getBusinessClassificationCode() {
        return businessClassificationCode;
    }

    @Override
    public void setBusinessClassificationCode(String businessClassificationCode) {
        this.businessClassificationCode = businessClassificationCode;
    }

    @Override
    public String getEconomicActivityClassificationCode() {
        return economicActivityClassificationCode;
    }

    @Override
    public void setEconomicActivityClassificationCode(String economicActivityClassificationCode) {
        this.economicActivityClassificationCode = economicActivityClassificationCode;
    }

    @Nullable
    public String getLegalAddress() {
        return legalAddress;
    }

    public void setLegalAddress(@Nullable String legalAddress) {
        this.legalAddress = legalAddress;
    }

    public String getActualAddress() {
        return actualAddress;
    }

    public void setActualAddress(String actualAddress) {
        this.actualAddress = actualAddress;
    }

    public Account getBankStatementCorrespondentAccount() {
        return bankStatementCorrespondentAccount;
    }

    public void setBankStatementCorrespondentAccount(Account bankStatementCorrespondentAccount) {
        updating();
        this.bankStatementCorrespondentAccount = bankStatementCorrespondentAccount;
        update();
    }

    public CashFlowCategory getBankStatementCashFlowCategory() {
        return bankStatementCashFlowCategory;
    }

    public void setBankStatementCashFlowCategory(CashFlowCategory bankStatementCashFlowCategory) {
        updating();
        this.bankStatementCashFlowCategory = bankStatementCashFlowCategory;
        update();
    }

    @Nullable
    public String getLicenseActivityType() {
        return licenseActivityType;
    }

    public void setLicenseActivityType(@Nullable String licenseActivityType) {
        updating();
        this.licenseActivityType = licenseActivityType;
        update();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getUsePriceList() {
        return usePriceList;
    }

    public void setUsePriceList(Boolean usePriceList) {
        this.usePriceList = usePriceList;
    }

    @Nullable
    public Integer getPaymentDelay() {
        return paymentDelay;
    }

    public void setPaymentDelay(@Nullable Integer paymentDelay) {
        this.paymentDelay = paymentDelay;
    }

    @Nullable
    public WeekDays getPaymentWeekday() {
        return paymentWeekday;
    }

    public void setPaymentWeekday(@Nullable WeekDays paymentWeekday) {
        this.paymentWeekday = paymentWeekday;
    }

    /**
     * без прайс-листа берётся значение по умолчанию из корпорации
     */
    @org.jetbrains.annotations.NotNull
    public AllowableDeviationAction getDeviationActionEffective(@Nullable SupplierPriceList currentPriceList) {
        // Without a price list, the corporation-wide default from CorporationService applies and
        // the user's own setting is ignored. With a price list, the raw field is returned, which
        // is DISABLE for new objects.
        return (currentPriceList == null)
                ? CorporationService.getCorporation().getDefaultDeviationAction() : getDeviationActionRaw();
    }

    public AllowableDeviationAction getDeviationActionRaw() {
        return deviationAction;
    }

    public void setDeviationAction(AllowableDeviationAction deviationAction) {
        this.deviationAction = deviationAction;
    }

    /**
     * поле может быть null, в этом случае считается true
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isAllowInvoiceIncomeNotInPriceList() {
        // Only an explicit FALSE disables such invoices; TRUE and null both give true.
        if (Boolean.FALSE.equals(allowInvoiceIncomeNotInPriceList)) {
            return false;
        }
        return true;
    }

    public void setAllowInvoiceIncomeNotInPriceList(boolean allowInvoiceIncomeNotInPriceList) {
        this.allowInvoiceIncomeNotInPriceList = allowInvoiceIncomeNotInPriceList;
    }

    // Runs the legal-person checks, then the main-role check, then the public external data
    // checks, all writing to the same ValidationInfo.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        new JurPersonInfoHolderValidator(this).validate(info);

        validateMainRole(info);

        PublicExternalDataValidator.validate(this, info);
    }

    private void validateMainRole(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Reports an error only for a non-deleted employee without a main role. Deleted users and
        // non-employees pass. The message is the localized text filled in with the user's name.
        if (mainRole == null && isEmployee() && !isDeleted()) {
            String errorMessage = String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.Employee_main_role_is_null), this.getName());
            info.error(errorMessage);
        }
    }

    @Nullable
    public SavedImageInfo getPhoto() {
        return photo;
    }

    public void setPhoto(@Nullable SavedImageInfo photo) {
        this.photo = photo;
    }

    @Nullable
    public JurPerson getJurPerson() {
        return jurPerson;
    }

    public void setJurPerson(@Nullable JurPerson jurPerson) {
        this.jurPerson = jurPerson;
    }

    @Nullable
    public JurPerson evaluateJurPerson() {
        // An explicit jurPerson wins. Otherwise the parent legal person of each assigned
        // department is collected, nulls are dropped, and duplicates merge in the set. Exactly one
        // distinct result is returned. For example, departments A and B both under J give J, while
        // A under J and B under K give null. A global user, or departments with no such parent,
        // also gives null.
        if (jurPerson != null) {
            return jurPerson;
        }

        if (assignedToDepartments != null) {
            Set<JurPerson> jurPersons = Sets.newHashSet(Iterables.filter(
                    Iterables.transform(assignedToDepartments, CorporatedEntity.getParentOfTypeFunction(JurPerson.class)),
                    Predicates.notNull()
            ));
            if (jurPersons.size() == 1) {
                return Iterables.getOnlyElement(jurPersons);
            }
        }

        return null;
    }

    @Nullable
    public Set<MedicalAnalysis> getMedicalAnalysis() {
        return medicalAnalysis;
    }

    public void setMedicalAnalysis(Set<MedicalAnalysis> medicalAnalysis) {
        this.medicalAnalysis = medicalAnalysis;
    }

    @Nullable
    public DepartmentEntity getPreferredDepartment() {
        return preferredDepartment;
    }

    public void setPreferredDepartment(@Nullable DepartmentEntity preferredDepartment) {
        this.preferredDepartment = preferredDepartment;
    }

    @Nullable
    public Set<DepartmentEntity> getResponsibilityDepartments() {
        return responsibilityDepartments != null
                ? Collections.unmodifiableSet(responsibilityDepartments)
                : null;
    }

    /**
     * @param responsibilityDepartments переданные сюда множество будет скопировано и не изменяется
     */
    public void setResponsibilityDepartments(@Nullable Set<DepartmentEntity> responsibilityDepartments) {
        updating();
        // Stores a copy, or null, so the caller's set is not shared with this user.
        this.responsibilityDepartments = responsibilityDepartments == null ? null : Sets.newHashSet(responsibilityDepartments);
        update();
    }

    @Override
    public Predicate<Permission> createAllowedPermissionPredicate() {
        // Each test runs the full hasPermission resolution at the time it is evaluated, not when
        // the predicate is created.
        return permission -> hasPermission(permission);
    }

    @Override
    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public FfdAgentType getFfdAgentType() {
        return ffdAgentType;
    }

    public void setFfdAgentType(@Nullable FfdAgentType ffdAgentType) {
        this.ffdAgentType = ffdAgentType;
    }

    @Nullable
    public SupplierType getSupplierType() {
        return supplierType;
    }

    public void setSupplierType(@Nullable SupplierType supplierType) {
        this.supplierType = supplierType;
    }

    @Nullable
    public PbxAuthorizationSettings getPbxAuthorizationSettings() {
        return pbxAuthorizationSettings;
    }

    public void setPbxAuthorizationSettings(@Nullable PbxAuthorizationSettings pbxAuthorizationSettings) {
        this.pbxAuthorizationSettings = pbxAuthorizationSettings;
    }

    @Nullable
    public CookingPlaceType getCookWorkPlace() {
        return cookWorkPlace;
    }

    public void setCookWorkPlace(@Nullable CookingPlaceType cookWorkPlace) {
        this.cookWorkPlace = cookWorkPlace;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }

    public void setEdiSystem(@org.jetbrains.annotations.NotNull EdiSystem ediSystem) {
        this.ediSystem = ediSystem;
    }

    @Nullable
    public Integer getEulaLastAcceptedVersion() {
        return eulaLastAcceptedVersion;
    }

    public void setEulaLastAcceptedVersion(@Nullable Integer eulaLastAcceptedVersion) {
        updating();
        this.eulaLastAcceptedVersion = eulaLastAcceptedVersion;
        update();
    }

    @Nullable
    public Date getEulaLastAcceptedDate() {
        return eulaLastAcceptedDate;
    }

    public void setEulaLastAcceptedDate(@Nullable Date eulaLastAcceptedDate) {
        updating();
        this.eulaLastAcceptedDate = DateUtils.copyDate(eulaLastAcceptedDate);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    @Override
    protected String toStringOverride() {
        // Adds the main role's name, obtained through Named.FUNCTION_NAME, to the base class's
        // text.
        return String.format("%s {mainRole=%s}", super.toStringOverride(),
                Named.FUNCTION_NAME.apply(mainRole));
    }

    // Returns null for a null user or a user without a main role. Otherwise it returns the main
    // role's getScheduleTypeButNotSteadySalary value.
    public static final Function<User, RoleScheduleType> PAYROLL_CALCULATION_STRATEGY_FUNCTION = from ->
            from != null && from.getMainRole() != null ? from.getMainRole().getScheduleTypeButNotSteadySalary() : null;

    // Stricter than PREDICATE_USER_IS_EMPLOYEE: the user must also be not deleted and must have a
    // main role, which is the same condition that validateMainRole enforces.
    public static final Predicate<User> IS_EMPLOYEE_PREDICATE = user -> !user.isDeleted() && user.isEmployee() && user.getMainRole() != null;

    // Matches system users that are not deleted.
    public static final Predicate<User> IS_SYSTEM_PREDICATE = user -> user.isSystem() && !user.isDeleted();
}
