/*
 * Groups internal transfers by source and destination store, over the date, conception and session
 * held by DocumentHeader. A header is built either from an InternalTransfer or from explicit
 * values. Both stores are final and drive hashing and equality.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.InternalTransfer;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class InternalTransferHeader extends DocumentHeader {
	private final Store storeFrom;
	private final Store storeTo;

	protected InternalTransferHeader(DateTime dateIncoming, Conception conception, Store storeFrom, Store storeTo, Guid sessionId) {
		super(dateIncoming, conception, sessionId);
		this.storeFrom = storeFrom;
		this.storeTo = storeTo;
	}

	public InternalTransferHeader(@NotNull InternalTransfer doc) {
		this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStoreFrom(), doc.getStoreTo(), doc.getSessionId());
	}

	public Store getStoreFrom() {
		return this.storeFrom;
	}

	public Store getStoreTo() {
		return this.storeTo;
	}

	@NotNull
	protected List<Object> getHashKeys() {
		// Unlike the incoming-service header, the session id is not among the hash keys.
		return Arrays.asList(getStoreFrom(), getStoreTo());
	}

	protected boolean specificEquals(Object other) {
		// Guava Objects.equal treats two null stores as equal, so headers missing a store still
		// match each other.
		return other instanceof InternalTransferHeader && Objects.equal(getStoreFrom(), ((InternalTransferHeader) other).getStoreFrom()) && Objects.equal(getStoreTo(), ((InternalTransferHeader) other).getStoreTo());
	}
}
