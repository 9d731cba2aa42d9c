/*
 * Builds sales documents from item sale events. getHeader picks the date, store, accounts and
 * banquet flag, and createNewSalesDocument creates the document from that header. The event's
 * split-VAT flag travels through updateItemStub into the stub, and from there into new or updated
 * document items. Unlike the production processor, it reports VAT support.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductKey;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.db.DataClass;

/**
 * Класс, обрабатывающий продажи
 */
@DataClass
public class SalesDocumentProcessor
        extends AbstractSalesDocumentProcessor<
        SalesDocument, SalesDocumentItem, SalesDocumentHeader>
{
    @NotNull
    @Override
    protected SalesDocument createNewSalesDocument(SalesDocumentHeader header) {
        // Only the accounting date and the banquet flag come from the header; the other three
        // constructor arguments are passed as null.
        return new SalesDocument(header.getDateIncoming().toDate(), "", null, null, null, header.isBanquet());
    }

    @Override
    public SalesDocumentHeader getHeader(ItemSaleEvent bse) {
        // A payment system account on the event replaces the processor's default revenue account.
        // Sales paid through different payment systems therefore get headers that are not equal.
        Account revenueAccount = (bse.getPaymentSystemAccount() == null) ? getRevenueAccount() : bse.getPaymentSystemAccount();

        return new SalesDocumentHeader(
                SessionWriteoffHelper.calculateDateIncoming(bse, getDocumentType()),
                bse.getOrRetrieveStore(),
                revenueAccount,
                getAccountTo(),
                bse.getConception(),
                bse.getSession().getId(),
                bse.isOrderBanquet());
    }

    @Override
    public SalesDocumentItem createNewItem(SalesDocument doc, ItemStub stub) {
        // The parent creates and fills the item; the split-VAT flag is set afterwards from the
        // stub.
        SalesDocumentItem item = super.createNewItem(doc, stub);
        item.setSplitVat(stub.isSplitVat());
        return item;
    }

    @Override
    public void updateItem(SalesDocumentItem item, ItemStub stub) {
        // The parent update runs first, and the split-VAT flag is then copied from the stub, as in
        // createNewItem.
        super.updateItem(item, stub);
        item.setSplitVat(stub.isSplitVat());
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent bse) {
        // The parent fills the stub first; the split-VAT flag is then copied from this event onto
        // the stub.
        super.updateItemStub(productKey, stub, bse);
        stub.setSplitVat(bse.isSplitVat());
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.SALES_DOCUMENT;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
}
