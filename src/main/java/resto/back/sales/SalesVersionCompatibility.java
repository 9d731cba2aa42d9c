/*
 * Enum stored as its constant name; MAX_LENGTH, ten, bounds that stored string.
 */
package resto.back.sales;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum SalesVersionCompatibility implements EnumeratedAsString {

	V_8_6,
	V_8_7;

	public static final int MAX_LENGTH = 10;
}
