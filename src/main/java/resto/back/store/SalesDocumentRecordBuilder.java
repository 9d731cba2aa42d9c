/*
 * Builds the list records for sales documents by taking the records made by the outgoing-document
 * builder and filling in each record's cash register number and session number. Those numbers come
 * from close-session events, which one Hibernate projection query loads over the requested date
 * interval widened by two days on each side. They are matched to records through the session id of
 * each record's source document.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.accounting.TransactionType;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.sales.CloseSessionEvent;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;

public class SalesDocumentRecordBuilder extends OutgoingDocumentRecordBuilder<SalesDocument>
{
    public SalesDocumentRecordBuilder(TransactionType transactionType) {
        super(transactionType);
    }

    @Override
    public @NotNull List<AccountingDocumentListRecord> build(@NotNull List<SalesDocument> documents, @NotNull IntervalCriteria<Date> dateCriteria) {
        // The parent builds the base records and the session details are added afterwards, so
        // updateRecords relies on every record being an OutgoingDocumentListRecord for its cast.
        List<AccountingDocumentListRecord> term = super.build(documents, dateCriteria);
        return updateRecords(documents,dateCriteria,term);
    }

    private List<AccountingDocumentListRecord> updateRecords(@NotNull List<SalesDocument> documents,
                                                             @NotNull IntervalCriteria<Date> dateCriteria,
                                                             List<AccountingDocumentListRecord> records) {
        List<AccountingDocumentListRecord> result = Lists.newArrayList();
        final Map<Guid, Integer> cashNumberBySessionId = Maps.newHashMap();
        final Map<Guid, Integer> sessionNumberBySessionId = Maps.newHashMap();
        // Indexes documents by id so each record can be joined back to its source document; with a
        // duplicate id, the last document wins.
        final Map<Guid, SalesDocument> documentById = Maps.newHashMap();
        TypedProjection<Guid> projSessionId = CloseSessionEvent.SESSION_ID.typedValue();
        TypedProjection<Integer> projCashNumber = CloseSessionEvent.CASHREGISTER_NUMBER.typedValue();
        TypedProjection<Integer> projSessionNumber = CloseSessionEvent.SESSION_NUMBER.typedValue();

        for (SalesDocument document : documents) {
            documentById.put(document.getId(), document);
        }
        // Loads only the session id, cash register number and session number of close-session
        // events. An interval from day D to day E matches events dated D−2 through E+2.
        List<CriteriaResult> resultList = new ProjectionBuilder()
                .append(projSessionId)
                .append(projCashNumber)
                .append(projSessionNumber)
                .buildAndList(HibernateSession.get().createCriteria(CloseSessionEvent.class)
                        .add(CloseSessionEvent.DATE.greaterOrEquals(new DateTime(dateCriteria.getFrom()).minusDays(2).toDate()))
                        .add(CloseSessionEvent.DATE.lessOrEquals(new DateTime(dateCriteria.getTo()).plusDays(2).toDate())));
        // If several events share a session id, a later row overwrites the numbers from an earlier
        // one.
        for (CriteriaResult row : resultList) {
            Guid sessionId = row.get(projSessionId);
            cashNumberBySessionId.put(sessionId, row.get(projCashNumber));
            sessionNumberBySessionId.put(sessionId, row.get(projSessionNumber));
        }

        for (AccountingDocumentListRecord record : records) {
            OutgoingDocumentListRecord r = (OutgoingDocumentListRecord)record;
            // Relies on each record having come from one of the given documents, since the
            // looked-up document is used without a null check.
            SalesDocument currentDocument = documentById.get(r.getDocumentID());
            Guid sessionId = currentDocument.getSessionId();
            // A record whose document has no session, or whose session has no loaded close event,
            // keeps whatever numbers the parent builder set.
            if (sessionId != null) {
                Integer cashNumber = cashNumberBySessionId.get(sessionId);
                if (cashNumber != null)
                    r.setCashNumber(cashNumber);
                Integer sessionNumber = sessionNumberBySessionId.get(sessionId);
                if (sessionNumber != null)
                    r.setSessionNumber(sessionNumber);
            }
            result.add(r);
        }

        return result;
    }
}
