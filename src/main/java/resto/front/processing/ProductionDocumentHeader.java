/*
 * Header for production documents: it keeps the write-off header's fields and adds a destination
 * store. It is built either from explicit values or from an existing ProductionDocument. storeTo
 * is added to both the hash keys and the equality check of the parent, so two headers match only
 * when both the source and the destination store agree.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.ProductionDocument;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class ProductionDocumentHeader extends ProductsWriteoffDocumentHeader {
    private final Store storeTo;

    protected ProductionDocumentHeader(DateTime dateIncoming, Conception conception, Store storeFrom, Store storeTo, Guid sessionId) {
        super(dateIncoming, conception, storeFrom, sessionId);
        this.storeTo = storeTo;
    }
    /**
     * Reads the stored document's values in the same order as the protected constructor expects
     * them, so storeFrom and storeTo land in the matching parameters.
     */
    public ProductionDocumentHeader(@NotNull ProductionDocument productionDocument) { // конструктор для востановления заголовка существующего документа
        this(
                productionDocument.getDateTimeIncoming(),
                productionDocument.getConception(),
                productionDocument.getStoreFrom(),
                productionDocument.getStoreTo(),
                productionDocument.getSessionId());
    }

    public Store getStoreTo() {
        return storeTo;
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Copies the parent's key list instead of appending to the list it returned, then adds
        // storeTo, giving [storeFrom, storeTo].
        List<Object> result = Lists.newArrayList(super.getHashKeys());
        result.add(getStoreTo());
        return result;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        //noinspection SimplifiableIfStatement
        if (!super.specificEquals(obj)) return false;
        // The parent check has already required equal storeFrom; this adds the subclass type test
        // and compares storeTo, where two null stores count as equal.
        return (obj instanceof ProductionDocumentHeader)
                && Objects.equal(getStoreTo(), ((ProductionDocumentHeader) obj).getStoreTo());
    }
}
