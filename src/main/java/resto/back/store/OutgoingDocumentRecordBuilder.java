/*
 * Builds list records for outgoing invoice documents on top of the cost-document builder. The
 * inherited build produces the records, and then each record gets the manual payment date and due
 * date of the document at the same index. For each query row, fillRecord adds the row's summed
 * projection to the record's total cost, and a null sum goes through the null guard first.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.db.hibernate.CriteriaResult;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

public class OutgoingDocumentRecordBuilder<TDoc extends AbstractInvoiceDocument<?>>
        extends CostDocumentRecordBuilder<TDoc> {

    public OutgoingDocumentRecordBuilder(TransactionType transactionType) {
        super(transactionType);
    }

    /**
     * Adds to the record's current total instead of replacing it, so several rows for one record
     * add up. For example, a record holding 10 and a row sum of 5 ends at 15.
     */
    @Override
    protected void fillRecord(CriteriaResult result, AccountingDocumentListRecord record) {
        OutgoingDocumentListRecord r = (OutgoingDocumentListRecord) record;
        Decimal sum = result.get(PROJ_SUM);
        // для исходящих документов - используем сумму
        r.setTotalCost(DecimalUtils.guardNulls(sum).toBigDecimal().add(r.getTotalCost()));
    }

    @NotNull
    @Override
    public List<AccountingDocumentListRecord> build(@NotNull List<TDoc> documents, @NotNull IntervalCriteria<Date> dateCriteria) {
        List<AccountingDocumentListRecord> records = super.build(documents, dateCriteria);
        return updateDuePaymentDates(documents, records);
    }

    /**
     * Pairs records with documents by position. The records list must follow the documents list in
     * the same order, and a documents list shorter than the records list makes get throw.
     */
    private  List<AccountingDocumentListRecord> updateDuePaymentDates(@NotNull List<TDoc> documents, List<AccountingDocumentListRecord> records){
        for(int i = 0; i < records.size(); i++){
            records.get(i).setPaymentDate(documents.get(i).getManualPaymentDate());
            records.get(i).setDueDate(documents.get(i).getDueDate());
        }
        return records;
    }
}
