/*
 * Lists the notice kinds, each with a display name that differs from its constant name. A static
 * map, built once from values(), resolves a display name back to its constant, and getValue
 * returns null for an unknown name. The database string comes from toString, which gives the
 * constant name, such as MEDICAL_ANALYSIS rather than MedicalAnalysis.
 */
package resto.back.notices;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;

@DataClassEntityField()
public enum NoticeType implements WithEnumDbString {
	OLAP("Olap"),
	EVENTS("Events"),
	MEDICAL_ANALYSIS("MedicalAnalysis");

	private final @NotNull String name;

	NoticeType(@NotNull String name) {
		this.name = name;
		
	}

	private static final Map<String, NoticeType> NOTICE_TYPE_MAP = new HashMap<String, NoticeType>();
	static {
		for (NoticeType type : NoticeType.values()) {
			NOTICE_TYPE_MAP.put(type.name, type);
		}
	}

	public String getEnumDbString() {
		return toString();
	}

	public @NotNull String getName() {
		return name;
	}

	public static NoticeType getValue(String name) {
		return NOTICE_TYPE_MAP.get(name);
	}

}
