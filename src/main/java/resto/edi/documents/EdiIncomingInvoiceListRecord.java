/*
 * The list-row form of an EDI incoming invoice. It adds the linked order id and whether the
 * invoice was created locally. EdiIncomingInvoice.createRecord sets both through the public
 * constructor and then copies in the base record fields.
 */
package resto.edi.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.IncomingInvoiceListRecord;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class EdiIncomingInvoiceListRecord extends IncomingInvoiceListRecord {

    @Nullable
    private Guid ediOrderId;

    /**
     * The converter is told to generate a field and a getter but no setter, so this value stays as
     * the constructor set it.
     */
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    private boolean isLocallyCreated;

    protected EdiIncomingInvoiceListRecord() {
    }

    public EdiIncomingInvoiceListRecord(@Nullable Guid ediOrderId, boolean isLocallyCreated) {
        this.ediOrderId = ediOrderId;
        this.isLocallyCreated = isLocallyCreated;
    }

    @Nullable
    public Guid getEdiOrderId() {
        return ediOrderId;
    }

    public void setEdiOrderId(@Nullable Guid ediOrderId) {
        this.ediOrderId = ediOrderId;
    }

    public boolean isLocallyCreated() {
        return isLocallyCreated;
    }
}
