/*
 * Contract for turning a list of documents and a date interval criterion into list records of a
 * matching type; the result is never null.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.index.IntervalCriteria;

public interface DocumentRecordBuilder<TDoc extends AbstractDocument, TRec extends AbstractDocumentListRecord> {

    @NotNull
    List<TRec> build(List<TDoc> documents, IntervalCriteria<Date> criteria);
}
