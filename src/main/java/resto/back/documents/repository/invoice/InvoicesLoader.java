/*
 * Reads invoice data straight from the database through column projections and groups it by
 * incoming year, supplier and invoice string. Each concrete document type assignable to the
 * requested class is queried in turn, inside one HibernateSession.exec callback. Every query is
 * limited to processed documents that have a supplier and an invoice, with an incoming date from
 * the previous year to the start of the next. The callback fills a map that loadAll creates
 * beforehand and returns afterwards. Each key holds a multiset of values.
 */
package resto.back.documents.repository.invoice;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.repository.DocumentInfoLoader;
import resto.back.store.AbstractInvoiceDocument;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedCriteria;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Loader of documents info from database.
 * All used information is loaded with projections,
 * the documents themselves are not loaded from database.
 */
public class InvoicesLoader<TDocument extends AbstractInvoiceDocument>
        implements DocumentInfoLoader<TDocument, YearKey<Pair<User, String>>, InvoiceRepositoryValue>
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public Map<YearKey<Pair<User, String>>, Multiset<InvoiceRepositoryValue>> loadAll(
            Class<TDocument> documentClass)
    {
        // The map is created outside the lambda so the callback can fill it and loadAll can return
        // it. If no row passes, the caller gets an empty map.
        Map<YearKey<Pair<User, String>>, Multiset<InvoiceRepositoryValue>> results = Maps.newHashMap();
        HibernateSession.exec(() -> {
            // previous and current year
            LocalDate dateFrom = LocalDate.of(DateUtils.currentYear() - 1, 1, 1);
            // If the current year is Y, the range runs from January 1 of Y-1 to January 1 of Y+1,
            // and betweenIncludingLower is given these as its two bounds.
            LocalDate dateTo = LocalDate.of(DateUtils.currentYear() + 1, 1, 1);
            // Each document type is queried separately against its own document class. The loop's
            // documentType is then stored in every value built from that query's rows.
            for (DocumentType documentType : DocumentType
                    .getAllDocumentTypesAssignableFrom(documentClass))
            {
                // Only these five columns are fetched. The rows are read back later through the
                // same typed values.
                ProjectionBuilder projectionBuilder = new ProjectionBuilder()
                        .appendAll(
                                AbstractInvoiceDocument.ID.typedValue(),
                                AbstractInvoiceDocument.DOCUMENT_NUMBER.typedValue(),
                                AbstractInvoiceDocument.DATE_INCOMING.typedValue(),
                                AbstractInvoiceDocument.SUPPLIER.typedValue(),
                                AbstractInvoiceDocument.INVOICE.typedValue()
                        );
                // INVOICE isNotNull still admits empty strings. Those rows are dropped by the
                // check on each row below.
                List<CriteriaResult> result = projectionBuilder.buildAndList(TypedCriteria
                        .forClass(documentType.getDocumentClass())
                        .add(AbstractInvoiceDocument.DATE_INCOMING.betweenIncludingLower(
                                DateUtils.toDate(dateFrom), DateUtils.toDate(dateTo)))
                        .add(AbstractInvoiceDocument.SUPPLIER.isNotNull())
                        .add(AbstractInvoiceDocument.INVOICE.isNotNull())
                        .add(AbstractInvoiceDocument.STATUS.isIn(DocumentStatus.PROCESSED))
                        .getCriteria());
                for (CriteriaResult row : result) {
                    Guid id = row.get(AbstractInvoiceDocument.ID.typedValue());
                    String documentNumber = row.get(AbstractInvoiceDocument.DOCUMENT_NUMBER.typedValue());
                    Date dateIncoming = row.get(AbstractInvoiceDocument.DATE_INCOMING.typedValue());
                    User supplier = row.get(AbstractInvoiceDocument.SUPPLIER.typedValue());
                    String invoice = row.get(AbstractInvoiceDocument.INVOICE.typedValue());

                    // A row with a null id, date, supplier or number, or with an empty invoice, is
                    // skipped without logging. This mirrors the filter in InvoiceRepository.
                    if (id != null &&
                            dateIncoming != null &&
                            supplier != null &&
                            !Strings.isNullOrEmpty(invoice) &&
                            documentNumber != null)
                    {
                        // The year comes from the incoming date, the same way InvoiceRepository
                        // derives its key, so loaded keys match those built from documents.
                        int year = DateUtils.toLocalDate(dateIncoming).getYear();

                        YearKey<Pair<User, String>> key = new YearKey<>(year, Pair.create(supplier, invoice));
                        // An empty multiset is created the first time a key appears, so the add
                        // below never finds a missing entry.
                        if (!results.containsKey(key)) {
                            results.put(key, HashMultiset.create());
                        }
                        InvoiceRepositoryValue value =
                                new InvoiceRepositoryValue(id, dateIncoming, documentType, documentNumber);
                        // The check spares the String.format call when trace logging is off.
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format("added Key = %s, Value = %s", key, value));
                        }
                        // Values compare only by document id, so a repeated id under the same key
                        // raises that element's count instead of adding a distinct entry.
                        results.get(key).add(value);
                    }
                }
            }
        });
        return results;
    }
}
