/*
 * Header for sales documents, keyed by store, revenue account, target account and banquet flag. It
 * is created from explicit values or rebuilt from a stored SalesDocument. The banquet flag only
 * counts when the global property for separate banquet documents is on, and both hashing and
 * equality read it through isBanquet rather than the field.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.Guid;

public class SalesDocumentHeader extends BaseSalesDocumentHeader {
    private final boolean banquet;

    public SalesDocumentHeader(@NotNull DateTime dateIncoming, Store store, Account account, Account accountTo, @Nullable Conception conception, Guid sessionId, boolean banquet) {
        super(dateIncoming, store, account, accountTo, conception, sessionId);
        this.banquet = banquet;
    }

    public SalesDocumentHeader(@NotNull SalesDocument document) {
        this(document.getDateTimeIncoming(),
                document.getDefaultStore(), document.getRevenueAccount(),
                document.getAccountTo(),
                document.getConception(), document.getSessionId(),
                document.isBanquet());
    }

    public boolean isBanquet() {
        // The stored flag is ANDed with the property on every call. With the property off, every
        // header reports false, so banquet and regular sales get equal keys. Switching the
        // property changes the hash of headers that already exist.
        return RestoServiceLocator.get(RestoProperties.class).isGenerateSeparateSalesDocumentsForBanquets() && banquet;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // These four values are exactly the ones compared in specificEquals, which keeps equal
        // headers producing equal hashes.
        return Arrays.<Object>asList(getStore(), getAccount(), getAccountTo(), isBanquet());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Objects.equal lets null stores or accounts compare equal. The banquet values are
        // autoboxed before they are compared.
        return (obj instanceof SalesDocumentHeader)
                && Objects.equal(getStore(), ((SalesDocumentHeader) obj).getStore())
                && Objects.equal(getAccount(), ((SalesDocumentHeader) obj).getAccount())
                && Objects.equal(getAccountTo(), ((SalesDocumentHeader) obj).getAccountTo())
                && Objects.equal(isBanquet(), ((SalesDocumentHeader) obj).isBanquet());
    }

}
