/*
 * Holds the data the invoice repository keeps for one document: its id, incoming date, concrete
 * document type and document number. Equality and hashing depend only on the document id, so two
 * values for the same document count as equal even when their other fields differ.
 */
package resto.back.documents.repository.invoice;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.db.Guid;
import resto.utils.DateUtils;

public class InvoiceRepositoryValue
{
    @NotNull
    private final Guid documentId;

    @NotNull
    private DocumentType documentType;

    @NotNull
    private Date dateIncoming;

    @NotNull
    private String documentNumber;


    public InvoiceRepositoryValue(@NotNull Guid id, @NotNull Date dateIncoming,
                                  @NotNull DocumentType documentType, @NotNull String documentNumber)
    {
        this.documentId = id;
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        this.documentType = documentType;
        this.documentNumber = documentNumber;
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
    public DocumentType getDocumentType() {
        return documentType;
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Only documentId is compared. Type, date and number are ignored, so inside a Multiset every
     * value carrying the same id is counted as one element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvoiceRepositoryValue that = (InvoiceRepositoryValue) o;

        if (!documentId.equals(that.documentId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return documentId.hashCode();
    }

    /**
     * Lists all four fields, and InvoicesLoader prints this form in its trace log.
     */
    @Override
    public String toString() {
        return "InvoiceRepositoryValue{" +
                "documentId=" + documentId +
                ", documentType=" + documentType +
                ", dateIncoming=" + dateIncoming +
                ", documentNumber='" + documentNumber + '\'' +
                '}';
    }
}
