/*
 * Filters configurable payment types for replication, holding back any type whose document
 * processor is a TransformationDocumentProcessor or a subclass of it, while all other types follow
 * the inherited replicatability rule.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.payment.ConfigurablePaymentType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.TransformationDocumentProcessor;
import resto.replication.processor.AbstractDataProcessor;

public class TransformationDocumentProcessorFilter extends AbstractDataProcessor<ConfigurablePaymentType> {
    protected TransformationDocumentProcessorFilter() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    public String getChangeId() {
        // Идентификатор изменения совпадает с TransformationDocumentProcessor.
        return "TransformationDocumentProcessor";
    }

    @Override
    public boolean isReplicatable(@NotNull ConfigurablePaymentType paymentType) {
        DocumentProcessor<?,?,?,? extends PartiallyProcessableDocument<?,?>> processor = paymentType.getDocumentProcessor();
        // A type with no document processor passes this check; isAssignableFrom on the runtime
        // class also matches subclasses of TransformationDocumentProcessor.
        return super.isReplicatable(paymentType)
               && (processor == null || !TransformationDocumentProcessor.class.isAssignableFrom(processor.getClass()));
    }
}
