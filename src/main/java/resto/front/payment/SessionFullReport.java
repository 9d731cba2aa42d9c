/*
 * Persisted event holding a session's full report as HTML text, stamped with the current time when
 * constructed and indexed by date (clustered) and by sessionId. SESSION_ID gives a typed property
 * handle for queries on the session column.
 */
package resto.front.payment;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.db.Guid;
import resto.db.OldName;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;

@Entity
@AccessType("field")
@TableIndexes({@TableIndex(columnNames = "date", clustered = true),
		@TableIndex(columnNames = "sessionId")})
@OldName("SessionZReport")
public class SessionFullReport extends RestoEvent {
	public static final Property<Guid> SESSION_ID = new Property<Guid>("sessionId");

	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid sessionId;

	@Type(type = "text")
	private String htmlText;

	// No-argument constructor for the persistence framework; fields stay null until loaded.
	protected SessionFullReport() {

	}

	public SessionFullReport(Guid sessionId, String text) {
		super(new Date());
		this.sessionId = sessionId;
		this.htmlText = text;
	}

	public int getItemsCount() {
		// Reports zero items, since the event holds a single block of text.
		return 0;
	}

	public Guid getSessionId() {
		return sessionId;
	}

	public String getHtmlText() {
		return htmlText;
	}
}
