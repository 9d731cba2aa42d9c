/*
 * Resolves the payment type for a card system name from a per-name table, falling back to a
 * default type only when that fallback is switched on.
 */
package resto.front.card_processing;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.front.payment.PaymentType;

@DataClassEntityField
public class CardSystemMapping {

	private boolean useDefaultPaymentType;
	private PaymentType defaultPaymentType;

	@NotNull
	private Map<String, PaymentType> paymentTypes = new HashMap<>();

	public CardSystemMapping() {
	}

	public PaymentType getPaymentType(String cardSystemName) {
		// Example: a name missing from the table gives null when useDefaultPaymentType is false,
		// and defaultPaymentType (possibly null) when it is true.
		PaymentType paymentType = paymentTypes.get(cardSystemName);
		if (paymentType == null && useDefaultPaymentType) {
			paymentType = defaultPaymentType;
		}
		return paymentType;
	}
}
