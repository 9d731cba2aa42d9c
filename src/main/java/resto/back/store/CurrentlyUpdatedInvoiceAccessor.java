/*
 * Keeps two transaction-scoped maps from invoice id to invoice, one for incoming and one for
 * outgoing invoices, both created through the given memory entity manager. The set methods store
 * an invoice under its own id, and the tryGet methods return it or null when nothing was stored
 * under that id in the current transaction.
 */
package resto.back.store;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.TransactionLocal;

/**
 * Хранит накладные, обновлённые в рамках текущей транзакции, по их идентификаторам.
 */
public class CurrentlyUpdatedInvoiceAccessor {

    private TransactionLocal<Map<Guid, IncomingInvoice>> txLocalIncomingInvoice;

    private TransactionLocal<Map<Guid, OutgoingInvoice>> txLocalOutgoingInvoice;
    
    private final AbstractMemoryEntityManager em;

    public CurrentlyUpdatedInvoiceAccessor(@NotNull AbstractMemoryEntityManager em) {
        this.em = em;
        // Each transaction local is registered under a distinct name with the entity manager.
        this.txLocalIncomingInvoice = em.newTransactionLocal("CurrentlyUpdatedInvoiceAccessor.txLocalIncomingInvoice");
        this.txLocalOutgoingInvoice = em.newTransactionLocal("CurrentlyUpdatedInvoiceAccessor.txLocalOutgoingInvoice");
    }

    @Nullable
    public IncomingInvoice tryGetIncomingInvoice(Guid id) {
        return getOrCreateMap(txLocalIncomingInvoice).get(id);
    }
    
    @Nullable
    public OutgoingInvoice tryGetOutgoingInvoice(Guid id) {
        return getOrCreateMap(txLocalOutgoingInvoice).get(id);
    }
    
    public void setOutgoingInvoice(OutgoingInvoice inv) {
        // A later call with the same id replaces the earlier invoice.
        getOrCreateMap(txLocalOutgoingInvoice).put(inv.getId(), inv);
    }

    public void setIncomingInvoice(IncomingInvoice inv) {
        getOrCreateMap(txLocalIncomingInvoice).put(inv.getId(), inv);
    }
    
    /**
     * Stores the map back on every call, so a map created here is the one later calls see within
     * the same transaction. A lookup alone also leaves an empty map in place.
     */
    private static <K,V> Map<K, V> getOrCreateMap(TransactionLocal<Map<K, V>> txLocal){
        Map<K, V> map = txLocal.get();
        if (map == null) {
            map = new HashMap<>();
        }
        txLocal.set(map);
        return map;
    }
}
