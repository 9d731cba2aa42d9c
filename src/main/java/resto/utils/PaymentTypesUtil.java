/*
 * Looks up a payment type by name across all payment groups of PaymentService. It checks only
 * non-cash types and returns the first match in group order, or null.
 */
package resto.utils;

import java.util.Objects;

import resto.core.RestoServiceLocator;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentService;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;

public class PaymentTypesUtil {

    public static PaymentType paymentTypeExists(String name, boolean includeEmptyPaymentSystem){
        PaymentService paymentService = RestoServiceLocator.get(PaymentService.class);
        for(PaymentGroup paymentGroup: paymentService.getPaymentGroups()){
            for(PaymentType paymentType: paymentGroup.getTypes()){
                if(paymentType instanceof NonCashPaymentType){
                    PaymentSystem paymentSystem = ((NonCashPaymentType)paymentType).getPaymentSystem();
                    // A payment system is matched by its name. When that fails or there is no
                    // system, the card type name is compared only if includeEmptyPaymentSystem is
                    // set. So the flag also lets types that have a payment system match by card
                    // type name.
                    if(paymentSystem!=null && Objects.equals(paymentSystem.getName(), name))
                        return paymentType;
                    else if(includeEmptyPaymentSystem && Objects.equals(((NonCashPaymentType)paymentType).getCardTypeName(), name))
                        return paymentType;
                }
            }
        }
        return null;
    }
}
