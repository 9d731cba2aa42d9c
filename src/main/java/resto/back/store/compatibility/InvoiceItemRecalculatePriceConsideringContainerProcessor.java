/*
 * On chain import, recomputes the item prices of incoming, outgoing and sales invoice documents
 * with the container taken into account. It then lets each document replicate. Other document
 * types and other directions pass through untouched.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class InvoiceItemRecalculatePriceConsideringContainerProcessor<TItem extends AbstractInvoiceItem> extends AbstractDataProcessor<AbstractInvoiceDocument<TItem>> {

	protected InvoiceItemRecalculatePriceConsideringContainerProcessor() {
		// The raw cast is needed because a generic class literal cannot be written.
		super((Class) AbstractInvoiceDocument.class);
	}

	/**
	 * Only documents whose type is in this list get their prices recomputed.
	 */
	private final List<DocumentType> documentTypes = Lists.newArrayList(
			DocumentType.INCOMING_INVOICE,
			DocumentType.OUTGOING_INVOICE,
			DocumentType.SALES_DOCUMENT);

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull AbstractInvoiceDocument<TItem> document, ReplicationContext replicationContext) {
		// Both conditions are required; for example, an outgoing invoice arriving outside chain
		// import keeps its stored prices.
		if (isImportingOnChain(replicationContext) && documentTypes.contains(document
				.getType())) {
			List<TItem> items = document.getItems();

			for (TItem item : items) {
				BigDecimal oldAmountWithoutNds = item.getPrice();
				BigDecimal newAmountWithoutNds = AbstractInvoiceItem
						.calcPrice(item.getAmount(), item.getSum(), item.getProduct(), item.getContainerId());

				// compareTo ignores scale, so 10.0 against 10.00 counts as equal and the item is
				// left alone.
				if (oldAmountWithoutNds.compareTo(newAmountWithoutNds) != 0) {
					// The sum is captured before setPrice and written back after it, so the item
					// keeps the sum it arrived with. The price without VAT is then recomputed from
					// the new values.
					BigDecimal price = item.getSum();
					item.setPrice(newAmountWithoutNds);
					item.setSum(price); // обновили сумму на всякий
					item.recomputeAndUpdatePriceWithoutNds();
				}
			}
		}
		// Recalculation never blocks replication; every document is replicated.
		return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return InvoiceItemRecalculatePriceConsideringContainerProcessor.class.getSimpleName();
	}
}
