/*
 * Works out which departments a document belongs to, so the composite department filter can decide
 * whether it replicates. The constructor registers one sub-filter per document class in the
 * inherited filterMap. Store filters read store properties of the document and, for invoice-like
 * types, of each item. Type filters read a single department property. Item classes met while
 * registering are collected for getDocumentItemClasses. clipDepartments never trims a document: it
 * marks it for replication as deleted.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentDepartmentsCriterionProvider;
import resto.back.documents.DocumentItem;
import resto.back.employees.payroll.Payroll;
import resto.back.sales.ClosedSessionDocument;
import resto.back.store.AbstractProductsWriteoffDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.AbstractStorePairDocument;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ConsolidatedOrderDocument;
import resto.chain.production.PreparedRegisterDocument;
import resto.chain.production.ProductionOrderDocument;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.utils.log4j.RestoLogger;

public class DocumentDepartmentableFilter extends CompositeDepartmentableFilter<AbstractDocument> implements DocumentDepartmentsCriterionProvider<AbstractDocument> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Item classes in registration order. LinkedHashSet ignores a repeated class and keeps the
     * first insertion order. It is filled only through the constructor's calls.
     */
    private final Set<Class<? extends DocumentItem>> documentItemClasses = new LinkedHashSet<Class<? extends DocumentItem>>();

    public DocumentDepartmentableFilter() {
        super(AbstractDocument.class);

        // Документы, одновременно относящиеся к нескольким подразделениям
        addStoreDocumentFilter(AbstractStorePairDocument.class, Lists.newArrayList(AbstractStorePairDocument.STORE_FROM, AbstractStorePairDocument.STORE_TO));

        // Фильтрация позиций документов
        addStoreDocumentItemFilter(SalesDocument.class, SalesDocumentItem.class, Lists.newArrayList(SalesDocument.DEFAULT_STORE), Lists.newArrayList(SalesDocumentItem.STORE));
        // Each invoice-like type pairs a document class with its item class. The document's
        // DEFAULT_STORE and each item's STORE are both read, and the item class is recorded in
        // documentItemClasses.
        addStoreDocumentItemFilter(OutgoingInvoice.class, OutgoingInvoiceItem.class, Lists.newArrayList(OutgoingInvoice.DEFAULT_STORE), Lists.newArrayList(OutgoingInvoiceItem.STORE));
        addStoreDocumentItemFilter(IncomingInvoice.class, IncomingInvoiceItem.class, Lists.newArrayList(IncomingInvoice.DEFAULT_STORE), Lists.newArrayList(IncomingInvoiceItem.STORE));
        addStoreDocumentItemFilter(ReturnedInvoice.class, ReturnedInvoiceItem.class, Lists.newArrayList(ReturnedInvoice.DEFAULT_STORE), Lists.newArrayList(ReturnedInvoiceItem.STORE));
        addStoreDocumentItemFilter(IncomingReturnedInvoice.class, IncomingReturnedInvoiceItem.class, Lists.newArrayList(IncomingReturnedInvoice.DEFAULT_STORE), Lists.newArrayList(IncomingReturnedInvoiceItem.STORE));

        // Write-off documents are keyed by two properties, STORE and ACCOUNT_TO. Inventory is
        // keyed by STORE alone. Neither registers an item class.
        addStoreDocumentFilter(AbstractProductsWriteoffDocument.class, Lists.newArrayList(AbstractProductsWriteoffDocument.STORE, AbstractProductsWriteoffDocument.ACCOUNT_TO));
        addStoreDocumentFilter(IncomingInventory.class, Lists.newArrayList(IncomingInventory.STORE));

        // Добавляем общие фильтры для документов
        addTypeFilter(ClosedSessionDocument.class, ClosedSessionDocument.DEPARTMENT);
        // Each type filter takes one department property per class, and the side differs by type:
        // for example DEPARTMENT_TO for consolidated orders but DEPARTMENT_FROM for production
        // orders.
        addTypeFilter(ConsolidatedOrderDocument.class, ConsolidatedOrderDocument.DEPARTMENT_TO);
        addTypeFilter(ProductionOrderDocument.class, ProductionOrderDocument.DEPARTMENT_FROM);
        addTypeFilter(PreparedRegisterDocument.class, PreparedRegisterDocument.DEPARTMENT_TO);
        addTypeFilter(Payroll.class, Payroll.DEPARTMENT);
    }

    private <T extends AbstractStoreDocument<?>> void addStoreDocumentFilter(Class<T> documentClass, List<? extends Property<? super Store>> documentStoreProperties) {
        // Registers a document-only store filter by passing a null item class and an empty item
        // property list, so nothing is added to documentItemClasses. The raw Class cast lets the
        // call compile without naming an item type.
        addStoreDocumentItemFilter((Class) documentClass, null, documentStoreProperties, Collections.<Property<? super Store>>emptyList());
    }

    private <T extends AbstractStoreDocument<TI>, TI extends Entity & ProductDocumentItem> void addStoreDocumentItemFilter(
            @NotNull final Class<T> documentClass,
            @Nullable final Class<TI> itemClass,
            @NotNull final List<? extends Property<? super Store>> documentStoreProperties,
            @NotNull final List<? extends Property<? super Store>> itemStoreProperties) {
        // A null itemClass marks a document-level filter, so only real item classes are recorded.
        if (itemClass != null) {
            documentItemClasses.add(itemClass);
        }

        StoreDocumentFilter<T, TI> filter = new StoreDocumentFilter<T, TI>(documentClass, itemClass, documentStoreProperties, itemStoreProperties);
        // The filter is stored in the inherited filterMap under its document class.
        filterMap.add(documentClass, filter);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(AbstractDocument entity) {
        // The fallback department lookup asks the document for its own departments.
        return entity.getDepartments();
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull AbstractDocument o, Collection<Guid> targetDepartmentIds) {
        // No clipping is tried, whatever targetDepartmentIds holds. A warning naming the document
        // is logged and the document goes out as deleted.
        LOG.warn.format("Document cannot be replicated, it has multiple departments. It will be replicated as deleted: %s", o);
        return EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    @NotNull
    public Set<Class<? extends DocumentItem>> getDocumentItemClasses() {
        // Returns the field itself rather than a copy, so callers see the live set.
        return documentItemClasses;
    }
}
