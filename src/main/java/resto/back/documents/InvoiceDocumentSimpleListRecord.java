/*
 * A list row for an invoice: document id, incoming date, number and optional supplier. All fields
 * are final, are set once in a constructor and are only read afterwards.
 */
package resto.back.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

/**
 * Краткая запись списка накладных: идентификатор, дата, номер и поставщик.
 */
@DataClass
public class InvoiceDocumentSimpleListRecord {
    @NotNull
    private final Guid documentId;
    @NotNull
    private final Date dateIncoming;
    @NotNull
    private final String documentNumber;
    @Nullable
    private final User supplier;

    @ConstructorWithoutArgs
    protected InvoiceDocumentSimpleListRecord() {
        documentId = null;
        dateIncoming = null;
        documentNumber = null;
        supplier = null;
    }

    /**
     * Stores the arguments as given, without null checks; only supplier is declared nullable.
     */
    public InvoiceDocumentSimpleListRecord(@NotNull Guid documentId, @NotNull Date dateIncoming,
                                           @NotNull String documentNumber, @Nullable User supplier) {
        this.documentId = documentId;
        this.dateIncoming = dateIncoming;
        this.documentNumber = documentNumber;
        this.supplier = supplier;
    }

    @NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @NotNull
    public Date getDateIncoming() {
        return dateIncoming;
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }
}
