/*
 * Rejects invoice documents whose items use stores from more than one department. init registers a
 * listener on the entity manager for AbstractInvoiceDocument. On every create and update event the
 * items are scanned, and a conflict throws a DisplayableException carrying the localized error;
 * updating and delete events do nothing. setEntityManager must be called before init.
 */
package resto.store;

import java.util.List;

import resto.DisplayableException;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.localization.generated.RestoServerErrors;

public class InvoiceValidator {

    public EntityManager entityManager;

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Walks the items keeping the department of the last store seen, and skips items without a
     * store. Returns that department, or null when there are no items or none has a store.
     * Departments are compared by reference, so two equal but distinct department objects count as
     * different.
     */
    private static CorporatedEntity checkDepartmentForDocument(AbstractInvoiceDocument<? extends AbstractInvoiceItem> invoice) {
        final List<? extends AbstractInvoiceItem> incomingInvoiceItems = invoice.getItems();
        CorporatedEntity invoiceDepartment = null;
        for (AbstractInvoiceItem incomingInvoiceItem : incomingInvoiceItems) {
            final Store store = incomingInvoiceItem.getStore();
            if (store == null) // ignore unknown stores
                continue;
            if (invoiceDepartment != null && store.getDepartment() != invoiceDepartment)
                throw DisplayableException.error(RestoServerErrors.Invoice_cant_contain_stores_from_different_departments);
            invoiceDepartment = store.getDepartment();
        }
        return invoiceDepartment;
    }

    public void init() {
        getEntityManager().addListener(AbstractInvoiceDocument.class, new ObjectEventListener<AbstractInvoiceDocument>() {
            @Override
            public void onCreated(AbstractInvoiceDocument entity) {
                checkDepartmentForDocument(entity);
            }

            @Override
            public void onUpdating(AbstractInvoiceDocument entity) {
            }

            @Override
            public void onUpdated(AbstractInvoiceDocument entity) {
                checkDepartmentForDocument(entity);
            }

            @Override
            public void onDeleted(AbstractInvoiceDocument entity) {
            }
        });
    }
}
