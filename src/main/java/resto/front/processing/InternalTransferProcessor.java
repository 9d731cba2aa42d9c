/*
 * Turns sale events into internal transfer documents. getHeader derives the grouping header from
 * an event. createNewDocumentSpecific opens a transfer from that header, and createNewItem adds
 * each stub's product and amount to it.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.db.DataClass;

@DataClass
public class InternalTransferProcessor
        extends AbstractStorePairDocumentProcessor<InternalTransferHeader, InternalTransferItem, InternalTransfer> {

    @Override
    public InternalTransferHeader getHeader(ItemSaleEvent event) {
        // The date comes from SessionWriteoffHelper for this document type. The source store is
        // the event's own or retrieved store, and the destination is its store-to.
        return new InternalTransferHeader(
                SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()),
                event.getConception(),
                event.getOrRetrieveStore(),
                event.getStoreTo(),
                event.getSessionId());
    }

    @Override
    public InternalTransferItem createNewItem(InternalTransfer document, ItemStub stub) {
        // Only product and amount reach the document; sum, discount, VAT and size on the stub are
        // not used.
        return document.addItem(stub.getProduct(), stub.getAmount());
    }

    @NotNull
    @Override
    public InternalTransfer createNewDocumentSpecific(InternalTransferHeader header) {
        // The Joda DateTime is converted to java.util.Date, and an empty string is passed as the
        // second argument.
        return new InternalTransfer(
                header.getDateIncoming().toDate(),
                "",
                header.getStoreFrom(),
                header.getStoreTo());
    }

    @Override
    @NotNull
    public DocumentType getDocumentType() {
        return DocumentType.INTERNAL_TRANSFER;
    }

    @Override
    public boolean isNdsSupported() {
        // Returning false makes ItemStub.setNdsPercentIfSupported keep the VAT rate at zero for
        // these items.
        return false;
    }

}
