/*
 * Answers notice queries from the in-memory entity manager through three indexed views instead of
 * the database. The constructor builds one index keyed by concrete class and ordered by receive
 * date, one keyed and ordered by revision, and one keyed by the unread flag. It registers all
 * three with the entity manager for Notice, and then adds a NoticesListener so that each notice
 * change refreshes the shared NoticesState. Each query method picks one index and passes it a key
 * or a range.
 */
package resto.back.notices;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.AEM)
public class LoadedNoticesDao implements NoticesDao {
	/**
	 * Shared by the date index and the unread index as their ordering value, so both sort notices
	 * by receive date with nulls first.
	 */
	private static final Function<Notice, Date> FUNCTION_DATE = new Function<Notice, Date>() {
		@Override
		public Date apply(Notice notice) {
			return notice.getDateReceived();
		}
	};
	final AbstractMemoryEntityManager entityManager;
	private final DefaultIndexedView<Notice, Class, Date, Guid> indexDateReceived;
	private final DefaultIndexedView<Notice, Integer, Integer, Guid> indexRevision;
	private final DefaultIndexedView<Notice, Boolean, Date, Guid> indexUnread;

	public LoadedNoticesDao(AbstractMemoryEntityManager entityManager) {
		this.entityManager = entityManager;
		this.indexDateReceived = DefaultIndexedView.createIndexedView(
				"Notice_class_dateReceived", new Function<Notice, Class>() {
					@Override
					public Class apply(Notice entity) {
						return entity.getClass();
					}
				}, FUNCTION_DATE, IndexHashingStrategy.EQUALITY);

		// Revision serves as both the key and the ordering value, so a range search over this view
		// is a range over revisions.
		this.indexRevision = new DefaultIndexedView<Notice, Integer, Integer, Guid>(
				"Notice_class_revision", new Function<Notice, Integer>() {
					@Override
					public Integer apply(Notice entity) {
						return entity.getRevision();
					}
				}, IndexHashingStrategy.EQUALITY, Predicates.<Notice> alwaysTrue(),
				Entity.FUNCTION_ID, Ordering.<Integer> natural().nullsFirst(),
				new Function<Notice, Integer>() {
					@Override
					public Integer apply(Notice entity) {
						return entity.getRevision();
					}
				}, Ordering.<Integer> natural().nullsFirst(), false);
		
		this.indexUnread = new DefaultIndexedView<Notice, Boolean, Date, Guid>(
				"Notice_class_unread", new Function<Notice, Boolean>() {
					@Override
					public Boolean apply(Notice entity) {
						return entity.isUnread();
					}
				}, IndexHashingStrategy.EQUALITY, new Predicate<Notice>() {
					@Override
					public boolean apply(Notice input) {
						return input.isUnread();
					}
				}, 
				Entity.FUNCTION_ID, Ordering.<Date> natural().nullsFirst(),
				FUNCTION_DATE, Ordering.<Date> natural().nullsFirst(), 
				false);
		
		this.entityManager.addIndexedView(Notice.class, this.indexDateReceived);
		this.entityManager.addIndexedView(Notice.class, this.indexRevision);
		this.entityManager.addIndexedView(Notice.class, this.indexUnread);
		// The listener sees every created, updated or deleted Notice and stamps NoticesState with
		// the current time.
		this.entityManager.addListener(Notice.class, new NoticesListener());
	}

	@Override
	public @NotNull Collection<Notice> getNoticesByDate(IntervalCriteria<Date> dateCriteria) {
		return indexDateReceived.searchRangeUnion(dateCriteria);
	}

	@Override
	@NotNull
	public Collection<Notice> getNoticesByRevision(int revision) {
		// Open-ended at the top: for revision 5, notices with revision 5, 6, 7 and upward are
		// returned.
		return indexRevision.searchRangeUnion(IntervalCriteria.greaterOrEqualsThan(revision));
	}
	
	@Override
	@NotNull
	public Collection<Notice> getUnreadNotices() {
		// Reads the group stored under key true of the view built on the unread flag.
		return indexUnread.getElements(true).getElements();
	}

}
