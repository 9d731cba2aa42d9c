/*
 * Turns item sale events into production documents that move goods from a source store to a
 * destination store. getHeader derives a header from the event, createNewDocumentSpecific builds
 * the document from that header, and createNewItem adds lines to it. VAT support is reported as
 * off for this document type.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.db.DataClass;

@DataClass
public class ProductionDocumentProcessor
        extends AbstractStorePairDocumentProcessor<
        ProductionDocumentHeader, ProductionDocumentItem, ProductionDocument>
{
    @Override
    public ProductionDocumentHeader getHeader(ItemSaleEvent bse) {
        // The accounting date comes from the event's day and open time, adjusted by the date rules
        // set for PRODUCTION_DOCUMENT; the source store is taken through getOrRetrieveStore.
        return new ProductionDocumentHeader(
                SessionWriteoffHelper.calculateDateIncoming(bse, getDocumentType()), bse.getConception(), bse.getOrRetrieveStore(), bse.getStoreTo(), bse.getSessionId());
    }

    public ProductionDocumentItem createNewItem(ProductionDocument doc, ItemStub stub) {
        return doc.addItem(stub.getProduct(), stub.getProductSize(), stub.getAmountFactor(), stub.getAmount());
    }

    @Override
    @NotNull
    public ProductionDocument createNewDocumentSpecific(ProductionDocumentHeader header) {
        // Only the accounting date and the two stores are taken from the header here; conception
        // and session id are not passed to the constructor.
        return new ProductionDocument(header.getDateIncoming().toDate(), "", header.getStoreFrom(), header.getStoreTo());
    }

    @Override
    @NotNull
    public DocumentType getDocumentType() {
        return DocumentType.PRODUCTION_DOCUMENT;
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }
}
