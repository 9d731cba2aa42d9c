package resto.back.documents;

import resto.db.DataClass;

/**
 * Запись списка накладных на возврат товара. Отображается в списке документов и дополнительно
 * содержит заголовок связанной расходной накладной.
 *
 */
@DataClass
public class IncomingReturnedInvoiceListRecord extends OutgoingDocumentListRecord {
    /**
     * It starts empty rather than null, so the getter is non-null unless the setter is passed
     * null.
     */
    private String outgoingInvoiceCaption = "";

    public String getOutgoingInvoiceCaption() {
        return outgoingInvoiceCaption;
    }

    public void setOutgoingInvoiceCaption(String outgoingInvoiceCaption) {
        this.outgoingInvoiceCaption = outgoingInvoiceCaption;
    }
}
