/*
 * Maps item sale events to transformation documents for one configured product. Each event gets a
 * header from its computed incoming date, conception, session, source and target stores, the
 * product and the global assembly-chart setting. Equal headers share one new document. Items are
 * numbered in the order they are added, and stub amounts grow by the result of the configured
 * operation. Equality and hashing include the product and the operation, so processors that differ
 * in either are kept apart as map keys.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.TransformationDocument;
import resto.back.store.TransformationDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.event.StoreBase;

@DataClass
public class TransformationDocumentProcessor extends AbstractStorePairDocumentProcessor {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ItemOperation operation;

    /**
     * The product stays null until setProduct is called. Until then getProduct, getHeader, equals
     * and hashCode all throw IllegalStateException.
     */
    @ConstructorWithoutArgs
    public TransformationDocumentProcessor() {
        this.operation = ItemOperation.ADDITION;
        this.product = null;
    }

    public TransformationDocumentHeader getHeader(ItemSaleEvent event) {
        // The source store comes from getOrRetrieveStore, while the assembly-chart flag is read
        // from the static TransformationDocument setting each time a header is built.
        return new TransformationDocumentHeader(
                SessionWriteoffHelper.calculateDateIncoming(event, this.getDocumentType()),
                event.getConception(),
                event.getSessionId(),
                event.getOrRetrieveStore(),
                event.getStoreTo(),
                this.getProduct(), TransformationDocument.isNewDocumentWriteoffByAssemblyChart());
    }

    @org.jetbrains.annotations.NotNull
    protected TransformationDocument createNewDocumentSpecific(TransformationDocumentHeader key) {
        // The new document has an empty string in its second argument, and the assembly-chart
        // setting is read again here rather than taken from the key.
        TransformationDocument document = new TransformationDocument(key.getDateIncoming().toDate(), "", key.getStoreFrom(),
                key.getStoreTo(), key.getProduct(), BigDecimal.ONE, TransformationDocument.isNewDocumentWriteoffByAssemblyChart());
        if (document == null) {
            throw new IllegalStateException(String.format(
                    "@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentProcessor", "createNewDocumentSpecific"));
        } else {
            return document;
        }
    }

    public TransformationDocumentItem createNewItem(TransformationDocument document, ItemStub stub) {
        // The line number is the current item count plus one, so the first item gets 1. The item
        // is added to the document here, so callers must not add it again.
        TransformationDocumentItem newItem = new TransformationDocumentItem(document,
                document.getItems().size() + 1,
                stub.getProduct(),
                stub.getProductSize(),
                stub.getAmountFactor(),
                stub.getAmount()
        );
        document.addItem(newItem);
        return newItem;
    }

    @Override
    protected void updateItemStubAmount(ItemStub stub, BigDecimal amount) {
        // The amount is first passed through the operation (ADDITION by default), and the result
        // is added to the stub's running amount.
        BigDecimal amountAddition = operation.apply(amount);
        stub.setAmount(stub.getAmount().add(amountAddition));
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public DocumentType getDocumentType() {
        DocumentType type = DocumentType.TRANSFORMATION_DOCUMENT;
        if (type == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentProcessor", "getDocumentType"));
        } else {
            return type;
        }
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        Product product = this.product;
        if (product == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentProcessor", "getProduct"));
        } else {
            return product;
        }
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        if (product == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "product", "resto/front/processing/TransformationDocumentProcessor", "setProduct"));
        } else {
            this.product = product;
        }
    }

    @org.jetbrains.annotations.NotNull
    public ItemOperation getOperation() {
        ItemOperation operation = this.operation;
        if (operation == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentProcessor", "getOperation"));
        } else {
            return operation;
        }
    }

    public void setOperation(@org.jetbrains.annotations.NotNull ItemOperation operation) {
        if (operation == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "operation", "resto/front/processing/TransformationDocumentProcessor", "setOperation"));
        } else {
            this.operation = operation;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof TransformationDocumentProcessor &&
                Objects.equal(this.getProduct(), ((TransformationDocumentProcessor) obj).getProduct()) &&
                Objects.equal(this.getOperation(), ((TransformationDocumentProcessor) obj).getOperation());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal processors share super state, product and
        // operation.
        return super.hashCode() ^ Objects.hashCode(getProduct(), getOperation());
    }

    @Override
    @org.jetbrains.annotations.NotNull
    protected AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
        // Casts to the transformation header; any other header type fails with ClassCastException.
        return createNewDocumentSpecific((TransformationDocumentHeader) header);
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub stub) {
        return createNewItem((TransformationDocument) document, stub);
    }

    @Override
    public DocumentHeader getHeader(StoreBase base) {
        // Accepts only ItemSaleEvent; other StoreBase types fail the cast.
        return getHeader((ItemSaleEvent) base);
    }
}
