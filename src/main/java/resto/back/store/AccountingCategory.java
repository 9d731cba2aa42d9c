/*
 * Persisted, cached, XML-serialised accounting category identified by a code and a localizable
 * name, with a system flag and franchise replication ids. The two constructors that take an id
 * save the entity immediately, while the (code, name) constructor leaves saving to the caller. The
 * code and system setters wrap the assignment in updating() and update(), whereas the franchise id
 * setters assign directly.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class AccountingCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode
{
    /**
     * Public string key; nothing in this class reads it.
     */
    public final static String GOODS_CATEGORY_UUID_DATA = "goodsAccountingCategory";

    @NotNull
    @Updatable
    @XmlElement
    private String code;

    /**
     * Defaults to false, so a new category is not a system one unless this is set.
     */
    @Updatable
    @XmlElement
    private boolean system = false;

    /**
     * Serialised under the element name uniqueId rather than the field name; the two fields below
     * likewise use originalId and masterId.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Protected no-argument constructor for the persistence and XML layers.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountingCategory()
    {}

    /**
     * Does not save; the caller must persist the new category.
     */
    public AccountingCategory(String code, String name)
    {
        super(name);
        this.code = code;
    }

    /**
     * Calls save() as soon as the code is set, so the category is persisted during construction.
     */
    public AccountingCategory(Guid id, String code, String name)
    {
        super(id, name);
        this.code = code;
        save();
    }

    /**
     * The name comes from a localized message resource instead of a literal string; the category
     * is also saved at once.
     */
    public AccountingCategory(Guid id, LocalizedMessages resourceId, String code)
    {
        super(id, resourceId);
        this.code = code;
        save();
    }

    @NotNull
    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        // The assignment sits between updating() and update(); setSystem follows the same order.
        updating();
        this.code = code;
        update();
    }

    public boolean isSystem()
    {
        return system;
    }

    public void setSystem(boolean system)
    {
        updating();
        this.system = system;
        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId()
    {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId)
    {
        // Plain assignment with no updating()/update() bracket, unlike setCode and setSystem; the
        // other franchise id setters do the same.
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId()
    {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId)
    {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId()
    {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId)
    {
        this.franchiseMasterId = franchiseMasterId;
    }
}
