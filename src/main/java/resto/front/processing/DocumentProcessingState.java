/*
 * Each accessor builds its write-off processing object on the first call and returns that same
 * instance on every later call, so all callers holding one state object share both processors.
 * Both fields stay null until first requested.
 */
package resto.front.processing;

import org.jetbrains.annotations.Nullable;

/**
 * Lazily creates and keeps the write-off processing objects.
 */
public class DocumentProcessingState {
    @Nullable
    private SessionWriteoffProcessing sessionWriteoffProcessing;
    @Nullable
    private ProductStockWriteoffProcessing stockWriteoffProcessing;

    public SessionWriteoffProcessing sessionWriteoff() {
        if (sessionWriteoffProcessing == null) {
            sessionWriteoffProcessing = new SessionWriteoffProcessing();
        }
        return sessionWriteoffProcessing;
    }

    public ProductStockWriteoffProcessing productStockWriteoff() {
        if (stockWriteoffProcessing == null) {
            stockWriteoffProcessing = new ProductStockWriteoffProcessing();
        }
        return stockWriteoffProcessing;
    }
}
