/*
 * Builds a repository of processed invoice documents grouped by incoming year and by supplier plus
 * invoice string. It hands the base repository four parts: a filter that decides which documents
 * belong, a key extractor, a value extractor and an InvoicesLoader that fills the repository from
 * the database. The filter and the key extractor have to agree for the grouping to stay
 * consistent.
 */
package resto.back.documents.repository.invoice;

import com.google.common.base.Strings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.documents.repository.DocumentInfoRepository;
import resto.back.store.AbstractInvoiceDocument;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Pair;

public class InvoiceRepository<TDocument extends AbstractInvoiceDocument> extends
        DocumentInfoRepository<TDocument, YearKey<Pair<User, String>>, InvoiceRepositoryValue, InvoicesLoader<TDocument>>
{
    public InvoiceRepository(@NotNull Class<TDocument> documentClass) {
        // Only documents with a supplier, a non-empty invoice and PROCESSED status pass the
        // filter. The key takes the year of the incoming date, so a document from year Y with
        // supplier S and invoice "A-1" gets key (Y, (S, "A-1")). requireNonNull throws
        // NullPointerException with the document in its message if the key extractor sees a null
        // supplier.
        super(
                documentClass,
                document -> (document.getSupplier() != null) &&
                        !Strings.isNullOrEmpty(document.getInvoice()) &&
                        document.getStatus() == DocumentStatus.PROCESSED,
                document -> new YearKey<>(
                        DateUtils.toLocalDate(document.getDateIncoming()).getYear(),
                        Pair.create(
                                Objects.requireNonNull(document.getSupplier(),
                                        String.format("Null supplier in document %s", document)),
                                document.getInvoice())),
                document -> new InvoiceRepositoryValue(
                        document.getId(),
                        document.getDateIncoming(),
                        document.getType(),
                        document.getDocumentNumber()),
                new InvoicesLoader<>()
        );
    }
}
