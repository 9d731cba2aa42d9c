/*
 * Supplies payment groups, the default payment type and per-group local ids.
 */
package resto.front.payment;

import java.util.List;
import java.util.Map;

public interface PaymentService {

    List<PaymentGroup> getPaymentGroups();

    PaymentType getDefaultType();

    Map<PaymentGroup, Integer> getPaymentGroupLocalIds();

}
