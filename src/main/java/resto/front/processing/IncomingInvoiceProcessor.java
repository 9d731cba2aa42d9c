/*
 * Processor for incoming invoices that holds the settings used when building them: the supplier,
 * the destination store and a flag for using the sale price, which starts as true. It fills item
 * stubs from a product key, and its generic overrides cast the base-class arguments to
 * invoice-specific types and delegate to the typed methods.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.event.StoreBase;
import resto.front.User;

@DataClass
public class IncomingInvoiceProcessor extends AbstractDocumentProcessor {

    @DefaultNull
    @NotNull private User supplier = null;

    @DefaultNull
    @NotNull private Store storeTo = null;

    private boolean useSalePrice = true;

    protected IncomingInvoiceProcessor() {
    }

    @NotNull
    protected IncomingInvoice createNewDocumentSpecific(IncomingInvoiceHeader header) {
        return null;
    }

    public IncomingInvoiceHeader getHeader(ItemSaleEvent storeEvent) {
        return null;
    }

    public IncomingInvoiceItem createNewItem(IncomingInvoice document, ItemStub itemStub) {
        return null;
    }

    public void updateItem(IncomingInvoiceItem item, ItemStub itemStub) {
    }

    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub itemStub, @NotNull ItemSaleEvent itemSaleEvent) {
        // Product, size and amount factor are copied from the key; the NDS percent goes through
        // setNdsPercentIfSupported with this processor, whose isNdsSupported returns true.
        itemStub.setProduct(productKey.getProduct());
        itemStub.setProductSize(productKey.getProductSize());
        itemStub.setAmountFactor(productKey.getAmountFactor());
        itemStub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
    }

    @Override
    public DocumentType getDocumentType() {
        return null;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }

    @NotNull
    public User getSupplier() {
        return this.supplier;
    }

    public void setSupplier(@NotNull User supplier) {
        this.supplier = supplier;
    }

    @NotNull
    public Store getStoreTo() {
        return this.storeTo;
    }

    public void setStoreTo(@NotNull Store storeTo) {
        this.storeTo = storeTo;
    }

    public boolean isUseSalePrice() {
        return this.useSalePrice;
    }

    public void setUseSalePrice(boolean useSalePrice) {
        this.useSalePrice = useSalePrice;
    }

    // region resto.front.processing.AbstractDocumentProcessor implementation

    @NotNull
    @Override
    protected AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
        // Each generic override casts its argument to the invoice-specific type and delegates; an
        // argument of another type raises ClassCastException.
        return createNewDocumentSpecific((IncomingInvoiceHeader) header);
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub itemStub, @NotNull StoreBase storeEvent) {
        // The store event must be an ItemSaleEvent for the cast to succeed.
        updateItemStub(productKey, itemStub, (ItemSaleEvent) storeEvent);
    }

    @Override
    public void updateItem(ProductDocumentItem item, ItemStub itemStub) {
        updateItem((IncomingInvoiceItem) item, itemStub);
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub itemStub) {
        return createNewItem((IncomingInvoice) document, itemStub);
    }

    @Override
    public DocumentHeader getHeader(StoreBase storeEvent) {
        return getHeader((ItemSaleEvent) storeEvent);
    }

    // endregion

}
