/*
 * Root cached persisted entity holding a main server address, a map from department to its
 * IikoCard5DepartmentSettings, and two ExternalApiPaymentType values, one general and one for
 * discounts. Department membership is not stored here: getDepartments reads it from relatedType,
 * and setDepartments ignores its argument. The address starts as an empty string and the map as an
 * empty HashMap, which the getter and setter share by reference.
 */
package resto.front.card_processing.iikoCard5;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.ExternalApiPaymentType;

@RootCachedEntity(loader= PersistedEntityLoader.class)
public class IikoCard5Settings extends PersistedEntity implements MultiDepartmentableEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String mainServerAddress = "";

    /**
     * HashMap keyed by DepartmentEntity, so lookups depend on that type's equals and hashCode. get
     * returns null for a department that has no entry.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific = Maps.newHashMap();

    /**
     * Payment type whose departments act as this entity's departments.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalApiPaymentType relatedType;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalApiPaymentType relatedTypeForDiscount;

    /**
     * Framework constructor that leaves relatedType and relatedTypeForDiscount null until loading
     * fills them; until then getDepartments throws a NullPointerException.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard5Settings() {
    }

    /**
     * The department map stays empty after construction; fill it through getDepartmentSpecific or
     * setDepartmentSpecific.
     */
    public IikoCard5Settings(Guid id, @org.jetbrains.annotations.NotNull String mainServerAddress, @org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedType, @org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedTypeForDiscount) {
        super(id);
        this.mainServerAddress = mainServerAddress;
        this.relatedType = relatedType;
        this.relatedTypeForDiscount = relatedTypeForDiscount;
    }

    @org.jetbrains.annotations.NotNull
    public String getMainServerAddress() {
        return mainServerAddress;
    }

    public void setMainServerAddress(@org.jetbrains.annotations.NotNull String mainServerAddress) {
        this.mainServerAddress = mainServerAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Map<DepartmentEntity, IikoCard5DepartmentSettings> getDepartmentSpecific() {
        return departmentSpecific;
    }

    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    /**
     * Delegates to relatedType on every call, so the result follows that payment type's current
     * departments.
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return relatedType.getDepartments();
    }

    /**
     * Calls through MultiDepartmentableEntity return normally but change nothing, and
     * getDepartments keeps returning relatedType's set.
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> entity) {
        //forbidden, departments should be defined in ExternalApiPaymentType
    }

    @org.jetbrains.annotations.NotNull
    public ExternalApiPaymentType getRelatedType() {
        return relatedType;
    }

    /**
     * Replacing relatedType also changes what getDepartments returns.
     */
    public void setRelatedType(@org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedType) {
        this.relatedType = relatedType;
    }

    @org.jetbrains.annotations.NotNull
    public ExternalApiPaymentType getRelatedTypeForDiscount() {
        return relatedTypeForDiscount;
    }

    public void setRelatedTypeForDiscount(@org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedTypeForDiscount) {
        this.relatedTypeForDiscount = relatedTypeForDiscount;
    }
}
