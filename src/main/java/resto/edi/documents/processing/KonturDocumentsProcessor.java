package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiInvoiceStatus;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.replication.ServerInstance;

/**
 * Статусы EDI при сохранении документов. Проведённый заказ ставится в очередь на отправку (на RMS — запросом,
 * который выполняет сеть); проведённая накладная с EDI-идентификатором — на отправку, без него — в обработанные.
 * Сама отправка поставщику EDI здесь не выполняется.
 */
public class KonturDocumentsProcessor implements KonturOrderProcessor, KonturInvoiceProcessor {

    @Override
    public void processDocumentSaving(@NotNull EdiOrderDocument order, @NotNull DocumentStatus status) {
        // Only the first processing of a newly created order moves it on; saving it again leaves
        // the EDI status alone.
        if (status == DocumentStatus.PROCESSED && order.getEdiStatus() == EdiOrderStatus.CREATED) {
            // Outside a chain the order gets a request status, which processRequestStatuses later
            // turns into TO_SEND.
            order.setEdiStatus(ServerInstance.isChain() ? EdiOrderStatus.TO_SEND : EdiOrderStatus.TO_SEND_REQ);
        }
    }

    @Override
    public void processRequestStatuses(EdiOrderDocument order) {
        // Turns request statuses into their final ones; any other status is left unchanged.
        if (order.getEdiStatus() == EdiOrderStatus.TO_SEND_REQ) {
            order.setEdiStatus(EdiOrderStatus.TO_SEND);
        } else if (order.getEdiStatus() == EdiOrderStatus.CANCELED_REQ) {
            order.setEdiStatus(EdiOrderStatus.CANCELED);
        }
    }

    @Override
    public void processDocumentSaving(@NotNull EdiIncomingInvoice invoice, @NotNull DocumentStatus status) {
        if (status == DocumentStatus.PROCESSED && invoice.getProcessingStatus() == EdiInvoiceStatus.CREATED) {
            // An invoice without an EDI id goes straight to processed instead of being queued to
            // send.
            invoice.setProcessingStatus(invoice.getEdiId() == null ? EdiInvoiceStatus.PROCESSED : EdiInvoiceStatus.TO_SEND);
        }
    }
}
