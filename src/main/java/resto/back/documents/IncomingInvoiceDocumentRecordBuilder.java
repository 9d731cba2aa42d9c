/*
 * Builds list records for incoming invoices and marks those whose prices deviate from the
 * applicable price lists. In one transaction it finds, for each invoice, the supplier price list
 * and the independent price list in force on its incoming date. After the transaction it validates
 * each invoice against that pair and copies the invoice number, due date, manual payment date,
 * order match and delivery-on-time flags into the record.
 */
package resto.back.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.IncomingInvoice;
import resto.back.store.pricelist.IncomingInvoicePricesValidationInfo;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.Pair;

public class IncomingInvoiceDocumentRecordBuilder extends DefaultDocumentRecordBuilder<IncomingInvoice, IncomingInvoiceListRecord> {
    @Override
    @NotNull
    public List<IncomingInvoiceListRecord> build(@NotNull List<IncomingInvoice> documents, IntervalCriteria<Date> dateCriteria) {
        // The capacity matches the input size, since each invoice kept in the map below yields one
        // record.
        List<IncomingInvoiceListRecord> records = Lists.newArrayListWithCapacity(documents.size());

        // All price-list reads run inside a single callTransacted call, and the map pairs each
        // invoice with the two lists it will be checked against.
        Map<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> supplierPriceListMap = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            Map<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> result = Maps.newHashMap();
            for (IncomingInvoice document : documents) {
                User supplier = document.getSupplier();
                // An invoice without a supplier gets a null supplier price list, which is passed
                // to validation as is.
                SupplierPriceList supplierPriceList = supplier == null
                        ? null
                        : RestoServiceLocator.get(SupplierPriceListTable.class).getByDate(supplier, document.getDateIncoming());
                // The independent list is looked up under IndependentPriceList.KEY_EMPTY for the
                // invoice's incoming date, so it does not depend on the supplier.
                IndependentPriceList independentPriceList = RestoServiceLocator.get(IndependentPriceListTable.class)
                        .getByDate(IndependentPriceList.KEY_EMPTY, document.getDateIncoming());
                result.put(document, Pair.create(supplierPriceList, independentPriceList));
            }
            return result;
        });

        // Records follow the HashMap's iteration order, which is not tied to the order of the
        // input list.
        for (Map.Entry<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> entry : supplierPriceListMap.entrySet()) {
            IncomingInvoice document = entry.getKey();
            IncomingInvoiceListRecord listRecord = document.createRecord();

            // hasPriceDeviations is true exactly when this validation reports an error.
            IncomingInvoicePricesValidationInfo validationInfo = document.validateInvoiceByPriceList(entry.getValue().getFirst(), entry.getValue().getSecond(), true, false);
            listRecord.setHasPriceDeviations(validationInfo.isError());
            listRecord.setInvoice(document.getInvoice());
            listRecord.setDueDate(document.getDueDate());
            // The record's payment date comes from the manual payment date, not from the due date.
            listRecord.setPaymentDate(document.getManualPaymentDate());
            listRecord.setMatchesToTheOrder(document.isMatchesToTheOrder());
            listRecord.setDeliveryOnTime(document.isDeliveryOnTime());
            records.add(listRecord);
        }
        return records;
    }
}
