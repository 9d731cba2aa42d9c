package resto.front.order;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.WriteoffDocumentProcessor;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Тип списания.<br/>
 * Представляет собой справочник причин списания.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class RemovalType
    extends LocalizableNamePersistedEntity
    implements MultiDepartmentableEntity, Validatable {
    /**
     * Счёт, по которому идёт аналитика.<br/>
     * Если счёт == null, то этот тип НЕ используется для списаний.<br/>
     * Если же счёт != null, то этот тип используется для списаний.
     */
    @Updatable
    private Account account;

    /**
     * Можно ли этим типом списывать на «Кафе».
     */
    @Updatable
    @DefaultBool(false)
    private boolean canWriteoffToCafe;

    /**
     * Можно ли этим типом списывать на «Официанта».
     */
    @Updatable
    @DefaultBool(false)
    private boolean canWriteoffToWaiter;

    /**
     * Можно ли этим типом списывать на «Пользователя».
     */
    @Updatable
    @DefaultBool(false)
    private boolean canWriteoffToUser;

    //Не забудте обновить метод init и конструктор при добавлении новых полей!

    /**
     * Нужно ли указывать причину списания.
     */
    @Updatable
    @OldName(value = "isReasonRequired")
    private boolean reasonRequired;

    /**
     * Должен ли тип быть доступен для ручного списания.
     */
    @Updatable
    @DefaultBool(true)
    private boolean manual = true;

    /**
     * Произвольный комментарий к типу списания.
     */
    @Updatable
    @OldName(value = "\u0441omment")
    @DefaultNull
    private String comment;

    /**
     * Множество цехов, к которым относится данный тип списания.
     */
    @Updatable
    @DefaultNull
    private Set<DepartmentEntity> departments;

    /**
     * No-argument constructor used when loading from storage; it skips init and save, so fields
     * keep their declared defaults.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected RemovalType() {
    }

    /**
     * Конструктор для создания пользовательского типа списания.
     *
     * @param id ID типа списания.
     * @param name имя типа.
     * @param account счёт, по которому идёт аналитика.
     * @param reasonRequired нужно ли указывать причину списания.
     * @param manual должен ли тип быть доступен для ручного списания.
     */
    public RemovalType(final Guid id, final String name, @Nullable Account account, boolean reasonRequired, boolean manual) {
        // Creates and persists a user-defined type in one step; the instance is saved before the
        // constructor returns.
        super(id, name);
        init(account, reasonRequired, manual);
        save();
    }

    /**
     * Конструктор для создания системных типов списания.
     *
     * @param id ID типа списания.
     * @param resourceId именованный ресурс типа.
     * @param account счёт, по которому идёт аналитика.
     * @param reasonRequired нужно ли указывать причину списания.
     * @param manual должен ли тип быть доступен для ручного списания.
     */
    public RemovalType(Guid id, LocalizedMessages resourceId, Account account, boolean reasonRequired, boolean manual) {
        super(id, resourceId);
        init(account, reasonRequired, manual);
        save();
    }

    /**
     * A non-null account also enables write-off to the cafe, so a new type with an account passes
     * validate, which requires at least one target when an account is set.
     */
    private void init(@Nullable Account account, boolean reasonRequired, boolean manual) {
        if (account != null) {
            canWriteoffToCafe = true;
        }
        // Only the cafe flag is derived here; a null account leaves all three target flags false.
        this.account = account;
        this.reasonRequired = reasonRequired;
        this.manual = manual;
    }

    public boolean isCanWriteoffToCafe() {
        return canWriteoffToCafe;
    }

    public void setCanWriteoffToCafe(boolean canWriteoffToCafe) {
        this.canWriteoffToCafe = canWriteoffToCafe;
    }

    public boolean isCanWriteoffToWaiter() {
        return canWriteoffToWaiter;
    }

    public void setCanWriteoffToWaiter(boolean canWriteoffToWaiter) {
        this.canWriteoffToWaiter = canWriteoffToWaiter;
    }

    public boolean isCanWriteoffToUser() {
        return canWriteoffToUser;
    }

    public void setCanWriteoffToUser(boolean canWriteoffToUser) {
        this.canWriteoffToUser = canWriteoffToUser;
    }

    /**
     * A type counts as a write-off type exactly when it has an account; the target flags are not
     * consulted.
     */
    public boolean isWriteoff() {
        return this.account != null;
    }

    public boolean isReasonRequired() {
        return reasonRequired;
    }

    public void setReasonRequired(boolean reasonRequired) {
        // Wrapped in updating and update so the change is tracked; the target-flag, manual and
        // department setters assign directly without this wrapping.
        super.updating();
        this.reasonRequired = reasonRequired;
        super.update();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        super.updating();
        this.comment = comment;
        super.update();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Установить новый счёт.
     *
     * @param account счёт, по которому идёт аналитика.
     */
    public void setAccount(@Nullable Account account) {
        // Changing the account does not touch the target flags, so setting it to null with flags
        // on, or non-null with all flags off, fails validate until the flags are adjusted.
        super.updating();
        this.account = account;
        super.update();
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    /**
     * Returns null for types without an account; callers must treat them as having no document
     * processing.
     */
    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return account != null ? new WriteoffDocumentProcessor(getAccount()) : null;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Rule: a type without an account may not allow any write-off target.
        if (account == null && (canWriteoffToCafe || canWriteoffToWaiter || canWriteoffToUser)) {
            info.error("Removal type fields are inconsistent: account is null, but some write-off types are available.");
        }
        // Rule: a type with an account must allow at least one write-off target.
        if (account != null && !canWriteoffToCafe && !canWriteoffToWaiter && !canWriteoffToUser) {
            info.error("Removal type fields are inconsistent: account is not null, but there is no available write-off type.");
        }
    }
}
