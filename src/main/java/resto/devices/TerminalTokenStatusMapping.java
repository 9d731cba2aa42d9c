/*
 * Maps TerminalTokenStatus to a database string of at most 32 characters. TYPE holds this class's
 * qualified name so mappings can refer to it.
 */
package resto.devices;

import resto.db.hibernate.type.EnumStringMapping;

public class TerminalTokenStatusMapping extends EnumStringMapping<TerminalTokenStatus> {
	public static final int MAX_LENGTH = 32;
	public static final String TYPE = "resto.devices.TerminalTokenStatusMapping";

	public TerminalTokenStatusMapping() {
		super(TerminalTokenStatus.class, MAX_LENGTH);
	}
}
