package resto.front.processing;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentReprocessItemSet;
import resto.back.store.ManualOrAutomaticDocument;
import resto.back.store.ProductDocumentItem;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.validate.Validatable;

@DataClass
public interface PartiallyProcessableDocument<T extends ProductDocumentItem, THeader extends DocumentHeader> extends ManualOrAutomaticDocument<T>, Validatable {

	/**
	 * Session id, the grouping key for session-bound documents; it may be null for documents
	 * without a session.
	 */
	Function<PartiallyProcessableDocument<?, ?>, Guid> FUNCTION_SESSION_ID = document -> document.getSessionId();
	Property<Guid> SESSION_ID = new Property("sessionId");

	/**
	 * apply given items and reprocess them
	 * Note that both items and item parts that are not mentioned in <code>items</code> collection remain unchanged.
	 */
	void reprocessPartially(DocumentReprocessItemSet<T> items);

	@Nullable
	Guid getSessionId();

	THeader getHeader();

	void setSessionId(Guid sessionId);

	/**
	 * veto auto processing of the document (for unsettled session)
	 * @return <code>true</code> if document's changes should be committed, <code>false</code> otherwise
	 */
	boolean vetoProcessing();

	void delete();

}
