/*
 * Builds list records for payroll documents by loading each payroll's items through PayrollService
 * and letting the reloaded Payroll turn them into one record.
 */
package resto.back.employees.payroll;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentsDao;
import resto.back.store.DocumentRecordBuilder;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.IntervalCriteria;

/**
 * Помощник, формирующий записи списка документов начислений.
 * Использует в своей работе PayrollService.
 */
public class PayrollDocumentListRecordBuilder implements DocumentRecordBuilder<Payroll, PayrollDocumentListRecord> {

    @Override
    @NotNull
    public List<PayrollDocumentListRecord> build(List<Payroll> documents, IntervalCriteria<Date> dateCriteria) {
        // The ids go into a HashSet, so a document listed twice yields one record and the output
        // order does not follow the input order.
        Collection<Guid> payrollIds = Sets.newHashSet(Lists.transform(documents, Entity.FUNCTION_ID));
        List<PayrollDocumentListRecord> records = Lists.newArrayList();
        for (Guid payrollId : payrollIds) {
            List<PayrollItem> payrollItems = PayrollService.getPayrollItems(payrollId);
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            // Each payroll is fetched again from DocumentsDao by id instead of using the instance
            // passed in.
            Payroll payroll = documentsDao.getDocument(Payroll.class, payrollId);
            records.add(payroll.createRecord(payrollItems));
        }
        return records;
    }
}
