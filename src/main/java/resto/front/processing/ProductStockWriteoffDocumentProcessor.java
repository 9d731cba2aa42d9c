/*
 * Processor for product stock write-off events: the header takes its date from the event's day and
 * creation time, plus the event's store and target account, with no conception. Documents are
 * created from those header fields, and VAT is not supported.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.ProductStockWriteoffDocument;

public class ProductStockWriteoffDocumentProcessor extends AbstractWriteoffDocumentProcessor<ProductStockWriteoffEvent, ProductStockWriteoffDocument> {

	public static final ProductStockWriteoffDocumentProcessor INSTANCE = new ProductStockWriteoffDocumentProcessor();

	public WriteoffDocumentHeader getHeader(ProductStockWriteoffEvent event) {
		DateTime docDate = SessionWriteoffHelper.calculateDateIncoming(event.getDay(), new DateTime(event.getDateCreated()), getDocumentType());
		// Conception and the last header argument are always null, so grouping relies on date,
		// store and account.
		return new WriteoffDocumentHeader(docDate, null, event.getStore(), event.getAccountTo(), null);
	}

	@Override
	public @NotNull ProductStockWriteoffDocument createNewDocumentSpecific(WriteoffDocumentHeader key) {
		return new ProductStockWriteoffDocument("", key.getDateIncoming().toDate(), key.getStoreFrom(), key.getAccountTo());
	}

	@Override
	public boolean isNdsSupported() {
		return false;
	}
}
