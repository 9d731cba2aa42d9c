/*
 * Exposed as the remote service paymentConstraintsManager, it reads, looks up and upserts
 * constraints that pair a payment type with a discount type. Every lookup goes through
 * getConstraints, which loads the constraint entities from the EntityManager. setConstraint and
 * getConstraint both pass true, so they also see constraints whose linked payment or discount type
 * is deleted, and they match pairs by id. setConstraint is the Op entry point and also reduces
 * duplicate rows for one pair to a single row.
 */
package resto.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.rpc.RemoteService;
import resto.utils.Functions;

@RemoteService(name = "paymentConstraintsManager")
public class PaymentConstraintsManager {

    /**
     *  Выдаёт список активных ограничений
     */
    public static List<PaymentTypeDiscountConstraint> getConstraints(boolean deleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<PaymentTypeDiscountConstraint> result = em.getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class);
        // With true the loaded list is returned as is; with false, constraints whose payment type
        // or discount type is marked deleted are dropped.
        if (deleted) {
            return result;
        } else {
            return Functions.filter(result,
                    entity -> !entity.getPaymentType().isDeleted() && !entity.getDiscountType().isDeleted());
        }
    }
    /**
     * Создаёт или обновляет ограничение для типа оплаты и типа скидки
     */
    @Op
    public static PaymentTypeDiscountConstraint setConstraint(
            @Arg("paymentType") @NotNull PaymentType paymentType,
            @Arg("discountType") @NotNull DiscountType discountType,
            @Arg("isUnbound") boolean isUnbound) {
        // isSaved turns on at the first match. For example, three rows for the same pair leave the
        // first one updated and the other two deleted; with no match, a new constraint is built
        // and saved.
        boolean isSaved = false;
        PaymentTypeDiscountConstraint newConstraint = null;
        for (PaymentTypeDiscountConstraint constraint : getConstraints(true)) {
            if (constraint.getPaymentType().getId().equals(paymentType.getId()) &&
                    constraint.getDiscountType().getId().equals(discountType.getId())) {
                if (!isSaved) {
                    // обновим ограничение, если оно уже было сохранено
                    // или сохраним первое подходящее, если таких было несколько
                    newConstraint = constraint;
                    newConstraint.setUnbound(isUnbound);
                    isSaved = true;
                } else {
                    // удалим все лишние дубли ограничений, оставив единственное
                    constraint.delete();
                }

            }
        }
        if (!isSaved) {
            newConstraint = new PaymentTypeDiscountConstraint(paymentType, discountType, isUnbound);
            newConstraint.save();
        }
        return newConstraint;
    }
    /**
     * Возвращает ограничение для комбинации типа оплаты и типа скидки
     */
    public static PaymentTypeDiscountConstraint getConstraint(PaymentType paymentType, DiscountType discountType) {
        // Matches by id, not object identity; if duplicates exist it returns the first in list
        // order, and it returns null when there is none.
        for (PaymentTypeDiscountConstraint constraint : getConstraints(true)) {
            if (constraint.getPaymentType().getId().equals(paymentType.getId()) &&
                    constraint.getDiscountType().getId().equals(discountType.getId())) {
                return constraint;
            }
        }
        return null;
    }

}
