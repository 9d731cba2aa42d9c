/*
 * Defines a cached, replicated reference entity for an alcohol class with a required code, a
 * localizable name, an optional description and a required group. The short constructor derives
 * the id from the code, while the full one takes an explicit id and a name resource id. Three
 * nullable franchise ids are kept for replication, one of them deprecated. The string form shows
 * class name, code and name together.
 */
package resto.back.store.alcohol;

import com.google.common.base.Function;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class AlcoholClass extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {

    /**
     * Extracts the code, for use with Guava functional utilities such as transforms or indexing by
     * code.
     */
    public static final Function<AlcoholClass, String> FUNCTION_CODE = AlcoholClass::getCode;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;

    /**
     * Optional text; no constructor sets it, so it stays null until setDescription is called.
     */
    @DefaultNull
    @Updatable
    private String description;

    /**
     * Required group, set by both constructors.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private AlcoholClassGroup alcoholClassGroup;

    /**
     * Franchise replication id; null by default and set only through its setter.
     */
    @Nullable
    @DefaultNull
    private Guid franchiseUniqueId;

    @Nullable
    @Deprecated
    @DefaultNull
    private Guid franchiseOriginalId;

    @Nullable
    @DefaultNull
    private Guid franchiseMasterId;

    /**
     * No-argument constructor for the persistence layer.
     */
    @ConstructorWithoutArgs
    protected AlcoholClass() {
    }

    public AlcoholClass(@org.jetbrains.annotations.NotNull String code, @org.jetbrains.annotations.NotNull String name,
                        @org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        // The id comes from Guid.named over the simple class name joined with the code, e.g. code
        // "21" gives "AlcoholClass21"; the name resource id is null, so the name is plain text.
        this(Guid.named(AlcoholClass.class.getSimpleName() + code), code, name, null, alcoholClassGroup);
    }

    public AlcoholClass(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String code,
                        @org.jetbrains.annotations.NotNull String name, @Nullable String nameResourceId,
                        @org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        // Name and its optional resource id are wrapped in one LocalizableValue for the
        // superclass.
        super(id, new LocalizableValue(nameResourceId, name));
        this.code = code;
        this.alcoholClassGroup = alcoholClassGroup;
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    /**
     * Changing the code later does not change the id derived from it at construction.
     */
    public void setCode(@org.jetbrains.annotations.NotNull String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public AlcoholClassGroup getAlcoholClassGroup() {
        return alcoholClassGroup;
    }

    public void setAlcoholClassGroup(@org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        this.alcoholClassGroup = alcoholClassGroup;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }
    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return this.franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    // Представление с кодом
    @Override
    protected String toStringOverride() {
        // Gives, e.g., "AlcoholClass[21, Vodka]" for code "21" and name "Vodka".
        return String.format("%s[%s, %s]", getClass().getSimpleName(), getCode(), getName());
    }
}
