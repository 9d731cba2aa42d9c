/*
 * Extends the write-off document header with the expense account that goods are written off to.
 * The account takes part in both the hash keys and the equality check, which keeps hashing in line
 * with equals. Headers that match in every parent field but differ in account are therefore
 * treated as distinct.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.config.Conception;
import resto.db.Guid;

public class WriteoffDocumentHeader extends ProductsWriteoffDocumentHeader {

    private final Account accountTo;
    
    public WriteoffDocumentHeader(@NotNull DateTime dateIncoming, @Nullable Conception conception, Store storeFrom,
            Account accountTo, @Nullable Guid sessionId) {
        super(dateIncoming, conception, storeFrom, sessionId);
        this.accountTo = accountTo;
    }
    
    /** Constructor-from. */
    public WriteoffDocumentHeader(@NotNull WriteoffDocument doc) {
        // Builds a header from an existing document's own incoming date, conception, source store,
        // target account and session, in the order the main constructor expects.
        this(doc.getDateTimeIncoming(),
                doc.getConception(),
                doc.getStoreFrom(),
                doc.getAccountTo(),
                doc.getSessionId());
    }

    public Account getAccountTo() {
        return accountTo;
    }
    
    @Override 
    @NotNull 
    protected List<Object> getHashKeys() {
        // Copies the parent's keys into a new list rather than adding to it, then appends the
        // account; a null account is added as a null element.
        List<Object> result = Lists.newArrayList(super.getHashKeys());
        
        result.add(getAccountTo());
        
        return result;
    }

    @Override
    protected boolean specificEquals(Object o) {
        // Both checks must pass: the parent comparison first, then an instanceof guard before the
        // cast, with Objects.equal treating two null accounts as equal.
        return super.specificEquals(o) && (o instanceof WriteoffDocumentHeader)
               && Objects.equal(getAccountTo(), ((WriteoffDocumentHeader)o).getAccountTo());
    }
}
