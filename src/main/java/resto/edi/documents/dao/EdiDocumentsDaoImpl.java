/*
 * Finds EDI orders and incoming invoices by loading, read-only, every document of the class over
 * an unbounded interval and filtering in memory. A document matches when it is not deleted, uses
 * the same EDI system, optionally has the same supplier, and passes a per-query condition. Order
 * queries share findOrders, which takes that condition as a predicate. The invoice lookup repeats
 * the filter inline because invoices keep the supplier under getSupplier, not getSeller.
 */
package resto.edi.documents.dao;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.index.IntervalCriteria;

/**
 * Поиск заказов и приходных накладных EDI среди неудалённых документов за всё время.
 */
public class EdiDocumentsDaoImpl implements EdiDocumentsDao {

    private final EntityManager entityManager;
    private final DocumentsDao documentsDao;

    public EdiDocumentsDaoImpl(@NotNull EntityManager entityManager, @NotNull DocumentsDao documentsDao) {
        this.entityManager = entityManager;
        this.documentsDao = documentsDao;
    }

    @NotNull
    @Override
    public EdiSystem getKonturEdiSystem() {
        return entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());
    }

    @Nullable
    @Override
    public EdiOrderDocument getEdiOrder(@NotNull EdiSystem ediSystem, @NotNull EdiDocumentIdentifier ediDocumentIdentifier) {
        // Passes a null supplier, so orders from any seller match; if several orders share the
        // identifier, the first in load order is returned.
        return findOrders(ediSystem, null, order -> ediDocumentIdentifier.equals(order.getEdiId()))
                .stream().findFirst().orElse(null);
    }

    @Nullable
    @Override
    public EdiIncomingInvoice getEdiInvoice(@NotNull EdiSystem ediSystem, @Nullable User supplier,
                                            @NotNull EdiDocumentIdentifier ediDocumentIdentifier) {
        // A null supplier matches any invoice; a given supplier must be equal to the invoice's
        // supplier.
        return documentsDao.getDocumentsReadOnly(EdiIncomingInvoice.class, IntervalCriteria.<Date>all()).stream()
                .filter(invoice -> invoice.getStatus() != DocumentStatus.DELETED
                        && Objects.equals(ediSystem, invoice.getEdiSystem())
                        && (supplier == null || Objects.equals(supplier, invoice.getSupplier()))
                        && ediDocumentIdentifier.equals(invoice.getEdiId()))
                .findFirst().orElse(null);
    }

    @NotNull
    @Override
    public List<EdiOrderDocument> getOrdersToSend(@NotNull EdiSystem ediSystem, @Nullable User supplier) {
        return findOrders(ediSystem, supplier, order -> order.getEdiStatus() == EdiOrderStatus.TO_SEND);
    }

    @NotNull
    @Override
    public List<EdiOrderDocument> getOrdersNotComplete(@NotNull EdiSystem ediSystem, @Nullable User supplier) {
        // Each order's EDI status must be non-null, or isTerminal throws NullPointerException.
        return findOrders(ediSystem, supplier, order -> !order.getEdiStatus().isTerminal());
    }

    /**
     * Cost grows with every order ever stored, since the interval is unbounded and filtering
     * happens after loading; results keep the order in which the DAO returns them.
     */
    private List<EdiOrderDocument> findOrders(EdiSystem ediSystem, @Nullable User supplier, Predicate<EdiOrderDocument> condition) {
        return documentsDao.getDocumentsReadOnly(EdiOrderDocument.class, IntervalCriteria.<Date>all()).stream()
                .filter(order -> order.getStatus() != DocumentStatus.DELETED
                        && Objects.equals(ediSystem, order.getEdiSystem())
                        && (supplier == null || Objects.equals(supplier, order.getSeller()))
                        && condition.test(order))
                .collect(Collectors.toList());
    }
}
