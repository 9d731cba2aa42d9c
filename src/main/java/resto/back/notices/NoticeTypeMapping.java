/*
 * Hibernate string mapping for NoticeType; Notice refers to it through TYPE, and MAX_LENGTH bounds
 * the stored column.
 */
package resto.back.notices;

import resto.db.hibernate.type.EnumStringMapping;

public class NoticeTypeMapping extends EnumStringMapping<NoticeType> {
	public static final int MAX_LENGTH = 20;
	public static final String TYPE = "resto.back.notices.NoticeTypeMapping";
	public NoticeTypeMapping() {
		super(NoticeType.class, MAX_LENGTH);
	}
}
