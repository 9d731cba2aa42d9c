/*
 * Embedded value stating who may apply a discount: the allowed roles, whether confirmation is
 * needed and by which role, and a flag limiting it to the second sliding discount. Fields start as
 * an empty set, false or null, and the class exposes only getters.
 */
package resto.front.order.discount;

import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.front.Role;

@DataClassEntityField
public class DiscountRights {
    /**
     * Роли, которым разрешено применение скидки.
     */
    @Updatable
    @NotNull
    private Set<Role> allowedRoles = new HashSet<>();

    /**
     * Признак того что скидка должна быть подтверждена.
     */
    @Updatable
    private boolean mustBeConfirmed = false;

    /**
     * Роль, которой разрешено подтверждение скидки.
     */
    @Updatable
    private Role confirmedBy = null;

    /**
     * Признак работы только со второй слайдингом скидкой в заказе.
     */
    @Updatable
    private boolean forSecondSlidingOnly = false;

    public Set<Role> getAllowedRoles() {
        return allowedRoles;
    }

    public boolean getMustBeConfirmed() {
        return mustBeConfirmed;
    }

    public Role getConfirmedBy() {
        return confirmedBy;
    }

    public boolean getForSecondSlidingOnly() {
        return forSecondSlidingOnly;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;

        // Requires the exact same class, so an instance of a subclass never equals a plain
        // DiscountRights.
        if(obj == null || getClass() != obj.getClass())
            return false;

        DiscountRights that = (DiscountRights)obj;

        // Value equality over all four fields; Objects.equal tolerates a null confirmedBy, so two
        // rights with no confirming role compare equal.
        return Objects.equal(allowedRoles, that.allowedRoles)
                && Objects.equal(confirmedBy, that.confirmedBy)
                && mustBeConfirmed == that.mustBeConfirmed
                && forSecondSlidingOnly  == that.forSecondSlidingOnly;
    }
}
