/*
 * Writes off sale transactions to a single expense account. For each sale event it builds a
 * WriteoffDocumentHeader from the computed incoming date, the event's conception, store and
 * session, plus the configured account. It then creates a WriteoffDocument from such a header. The
 * overrides that take the general DocumentHeader and StoreBase types cast down and forward to the
 * typed versions. Validation requires the account to be set, and both equality and hashing depend
 * on it.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.WriteoffDocument;
import resto.db.DataClass;
import resto.event.StoreBase;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Списание транзакций на расходный счёт
 */
@DataClass
public class WriteoffDocumentProcessor  extends AbstractWriteoffDocumentProcessor implements Validatable {

    /**
     * Null only after the no-arg constructor and before setAccount is called; validate reports
     * that case as an error.
     */
    @NotNull
    private Account account;

    public WriteoffDocumentProcessor() {
    }

    public WriteoffDocumentProcessor(@org.jetbrains.annotations.NotNull Account account) {
        super();
        this.account = account;
    }

    public WriteoffDocumentHeader getHeader(ItemSaleEvent evt) {
        // The incoming date comes from SessionWriteoffHelper for this processor's document type
        // rather than straight from the event.
        return new WriteoffDocumentHeader(
                SessionWriteoffHelper.calculateDateIncoming(evt, getDocumentType()),
                evt.getConception(),
                evt.getOrRetrieveStore(),
                getAccount(),
                evt.getSessionId()
        );
    }

    @org.jetbrains.annotations.NotNull
    public WriteoffDocument createNewDocumentSpecific(WriteoffDocumentHeader key) {
        // Only the header's date, source store and target account go into the document; its
        // conception and session are not passed here.
        return new WriteoffDocument("",
                key.getDateIncoming().toDate(),
                key.getStoreFrom(),
                key.getAccountTo());
    }

    @Override
    public boolean isNdsSupported() {
        // Expense write-offs carry no VAT handling.
        return false;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (account == null) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ExpenseWriteOffShouldBeSet), null);
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && (o instanceof WriteoffDocumentProcessor)
                && Objects.equal(getAccount(), ((WriteoffDocumentProcessor)o).getAccount());
    }

    @Override
    public int hashCode() {
        // Hashes the runtime class together with the account.
        return Objects.hashCode(getClass(), getAccount());
    }

    // accessors

    @org.jetbrains.annotations.NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@org.jetbrains.annotations.NotNull Account account) {
        this.account = account;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
        // The header must be a WriteoffDocumentHeader, as produced by getHeader; any other header
        // type fails with ClassCastException.
        return createNewDocumentSpecific((WriteoffDocumentHeader) header);
    }

    @Override
    public DocumentHeader getHeader(StoreBase evt) {
        // The event must be an ItemSaleEvent, otherwise the cast throws ClassCastException.
        return getHeader((ItemSaleEvent) evt);
    }
}
