/*
 * When a payment type turns fiscal, adds it as an applicable payment type to every IikoNetSettings
 * whose related type is a Platius payment type other than itself. The update returns early for
 * deleted, non-fiscal or non-applicable types and when the original copy already had the same
 * fiscal flag. getOriginalPaymentTypeCopy supplies that original as a deep clone.
 */
package resto.front.payment;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.card_processing.iikonet.IikoNetSettings;

public class FiscalPaymentTypeCreationHandler {
    public static void updatePlatiusPaymentTypes(@Nullable PaymentType originalPaymentTypeCopy,
                                                 @NotNull PaymentType updatedPaymentType) {

        if (updatedPaymentType.isDeleted() || !updatedPaymentType.isFiscalType()) return;

        if (!updatedPaymentType.isApplicablePaymentType()) {
            return;
        }

        // Example: original non-fiscal, updated fiscal, so the flags differ and the update goes
        // on; both fiscal returns here. A null original, as for a new type, always goes on.
        if (originalPaymentTypeCopy != null &&
                originalPaymentTypeCopy.isFiscalType() == updatedPaymentType.isFiscalType()) {
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<PaymentType> platiusPaymentTypes = em.getAllCopy(PaymentType.class).stream()
                .filter(PaymentType::isPlatius)
                .collect(Collectors.toSet());

        if (platiusPaymentTypes.isEmpty()) return;

        // The entity stored in the EntityManager, not the passed copy, is added to the settings;
        // if none is stored an exception is thrown.
        PaymentType paymentTypeToAdd = em.get(PaymentType.class, updatedPaymentType.getId());
        if (paymentTypeToAdd == null) {
            throw RestoException.format("Payment type with must have already been " +
                    "saved in Entity Manager: %s", updatedPaymentType);
        }

        List<IikoNetSettings> iikoNetSettingsList = em.getAllCopy(IikoNetSettings.class);
        for (IikoNetSettings iikoNetSettings : iikoNetSettingsList) {
            if (iikoNetSettings.getRelatedType() != null &&
                    platiusPaymentTypes.contains(iikoNetSettings.getRelatedType()) &&
                    !Objects.equals(iikoNetSettings.getRelatedType().getId(), updatedPaymentType.getId())) {
                iikoNetSettings.addApplicablePaymentType(paymentTypeToAdd);
            }
        }
    }

    @Nullable
    public static PaymentType getOriginalPaymentTypeCopy(@NotNull ByValue<PaymentType> paymentType) {
        return EntityUtil.deepClone(EntityUtil.getOriginalEntity(paymentType));
    }
}
