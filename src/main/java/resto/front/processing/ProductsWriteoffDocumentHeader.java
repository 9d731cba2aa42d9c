/*
 * Abstract base header for documents that write goods off from one store. It holds storeFrom
 * beside the date, conception and session passed up to DocumentHeader, and provides storeFrom as
 * the hash key and equality field that subclasses extend.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public abstract class ProductsWriteoffDocumentHeader extends DocumentHeader {
    private final Store storeFrom;

    protected ProductsWriteoffDocumentHeader(@NotNull DateTime dateIncoming,
                                             Conception conception,
                                             Store storeFrom, Guid sessionId)
    {
        super(dateIncoming, conception, sessionId);
        this.storeFrom = storeFrom;
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // storeFrom is the only key listed here; date, conception and session are not part of this
        // list.
        return Lists.<Object>newArrayList(getStoreFrom());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Any subclass instance with an equal storeFrom passes this check, so subclasses must add
        // their own comparisons on top.
        return (obj instanceof  ProductsWriteoffDocumentHeader)
                && Objects.equal(getStoreFrom(), ((ProductsWriteoffDocumentHeader) obj).getStoreFrom());
    }
}
