/*
 * Holds the persisted iikoNet configuration: the service address, per-department connection
 * settings, the applicable payment types, bonus-combination flags and an optional related non-cash
 * payment type. The department scope is derived rather than stored: it is the related type's
 * departments when one is set, and otherwise every non-deleted department. Setting departments
 * records nothing; it only drops payment types that do not cover the given departments. The add,
 * remove and set mutators for payment types each run between updating() and update(). getDefault
 * picks the settings entity that has no related type.
 */
package resto.front.card_processing.iikonet;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;

/**
 * Настройки iikoNet
 */
@ObsoleteFields({"login"})
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoNetSettings extends PersistedEntity implements MultiDepartmentableEntity {

    // Has no initializer, so an instance made through the ORM constructor holds null here until
    // loading fills the field; the public constructor requires it.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String iikoNetServiceAddress;

    // This field and the next three deprecated ones have same-named counterparts in
    // IikoNetDepartmentSettings, whose copying constructor reads them through the getters below.
    @Deprecated
    @Updatable
    @DefaultNull
    @Nullable
    private String iikoNetPosServerAddress;

    @Deprecated
    @DefaultBool(true)
    @Updatable
    private boolean shouldUsePos = true;

    @Deprecated
    @Updatable
    private String iikoNetId;

    @Deprecated
    @Updatable
    private String password;

    /**
     * Настройки для кафе
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, IikoNetDepartmentSettings> departmentSpecific = Maps.newHashMap();

    /**
     * Применимые способы оплаты
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<PaymentType> applicablePaymentTypes = Sets.newHashSet();

    /**
     * Совмещать ли с другими бонусами
     */
    @DefaultBool(true)
    @Updatable
    private boolean combineWithOtherBonuses = true;

    @DefaultBool(true)
    @Updatable
    @Deprecated
    private boolean applyBonusIfDiscountApplied = true;

    // When set, getDepartments takes its departments from this type, and getDefault skips this
    // entity.
    @DefaultNull
    @Updatable
    private NonCashPaymentType relatedType; //только если связанная группа

    //ORM
    @SuppressWarnings("unused")
    protected IikoNetSettings() {
    }

    public IikoNetSettings(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String iikoNetServiceAddress) {
        super(id);
        this.iikoNetServiceAddress = iikoNetServiceAddress;
    }

    public @org.jetbrains.annotations.NotNull String getIikoNetServiceAddress() {
        return this.iikoNetServiceAddress;
    }

    public void setIikoNetServiceAddress(@org.jetbrains.annotations.NotNull String iikoNetServiceAddress) {
        this.iikoNetServiceAddress = iikoNetServiceAddress;
    }

    public String getIikoNetId() {
        return iikoNetId;
    }

    public void setIikoNetId(String iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public @Nullable String getIikoNetPosServerAddress() {
        return iikoNetPosServerAddress;
    }

    public void setIikoNetPosServerAddress(@Nullable String iikoNetPosServerAddress) {
        this.iikoNetPosServerAddress = iikoNetPosServerAddress;
    }

    public boolean isShouldUsePos() {
        return shouldUsePos;
    }

    public void setShouldUsePos(boolean shouldUsePos) {
        this.shouldUsePos = shouldUsePos;
    }

    public @org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoNetDepartmentSettings> getDepartmentSpecific() {
        return departmentSpecific;
    }

    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoNetDepartmentSettings> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Example: with relatedType null and departments A and B not deleted, the result is a new
        // set {A, B}, so changing it alters no stored state. With relatedType set, whatever that
        // type returns is passed straight through.
        if (this.relatedType != null) {
            return relatedType.getDepartments();
        } else {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            return Sets.newHashSet(em.getAllNotDeletedCopy(DepartmentEntity.class));
        }
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // A null argument leaves the payment types untouched, and the departments passed are never
        // stored, so getDepartments is unaffected.
        if(departments != null) {
            // Sets.filter returns a live view over the old set, so the result is copied into a new
            // set that later calls to add or remove can change freely.
            applicablePaymentTypes = Sets.newHashSet(Sets.filter(applicablePaymentTypes, paymentType -> {
                Set<DepartmentEntity> paymentTypeOrgs = paymentType.getDepartments();
                // A payment type with no department restriction always stays. Example: for
                // departments {A, B}, a type limited to {A} is dropped and one limited to {A, B,
                // C} stays. An empty argument keeps every type, since containsAll of an empty set
                // is true.
                return paymentTypeOrgs == null || paymentTypeOrgs.containsAll(departments);
            }));
        }
    }

    /**
     * Текущие способы оплаты (только для чтения)
     */
    public @org.jetbrains.annotations.NotNull Set<PaymentType> getApplicablePaymentTypes() {
        // Returns a read-only view of the live set: it shows later additions and removals but
        // throws UnsupportedOperationException on change, so edits must go through the add and
        // remove methods.
        return Collections.unmodifiableSet(applicablePaymentTypes);
    }

    public void setApplicablePaymentTypes(@org.jetbrains.annotations.NotNull Set<PaymentType> applicablePaymentTypes) {
        updating();
        // The caller's set is copied, so later changes to it do not reach this entity.
        this.applicablePaymentTypes = Sets.newHashSet(applicablePaymentTypes);
        update();
    }

    public void addApplicablePaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        updating();
        // Adding a type that is already present leaves the set unchanged, yet updating() and
        // update() still run.
        this.applicablePaymentTypes.add(paymentType);
        update();
    }

    public void removeApplicablePaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        updating();
        this.applicablePaymentTypes.remove(paymentType);
        update();
    }

    public void setCombineWithOtherBonuses(boolean combineWithOtherBonuses) {
        this.combineWithOtherBonuses = combineWithOtherBonuses;
    }

    @Deprecated
    public void setApplyBonusIfDiscountApplied(boolean useDiscountApplied) {
        this.applyBonusIfDiscountApplied = useDiscountApplied;
    }

    @Deprecated
    public boolean getApplyBonusIfDiscountApplied() {
        return this.applyBonusIfDiscountApplied;
    }

    public NonCashPaymentType getRelatedType() {
        return relatedType;
    }

    public void setRelatedType(NonCashPaymentType relatedType) {
        this.relatedType = relatedType;
    }

    public static @org.jetbrains.annotations.NotNull IikoNetSettings getDefault() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loads every IikoNetSettings entity and keeps only those without a related type; if none
        // remain, an IllegalStateException is thrown.
        Collection<IikoNetSettings> iikoNetSettings = entityManager.getAll(IikoNetSettings.class);
        // Collections2.filter yields a lazy view, which is evaluated again on isEmpty and on
        // iteration.
        Collection<IikoNetSettings> filtered = Collections2.filter(iikoNetSettings, data -> data.getRelatedType() == null);
        if (filtered.isEmpty()) throw new IllegalStateException("IikoNetSettings not found.");
        // If several entities have no related type, the one returned is whichever comes first in
        // the collection's iteration order.
        return filtered.iterator().next();
    }
}
