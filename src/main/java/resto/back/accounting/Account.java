/*
 * Persisted, cached accounting account with a type, an optional parent of the same type, a code, a
 * description, flags and starting-balance data, plus sets of responsible users and roles. The
 * public constructors delegate to protected ones with save set to true, so creating an account
 * this way saves it immediately. The account type decides the initial flags: INVENTORY_ASSETS
 * accounts start as system accounts that refuse custom transactions, and any other type starts the
 * other way round. Most setters wrap the assignment between updating() and update(). setCode,
 * setSystemAccount and setCustomTransactionsAllowed assign directly.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.front.User;
import resto.localization.LocalizedMessages;
import resto.utils.DateUtils;
import resto.utils.WithCode;

/**
 * Счет.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Account extends LocalizableNamePersistedEntity implements SubjectOfResponsibility, WithCode {
    /**
     * Guava Functions for mapping collections of accounts; all three call the getters, so
     * FUNCTION_TYPE and FUNCTION_TYPE_GROUP throw IllegalStateException for an account with no
     * type.
     */
    public static final Function<Account, AccountType> FUNCTION_TYPE = (account) -> account.getType();

    public static final Function<Account, AccountTypeGroup> FUNCTION_TYPE_GROUP = (account) -> account.getType().getGroup();
    /**
     * May yield null if a null code was set through setCode.
     */
    public static final Function<Account, String> FUNCTION_CODE= (account) -> account.getCode();

    // Тип счета
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AccountType type;

    // Родительский счет (может быть null)
    @Updatable
    @DefaultNull
    private Account parent;

    // Код счета
    @Updatable
    @DefaultString("")
    private String code = "";

    /**
     * Дополнительная информация о счете.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private String description;

    /**
     * Системный счет - счет, который считается используемым в бэке.
     */
    @DefaultBool(false)
    private boolean systemAccount;

    /**
     * true, если пользователь может делать собственные транзакции на этот счет.
     */
    @DefaultBool(true)
    private boolean customTransactionsAllowed = true;

    /**
     * Дата начального остатка.
     */
    @DefaultNull
    private Date startBalanceDate;

    /**
     * Сумма начального остатка.
     */
    @DefaultNull
    private BigDecimal startBalanceSum;

    /**
     * Идентификатор транзакции, описывающей сумму начального остатка.
     */
    @DefaultNull
    private Guid startBalanceTransactionId;

    /**
     * Held as mutable HashSets; adding a user or role that is already present leaves the set
     * unchanged.
     */
    @Updatable
    @NotNull
    private Set<User> responsibleUsers = Sets.newHashSet();

    @Updatable
    @NotNull
    private Set<Role> responsibleRoles = Sets.newHashSet();

    /**
     * Leaves type and description null, so getType() and getDescription() throw until those fields
     * are filled in.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Account() {
        this.type = null;
        this.description = null;
    }

    /**
     * Uses an empty code and an empty description and saves at once.
     */
    public Account(Guid id, AccountType type, String name) {
        this(id, type, "", name, "", true);
    }

    public Account(Guid id, AccountType type, String code, String name, String description) {
        this(id, type, code, name, description, true);
    }

    /**
     * The name comes from a LocalizedMessages resource instead of a plain string.
     */
    public Account(Guid id, LocalizedMessages resourceId, AccountType type, String code, String description) {
        this(id, resourceId, type, code, description, true);
    }

    /**
     * Flags are derived from the type before save(): for INVENTORY_ASSETS, systemAccount becomes
     * true and customTransactionsAllowed false; for any other type, false and true. save() runs
     * last, after every field is assigned, and only when save is true.
     */
    protected Account(Guid id, @org.jetbrains.annotations.NotNull AccountType type, String code,  String name, @org.jetbrains.annotations.NotNull String description, boolean save) {
        super(id, name);

        this.type = type;
        this.code = code;
        this.description = description;
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;

        if (save) {
            save();
        }
    }

    /**
     * Same as the constructor above, except that the name comes from a localized resource.
     */
    protected Account(Guid id, LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull AccountType type, String code,  @org.jetbrains.annotations.NotNull String description, boolean save) {
        super(id, resourceId);

        this.type = type;
        this.code = code;
        this.description = description;
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;

        if (save) {
            save();
        }
    }

    /**
     * Возвращает дополнительное описание счета.
     */
    @org.jetbrains.annotations.NotNull
    public String getDescription() {
        // Throws IllegalStateException only when description is null, which happens after the
        // no-argument constructor.
        String str = this.description;
        if (str == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/Account",
                            "getDescription"));
        }
        return str;
    }

    /**
     * Rejects null with IllegalArgumentException before updating() is called, so a failed call
     * starts no update.
     */
    public void setDescription(@org.jetbrains.annotations.NotNull String description) {
        if (description == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "description",
                            "resto/back/accounting/Account",
                            "setDescription"));
        }

        updating();
        this.description = description;
        update();
    }

    /**
     * true, если счет относится к складу.
     */
    public boolean isStore() {
        // A plain Account is never a store account.
        return false;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Возвращает тип, к которому принадлежит счет.
     */
    @org.jetbrains.annotations.NotNull
    public AccountType getType() {
        AccountType str = this.type;
        if (str == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/Account",
                            "getType"));
        }
        return str;
    }

    /**
     * Устанавливает родительский счет для текущего счета.
     */
    public void setParent(Account parent) {
        // A null parent is allowed and clears the link; a non-null parent must have exactly the
        // same AccountType, otherwise RestoException is thrown before anything changes.
        if (parent != null && parent.getType() != getType()) {
            throw RestoException.format("Parent account should be the same type as child. Child type: %s, parent type: %s", getType(), parent.getType());
        }

        updating();
        this.parent = parent;
        update();
    }

    /**
     * Возвращает родительский счет для текущего счета.
     */
    public Account getParent() {
        return parent;
    }

    /**
     * Устанавливает счет как системный.
     */
    public void setSystemAccount(boolean systemAccount) {
        // Only the system-to-non-system change is restricted: an account whose type is a system
        // type can't be made non-system. Setting true always succeeds, and non-system types can
        // switch freely.
        if (type.isSystemType() && !systemAccount) {
            // Счет системного типа обязан быть системным
            throw RestoException.format("Non-system accounts can't have system type");
        }
        this.systemAccount = systemAccount;
    }

    public boolean isSystemAccount() {
        return systemAccount;
    }

    public boolean isCustomTransactionsAllowed() {
        return customTransactionsAllowed;
    }

    public void setCustomTransactionsAllowed(boolean customTransactionsAllowed) {
        this.customTransactionsAllowed = customTransactionsAllowed;
    }

    public Date getStartBalanceDate() {
        return startBalanceDate;
    }

    public void setStartBalanceDate(Date startBalanceDate) {
        updating();
        this.startBalanceDate = DateUtils.copyDate(startBalanceDate);
        update();
    }

    public BigDecimal getStartBalanceSum() {
        return startBalanceSum;
    }

    /**
     * Like the other start-balance setters, wraps the assignment in updating()/update().
     */
    public void setStartBalanceSum(BigDecimal startBalanceSum) {
        updating();
        this.startBalanceSum = startBalanceSum;
        update();
    }

    public Guid getStartBalanceTransactionId() {
        return startBalanceTransactionId;
    }

    public void setStartBalanceTransactionId(@Nullable Guid startBalanceTransactionId) {
        updating();
        this.startBalanceTransactionId = startBalanceTransactionId;
        update();
    }

    /**
     * Возвращает ответственных пользователей.
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Set<User> getResponsibleUsers() {
        // Returns the stored set itself, so changes made through it bypass updating()/update();
        // use addResponsibleUser to record an addition.
        Set set = responsibleUsers;
        if (set == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/Account",
                            "getResponsibleUsers"));
        }
        return set;
    }

    @Override
    public void addResponsibleUser(User user) {
        updating();
        responsibleUsers.add(user);
        update();
    }

    /**
     * Возвращает ответственные роли.
     */
    @org.jetbrains.annotations.NotNull
    public Set<Role> getResponsibleRoles() {
        // Returns the stored role set itself, so changes made through it bypass
        // updating()/update().
        Set set = responsibleRoles;
        if (set == null) {
            throw new IllegalStateException(
                    String.format("@NotNull method %s.%s must not return null",
                            "resto/back/accounting/Account",
                            "getResponsibleRoles"));
        }
        return set;
    }

    public void addResponsibleRole(Role role) {
        updating();
        responsibleRoles.add(role);
        update();
    }
}
