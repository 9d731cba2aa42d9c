/*
 * Header that groups incoming-inventory documents by store in addition to the fields held by
 * DocumentHeader, feeding the store into hashing and equality through getHashKeys and
 * specificEquals.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.IncomingInventory;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class IncomingInventoryHeader extends DocumentHeader {

    private final Store store;

    protected IncomingInventoryHeader(DateTime dateIncoming,
                                       Conception conception,
                                       Store store,
                                       Guid sessionId)
    {
        super(dateIncoming, conception, sessionId);
        this.store = store;
    }

    public IncomingInventoryHeader(@NotNull IncomingInventory doc) {
        // Rebuilds the header from an existing document's incoming date, conception, store and
        // session id.
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getStore(), doc.getSessionId());
    }

    public Store getStore() {
        return store;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // Only the store is given as a hash key, matching the store-only comparison in
        // specificEquals.
        return Lists.newArrayList(getStore());
    }

    @Override
    protected boolean specificEquals(Object other) {
        // Objects.equal compares null-safely, so two null stores count as equal.
        return (other instanceof IncomingInventoryHeader) &&
               Objects.equal(getStore(), ((IncomingInventoryHeader) other).getStore());
    }
}
