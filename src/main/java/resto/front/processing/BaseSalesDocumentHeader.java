/*
 * Key for sales documents: on top of the incoming date, conception and session id, two headers
 * must also share the store, account and target account to be equal. These three values are added
 * both to DocumentHeader's hash list and to its equality check. The second constructor builds the
 * key from an existing sales document, taking its default store, revenue account and target
 * account, so it compares equal to a header built from the same values.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.AbstractSalesDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Исходные данные для определения заголовка документа продаж.
 */
public class BaseSalesDocumentHeader extends DocumentHeader {

    private final Store store;
    private final Account account;
    private final Account accountTo;

    /**
     * Store and both accounts are kept as given, null included; Objects.equal and the hash treat
     * two nulls as equal.
     */
    protected BaseSalesDocumentHeader(@NotNull DateTime dateIncoming, Store store, Account account, Account accountTo, @Nullable Conception conception, Guid sessionId) {
        super(dateIncoming, conception, sessionId);
        this.store = store;
        this.account = account;
        this.accountTo = accountTo;
    }

    /**
     * Maps the document's revenue account to account and its target account to accountTo, in the
     * order the protected constructor expects.
     */
    public BaseSalesDocumentHeader(@NotNull AbstractSalesDocument<?, ?> doc) {
        this(doc.getDateTimeIncoming(), doc.getDefaultStore(), doc.getRevenueAccount(), doc.getAccountTo(), doc.getConception(), doc.getSessionId());
    }

    public Store getStore() {
        return store;
    }

    public Account getAccount() {
        return account;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // Must list the same three fields that specificEquals compares, so headers that are equal
        // also get equal hashes.
        return Arrays.<Object>asList(
                getStore(),
                getAccount(),
                getAccountTo()
        );
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // The instanceof test returns false for a plain DocumentHeader of another kind even when
        // the date, conception and session match.
        return obj instanceof BaseSalesDocumentHeader &&
                Objects.equal(getStore(), ((BaseSalesDocumentHeader) obj).getStore()) &&
                Objects.equal(getAccount(), ((BaseSalesDocumentHeader) obj).getAccount()) &&
                Objects.equal(getAccountTo(), ((BaseSalesDocumentHeader) obj).getAccountTo());
    }

}
