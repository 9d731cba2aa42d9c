/*
 * List row for a return to a supplier, adding an incoming-invoice caption to the outgoing-document
 * row.
 */
package resto.back.documents;

import resto.db.DataClass;

/**
 * Запись в списке возвратов поставщикам
 */
@DataClass
public class ReturnedInvoiceListRecord extends OutgoingDocumentListRecord {
    
    /**
     * Empty, not null, until set; the setter accepts null as well.
     */
    private String incomingInvoiceCaption = "";

    public String getIncomingInvoiceCaption() {
        return incomingInvoiceCaption;
    }

    public void setIncomingInvoiceCaption(String incomingInvoiceCaption) {
        this.incomingInvoiceCaption = incomingInvoiceCaption;
    }
}
