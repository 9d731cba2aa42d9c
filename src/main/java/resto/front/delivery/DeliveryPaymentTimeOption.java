/*
 * Lists two payment moments for a delivery, at dispatch or at closing, each with a Russian label.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryPaymentTimeOption implements LocalizableName {
	AT_DELIVERY_SEND("При отправке доставки"),
	AT_DELIVERY_CLOSE("При закрытии доставки");
	
	DeliveryPaymentTimeOption(String name) {				
	}
}
