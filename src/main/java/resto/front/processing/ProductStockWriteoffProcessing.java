/*
 * Groups pending write-off events into existing or new write-off documents. process finds a date
 * window spanning every event's whole day, loads documents in that window, drops deleted ones and
 * passes events and documents to processEvents. For each processor,
 * doProcessEventSpecificDocuments runs a DocumentProcessingHelper over the documents and that
 * processor's events.
 */
package resto.front.processing;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.LoadedDocuments;
import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductStockWriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ProductStockWriteoffProcessing extends AbstractDocumentProcessing<ProductStockWriteoffEvent> {

	private static final RestoLogger LOG = RestoLogger.getLogger();
	public static final ProductStockWriteoffProcessing INSTANCE = new ProductStockWriteoffProcessing();

	@Override
	public Collection<PartiallyProcessableDocument<?, ?>> process() {
		// No events means no document lookup at all.
		if (events.isEmpty()) {
			return Collections.emptyList();
		}

		// Search window starts at the first event's day and grows to cover whole days of every event.
		// Example: events at 10:00 on the 3rd and 09:00 on the 5th give a window from the 3rd
		// at 00:00 to the end of the 5th; a later event dated the 2nd would move the start to
		// the 2nd at 00:00.
		ProductStockWriteoffEvent firstEvent = events.values().iterator().next();
		// Which event is first does not change the final window: the loop always ends at the start
		// of the earliest day and the end of the latest day.
		Date minEventDate = DateUtils.toStartOfTheDay(firstEvent.getDate());
		Date maxEventDate = DateUtils.toEndOfTheDay(minEventDate);
		for (ProductStockWriteoffEvent event : events.values()) {
			final Date date = event.getDate();
			if (date.before(minEventDate))
				minEventDate = DateUtils.toStartOfTheDay(date);
			if (date.after(maxEventDate))
				maxEventDate = DateUtils.toEndOfTheDay(date);
		}

		// Both window bounds are inclusive, so documents stamped exactly at midnight or at end of
		// day are still found.
		final Collection<ProductStockWriteoffDocument> documentCollection = RestoServiceLocator.get(LoadedDocuments.class).getDocumentsReadOnly(ProductStockWriteoffDocument.class,
				IntervalCriteria.betweenInclusive(minEventDate, maxEventDate));

		// Deleted documents are filtered out so events are never merged into them.
		return processEvents(events.values(), documentCollection.stream().
				filter(doc -> doc.getStatus() != DocumentStatus.DELETED).collect(Collectors.toList()));
	}

	@Override
	protected Collection doProcessEventSpecificDocuments(DocumentProcessor<?, ProductStockWriteoffEvent, ?, ?> processor, Collection documentCollection, Collection<ProductStockWriteoffEvent> eventCollection) {
		if (LOG.isDebugEnabled()) LOG.debug("Documents processing start: " + processor.getDocumentType());
		// The helper gets this processor's event subset as well as the full inherited events map,
		// and its raw construction skips generic checks.
		final DocumentProcessingHelper<?, ProductStockWriteoffEvent, ?, ?, ?> helper = new DocumentProcessingHelper(documentCollection, eventCollection, events, processor);
		final Collection docs = helper.processEvents();
		if (LOG.isDebugEnabled()) LOG.debug("Documents processing end: " + processor.getDocumentType());
		return docs;
	}

	@SuppressWarnings("unchecked")
	private <TKey extends DocumentHeader, TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>, TItem extends ProductDocumentItem, TProc extends DocumentProcessor<TKey, ProductStockWriteoffEvent, TItem, TDoc>>
	DocumentProcessingHelper<TKey, ProductStockWriteoffEvent, TItem, TDoc, TProc> createDocumentProcessor(Collection documents, Collection<ProductStockWriteoffEvent> eventCollection, TProc processor) {
		return new DocumentProcessingHelper<TKey, ProductStockWriteoffEvent, TItem, TDoc, TProc>(documents, eventCollection, events, processor);
	}
}
