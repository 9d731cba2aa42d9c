/*
 * Names two invoice formats, an A4 sheet and a roll, each with a Russian label.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryInvoiceFormat implements LocalizableName {
	A4("Лист A4"),
	ROLL("Рулонная");

	DeliveryInvoiceFormat(String name) {
	}
}
