/*
 * Lists the lifecycle states of a terminal token, and stores each state in the database under its
 * constant name.
 */
package resto.devices;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;

@DataClassEntityField(convert = false)
public enum TerminalTokenStatus implements WithEnumDbString {
	VALID,
	REVOKED,
	DELETED;

	@Override
	public String getEnumDbString() {
		return name();
	}
}
