package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;

/**
 * Запись списка приходных накладных. Отображается в списке документов и дополнительно
 * содержит данные из INCOMING_INVOICE (накладная поставщика, своевременность поставки, соответствие заказу).
 *
 */
@DataClass
public class IncomingInvoiceListRecord extends EditableDocumentListRecord {

    /**
     * Номер документа.
     */
    private String invoiceIncomingNumber;

    /**
     * Признак наличия расхождений в сумме или в количестве позиций.
     */
    private boolean hasDifference;

    /**
     * Номер накладной.
     */
    @DefaultNull
    @Nullable
    protected String invoice;

    /**
     * Признак своевременной поставки.
     */
    @DefaultNull
    @Nullable
    private Boolean deliveryOnTime;

    /**
     * Признак соответствия заказу.
     */
    @DefaultNull
    @Nullable
    private Boolean matchesToTheOrder;

    /**
     * Признак наличия расхождений в ценах.
     */
    @DefaultBool(false)
    private boolean hasPriceDeviations;

    /**
     * A record made this way has no difference flag and a null incoming number. Neither field has
     * a setter.
     */
    protected IncomingInvoiceListRecord() {

    }


    /**
     * This is the only way to set hasDifference and invoiceIncomingNumber.
     */
    public IncomingInvoiceListRecord(boolean hasDifference, String invoiceIncomingNumber) {
        this.hasDifference = hasDifference;
        this.invoiceIncomingNumber = invoiceIncomingNumber;
    }


    public boolean hasDifference() {
        return hasDifference;
    }

    public String getInvoiceIncomingNumber() {
        return invoiceIncomingNumber;
    }

    public boolean isHasPriceDeviations() {
        return hasPriceDeviations;
    }

    public void setHasPriceDeviations(boolean hasPriceDeviations) {
        this.hasPriceDeviations = hasPriceDeviations;
    }

    @Nullable
    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(@Nullable String invoice) {
        this.invoice = invoice;
    }

    /**
     * This returns null when delivery timeliness was never recorded, so callers must not unbox it
     * directly.
     */
    @Nullable
    public Boolean isDeliveryOnTime() {
        return deliveryOnTime;
    }

    public void setDeliveryOnTime(@Nullable Boolean deliveryOnTime) {
        this.deliveryOnTime = deliveryOnTime;
    }

    /**
     * This returns null when order matching was never recorded, so callers must not unbox it
     * directly.
     */
    @Nullable
    public Boolean isMatchesToTheOrder() {
        return matchesToTheOrder;
    }

    public void setMatchesToTheOrder(@Nullable Boolean matchesToTheOrder) {
        this.matchesToTheOrder = matchesToTheOrder;
    }
}
