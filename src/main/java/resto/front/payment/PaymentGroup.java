/*
 * Enumerates the four payment groups and lets each group find its payment types through the
 * EntityManager from RestoServiceLocator. getTypes lists the group's types shown in front, and
 * isAvailableForPrepay asks whether any type of the group accepts prepayment.
 */
package resto.front.payment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

@SuppressWarnings("SameReturnValue")
@DataClassEntityField
public enum PaymentGroup implements LocalizableName {

    CASH("Оплата наличными"),

    CARD("Банковские карты"),

    WRITEOFF("Без выручки"),

    NON_CASH("Безналичный расчет");

    PaymentGroup(String name) {
    }

    @Override
    public String getLocalizedName() {
        return LocalizationUtil.getEnumName(this);
    }

    /**
     * Returns the constant name, for example NON_CASH, since toString is not overridden.
     */
    public String getCode() {
        return toString();
    }

    /**
     * First gathers every Group's default payment type, then keeps the non-deleted types of this
     * group that are either shown in front or used as a default. Example: a hidden type set as
     * some Group's default is still returned, while a hidden type used by none is dropped; with no
     * match the list is empty, not null.
     */
    public List<PaymentType> getTypes() {
        final PaymentGroup currentGroup = this;
        final Set<PaymentType> defaultPaymentTypes = new HashSet<PaymentType>();
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (group.getDefaultPaymentType() != null) {
                defaultPaymentTypes.add(group.getDefaultPaymentType());
            }
        }

        List<PaymentType> types = new ArrayList<>();
        for (PaymentType type : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentType.class)) {
            if (Objects.equals(currentGroup,type.getPaymentGroup()) &&
                    (!type.isHideInFront() || defaultPaymentTypes.contains(type))) {
                types.add(type);
            }
        }

        return types;
    }

    /**
     * Scans every PaymentType and returns on the first one of this group that accepts prepayment.
     */
    public boolean isAvailableForPrepay() {
        for (PaymentType pType : RestoServiceLocator.get(EntityManager.class).getAll(PaymentType.class)) {
            if (pType.isAvailableAsPrepay() && pType.getPaymentGroup() == this) {
                return true;
            }
        }

        return false;
    }
}
