/*
 * Implemented by objects that may carry a document processor; FUNCTION_PROCESSOR_TYPE maps such an
 * object to that processor's document type.
 */
package resto.back.sales;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;

public interface WithDocumentProcessor {

	/**
	 * Yields null instead of throwing when there is no processor, so callers must handle null
	 * types.
	 */
	Function<WithDocumentProcessor, DocumentType> FUNCTION_PROCESSOR_TYPE = event -> {
		final DocumentProcessor<?, ?, ?, ?> processor = event.getDocumentProcessor();
		return processor != null
				? processor.getDocumentType()
				: null;
	};

	@Nullable
	DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor();
}
