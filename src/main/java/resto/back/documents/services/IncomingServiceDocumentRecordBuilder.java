/*
 * Turns a list of service documents into list records by asking each document to create its own
 * record. The output keeps the input order, and an empty input gives an empty list.
 */
package resto.back.documents.services;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.services.BaseService;
import resto.index.IntervalCriteria;

public class IncomingServiceDocumentRecordBuilder extends DefaultDocumentRecordBuilder<BaseService, BaseServiceListRecord>
{
    @Override
    @NotNull
    public List<BaseServiceListRecord> build(@NotNull List<BaseService> documents, IntervalCriteria<Date> dateCriteria)
    {
        // The list is presized to the number of documents because each one yields exactly one
        // record.
        List<BaseServiceListRecord> records = Lists.newArrayListWithCapacity(documents.size());
        for (BaseService document : documents) {
            // Each document builds its record itself, so what the record holds depends on
            // createRecord.
            BaseServiceListRecord listRecord = document.createRecord();
            records.add(listRecord);
        }
        return records;
    }
}
