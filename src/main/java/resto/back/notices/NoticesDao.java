/*
 * Read queries over notices: by receive-date interval, from a given revision upward, and all
 * notices that are still unread.
 */
package resto.back.notices;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.index.IntervalCriteria;

public interface NoticesDao {
		
	@NotNull
	public Collection<Notice> getNoticesByDate(IntervalCriteria<Date> dateCriteria);

	public @NotNull Collection<Notice> getNoticesByRevision(int revision);

	public @NotNull Collection<Notice> getUnreadNotices();

}
