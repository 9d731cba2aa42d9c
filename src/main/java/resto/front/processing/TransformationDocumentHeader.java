/*
 * Grouping key for transformation documents: on top of the date, conception and session kept by
 * the base header, it holds the source store, target store, product and assembly-chart write-off
 * flag. getHashKeys lists these four values and specificEquals compares them, so headers built
 * from events and from stored documents match when the values agree.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.TransformationDocument;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Sales whose headers are equal are gathered into the same transformation document.
 */
public class TransformationDocumentHeader extends DocumentHeader {

    @NotNull
    private final Store storeFrom;
    @NotNull
    private final Store storeTo;
    @NotNull
    private final Product product;

    /**
     * Part of the key, so documents with and without assembly-chart write-off are never merged.
     */
    private final boolean assemblyChartWriteoff;

    public TransformationDocumentHeader(
        @NotNull DateTime dateIncoming,
        @Nullable Conception conception,
        Guid sessionId,
        @NotNull Store storeFrom,
        @NotNull Store storeTo,
        @NotNull Product product, boolean assemblyChartWriteoff) {
        super(dateIncoming, conception, sessionId);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
        this.product = product;
        this.assemblyChartWriteoff = assemblyChartWriteoff;
    }

    /**
     * Rebuilds the key from a stored document, so it can be matched against keys built from sale
     * events.
     */
    public TransformationDocumentHeader(TransformationDocument doc) {
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getSessionId(), doc.getStoreFrom(), doc.getStoreTo(), doc.getProduct(), doc.isAssemblyChartWriteoff());
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Order matters because the lists are compared element by element; the flag is boxed so
        // that it can sit in the list.
        List<Object> list = Lists.newArrayList(getStoreFrom(), getStoreTo(), getProduct(), Boolean.valueOf(isAssemblyChartWriteoff()));
        if (list == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentHeader", "getHashKeys"));
        }
        return list;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Equal only when all four extra values are equal; the instanceof check also rejects null.
        return obj instanceof TransformationDocumentHeader
                && getHashKeys().equals(((TransformationDocumentHeader) obj).getHashKeys());
    }

    @NotNull
    public Store getStoreFrom() {
        Store storeFrom = this.storeFrom;
        // The constructor does not check its @NotNull arguments, so a null passed in only fails
        // here, when the getter is read.
        if (storeFrom == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentHeader", "getStoreFrom"));
        } else {
            return storeFrom;
        }
    }

    @NotNull
    public Store getStoreTo() {
        Store storeTo = this.storeTo;
        if (storeTo == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentHeader", "getStoreTo"));
        } else {
            return storeTo;
        }
    }

    @NotNull
    public Product getProduct() {
        Product product = this.product;
        if (product == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/processing/TransformationDocumentHeader", "getProduct"));
        } else {
            return product;
        }
    }

    /**
     * Neither null-checked nor able to fail, since it is a primitive.
     */
    public boolean isAssemblyChartWriteoff() {
        return assemblyChartWriteoff;
    }
}
