/*
 * A persisted, root-cached entity that links one payment type to one discount type with an unbound
 * flag; PaymentConstraintsManager creates and looks these up. Each setter places its assignment
 * between updating() and update() inherited from PersistedEntity. The department set is derived
 * from both linked types rather than stored.
 */
package resto.config;

import com.google.common.collect.Sets;

import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PaymentTypeDiscountConstraint extends PersistedEntity implements MultiDepartmentableEntity {
    @NotNull
    @Updatable
    private PaymentType paymentType;

    @NotNull
    @Updatable
    private DiscountType discountType;

    @Updatable
    private boolean unbound;

    protected PaymentTypeDiscountConstraint() {
    }

    /**
     * Assigns a fresh Guid but does not save; setConstraint calls save() right after building one.
     */
    public PaymentTypeDiscountConstraint(
            @org.jetbrains.annotations.NotNull PaymentType paymentType,
            @org.jetbrains.annotations.NotNull DiscountType discountType,
            boolean unbound) {
        super(Guid.next());
        this.paymentType = paymentType;
        this.discountType = discountType;
        this.unbound = unbound;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    /**
     * Follows the same updating-before, update-after order as the other two setters.
     */
    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        this.updating();
        this.paymentType = paymentType;
        this.update();
    }

    @org.jetbrains.annotations.NotNull
    public DiscountType getDiscountType() {
        return this.discountType;
    }

    public void setDiscountType(@org.jetbrains.annotations.NotNull DiscountType discountType) {
        this.updating();
        this.discountType = discountType;
        this.update();
    }

    public boolean isUnbound() {
        return this.unbound;
    }

    public void setUnbound(boolean unbound) {
        this.updating();
        this.unbound = unbound;
        this.update();
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments1 = this.paymentType.getDepartments();
        Set<DepartmentEntity> departments2 = this.discountType.getDepartments();
        // When both sets are present, the result is a new HashSet holding their intersection; for
        // example, {A,B} and {B,C} give {B}. When one is null, the other set itself is returned,
        // not a copy. When both are null, the result is null.
        return departments1 != null && departments2 != null ?
                Sets.newHashSet(Sets.intersection(departments1, departments2))
                : (departments1 != null ?
                    departments1 : departments2);
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {

    }
}
