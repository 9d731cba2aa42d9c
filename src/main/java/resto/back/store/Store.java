/*
 * Represents a warehouse as an accounting account of type INVENTORY_ASSETS that belongs to a
 * corporate parent, from which its department and accounting method are resolved. The public
 * constructors check the parent, switch off custom transactions and call save(). The setters wrap
 * each change between updating() and update(). Optional fields hold a representative supplier, a
 * gln string, an external store Guid and an address. The supplier decides whether the store counts
 * as used for internal transfers.
 */
package resto.back.store;

import com.google.common.base.Function;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.store.recompute.AccountingMethod;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;
import resto.localization.LocalizedMessages;

@DataClass
public class Store
    extends Account
{
    /**
     * Guava function that maps a store to the department resolved by getDepartment, so it throws
     * the same IllegalStateException when the parent has no department.
     */
    public static final Function<Store, DepartmentEntity> DEPARTMENT_FUNCTION = store -> store.getDepartment();

    /**
     * Owning organization or department. The public constructors refuse null here, and
     * getDepartment, getAccountingMethod and getDepartmentQualifiedName all read through it.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CorporatedEntity npeParent;

    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @DefaultNull
    private User representativeSupplier;

    @DefaultNull
    @Nullable
    @Updatable
    private String gln;

    @DefaultNull
    @Nullable
    @Updatable
    private Guid externalStoreGuid;

    @DefaultNull
    @Nullable
    @Updatable
    private String address;

    /**
     * Создает пустой склад-аккаунт.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Store()
    {
    }

    /**
     * Создает новый склад-аккаунт.
     *
     * @param id идентификатор склада.
     * @param name наименование склада.
     * @param parent родительская организация/подразделение.
     */
    public Store(Guid id, String name, @org.jetbrains.annotations.NotNull CorporatedEntity parent)
    {
        // Delegates with empty strings for code and description.
        this(id, "", name, "", parent);
    }

    /**
     * Создает новый склад-аккаунт.
     *
     * @param id идентификатор склада.
     * @param code код склада.
     * @param name наименование склада.
     * @param description описание склада.
     * @param parent родительская организация/подразделение.
     */
    public Store(Guid id, String code, String name, String description, @org.jetbrains.annotations.NotNull CorporatedEntity parent)
    {
        // The superclass part is built before the parent check. A null parent therefore throws
        // IllegalArgumentException after the account part exists but before save() runs.
        super(id, AccountType.INVENTORY_ASSETS, code, name, description, false);
        if (parent == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'parent' of resto/back/store/Store.<init> must not be null");
        } else
        {
            this.npeParent = parent;
            setCustomTransactionsAllowed(false);
            // Called last, so the parent is set and custom transactions are already switched off
            // when save() runs.
            save();
        }
    }

    /**
     * Takes a LocalizedMessages value where the other full constructor takes the name. Otherwise
     * it performs the same parent check, flag setting and save.
     */
    public Store(Guid id, LocalizedMessages resourceId, String code, String description,
                 @org.jetbrains.annotations.NotNull CorporatedEntity parent) {
        super(id, resourceId, AccountType.INVENTORY_ASSETS, code, description, false);
        if (parent == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'parent' of resto/back/store/Store.<init> must not be null");
        } else {
            this.npeParent = parent;
            setCustomTransactionsAllowed(false);
            save();
        }
    }

    @Override
    public boolean isStore()
    {
        return true;
    }

    /**
     * Задает родительскую организацию/подразделение, которым принадлежит данный склад.
     *
     * @param parent родительская организация/подразделение.
     */
    public void setCorporatedParent(CorporatedEntity parent)
    {
        // Changes are bracketed by updating() and update(), the same order every setter of this
        // class uses; keep the assignment between them.
        updating();
        this.npeParent = parent;
        update();
    }

    /**
     * Возвращает родительскую организацию/подразделение, которым принадлежит данный склад.
     *
     * @return родительская организация/подразделение.
     */
    public CorporatedEntity getCorporatedParent()
    {
        return npeParent;
    }

    /**
     * Возвращает подразделение, которому принадлежит указанный склад.
     *
     * @return подразделение, которое владеет складом.
     */
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment()
    {
        // Throws IllegalStateException instead of returning null when the parent has no
        // department. getDepartmentQualifiedName handles that case without throwing.
        DepartmentEntity department = npeParent.getDepartment();
        if (department == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/Store", "getDepartment"));
        }
        return department;
    }

    /**
     * Возвращает метод учета подразделения.
     *
     * @return метод учета подразделения.
     */
    @org.jetbrains.annotations.NotNull
    public AccountingMethod getAccountingMethod()
    {
        // Goes through getDepartment, so a parent without a department throws here too. A
        // department with no accounting method also throws.
        AccountingMethod accountingMethod = getDepartment().getAccountingMethod();
        if (accountingMethod == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/store/Store", "getAccountingMethod"));
        }
        return accountingMethod;
    }

    /**
     * Возвращает представительствующего поставщика, ассоциированный с данным складом.
     *
     * @return представительствующий поставщик.
     */
    public User getRepresentativeSupplier()
    {
        return representativeSupplier;
    }

    /**
     * Returns the same field as getCorporatedParent.
     */
    @org.jetbrains.annotations.NotNull
    public CorporatedEntity getNpeParent() {
        return npeParent;
    }

    /**
     * Задает представительствующего поставщика, ассоциированный с данным складом.
     *
     * @param representativeSupplier представительствующий поставщик.
     */
    public void setRepresentativeSupplier(User representativeSupplier)
    {
        updating();
        this.representativeSupplier = representativeSupplier;
        update();
    }

    /**
     * Признак того что данный склад используется внутри при перемещениях между складами а не для внешнего отображения.
     *
     * @return используется ли внутри.
     */
    public boolean isUsedForInternalTransfers()
    {
        // True only when a supplier is set and that supplier is not deleted; a deleted supplier
        // counts the same as none.
        return getRepresentativeSupplier() != null && !getRepresentativeSupplier().isDeleted();
    }

    public String getDepartmentQualifiedName()
    {
        // Unlike getDepartment, a missing department is not an error here: the plain store name is
        // returned. With department North and store Bar, the result is "North: Bar".
        DepartmentEntity department = npeParent.getDepartment();
        if (department == null) {
            return getName();
        }

        return String.format("%s: %s", department.getName(), getName());
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    public void setGln(@Nullable String gln) {
        this.updating();
        this.gln = gln;
        this.update();
    }

    @Nullable
    public Guid getExternalStoreGuid() {
        return externalStoreGuid;
    }

    public void setExternalStoreGuid(@Nullable Guid externalStoreGuid) {
        this.updating();
        this.externalStoreGuid = externalStoreGuid;
        this.update();
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.updating();
        this.address = address;
        this.update();
    }
}
