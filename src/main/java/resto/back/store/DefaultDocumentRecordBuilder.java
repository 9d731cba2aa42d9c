/*
 * Turns a list of documents into list records by asking each document for its own record, keeping
 * input order and size; the date criteria passed in are not used here.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.index.IntervalCriteria;

/**
 * Строит записи списка документов по {@link AbstractDocument#createRecord()}, по одной на документ, в том же порядке.
 */
public class DefaultDocumentRecordBuilder<TDoc extends AbstractDocument, TRec extends AbstractDocumentListRecord>
        implements DocumentRecordBuilder<TDoc, TRec> {

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public List<TRec> build(List<TDoc> documents, IntervalCriteria<Date> criteria) {
        // The cast to TRec is unchecked, so the caller must pair document and record types whose
        // createRecord result really is a TRec.
        List<TRec> records = new ArrayList<>(documents.size());
        for (TDoc document : documents) {
            records.add((TRec) document.createRecord());
        }
        return records;
    }
}
