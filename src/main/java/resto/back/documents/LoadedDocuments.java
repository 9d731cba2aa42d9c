/*
 * Answers in-memory queries over loaded documents through four indexed views that the constructor
 * builds and registers with the memory entity manager. Most range queries go through the private
 * getDocuments. It asserts the executor context, expands the requested base class into the
 * subclasses the registry reports, and merges each class's date-range slice of the class index
 * into one sorted set. Public methods then filter that set as a lazy Guava view, clone it, scan
 * it, or return it as is. Item costs are read from accounting transactions instead of the indexes.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.IncomingInvoice;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;

@ServiceContext(RestoContexts.AEM)
public class LoadedDocuments implements DocumentsDao {

    /**
     * Loads every AbstractDocument, passing the incoming-date property and FUNCTION_DATE to the
     * timestamped loader base as the timestamp source.
     */
    public static class Loader extends TimestampedEntityLoader<AbstractDocument<?>> {
        public Loader() {
            super(AbstractDocument.class, AbstractDocument.DATE_INCOMING, FUNCTION_DATE, true, false);
        }
    }

    /**
     * Keys the class index by the exact runtime class, so a document is filed only under its
     * concrete class and never under its superclasses. The unchecked cast is needed because
     * getClass returns a wildcard Class type.
     */
    @SuppressWarnings("unchecked")
    private static final Function<AbstractDocument<?>, Class<? extends AbstractDocument<?>>> FUNCTION_CLASS =
            doc -> (Class<? extends AbstractDocument<?>>) doc.getClass();

    /**
     * Reads the field directly; it is the date key shared by the loader and by the class and
     * number indexes.
     */
    private static final Function<AbstractDocument<?>, Date> FUNCTION_DATE = doc -> doc.dateIncoming;
    /**
     * IDENTITY hashing is enough for Class keys because Class does not override equals.
     */
    private final DefaultIndexedView<AbstractDocument<?>, Class<? extends AbstractDocument<?>>, Date, Guid> indexByClass;

    private final DefaultIndexedView<ProductionOrderDocument, Guid, Date, Guid> indexByFranchiseOriginalId;

    private final DefaultIndexedView<AbstractDocument<?>, String, Date, Guid> indexByDocumentNumber;

    private final DefaultIndexedView<ReturnedInvoice, Guid, Date, Guid> indexReturnedInvoiceByIncomingInvoiceId;

    private final AbstractMemoryEntityManager entityManager;

    /**
     * The number index uses EQUALITY because equal document numbers can be distinct String
     * objects. The two views built with explicit arguments also take a predicate. Only PROCESSED
     * returned invoices, and only production orders with a non-null franchise original id, are
     * admitted to them, so their lookups need no status or null check afterwards.
     */
    public LoadedDocuments(AbstractMemoryEntityManager aem) {
        indexByClass = DefaultIndexedView.createIndexedView("Document_class_date", FUNCTION_CLASS, FUNCTION_DATE, IndexHashingStrategy.IDENTITY);
        indexByDocumentNumber = DefaultIndexedView.createIndexedView("Document_number", doc -> doc.documentNumber, FUNCTION_DATE, IndexHashingStrategy.EQUALITY);
        indexReturnedInvoiceByIncomingInvoiceId = new DefaultIndexedView<>("Document_incomingInvoiceId_Processed", ReturnedInvoice::getIncomingInvoiceId, IndexHashingStrategy.EQUALITY, invoice -> invoice.getStatus() == DocumentStatus.PROCESSED, Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(), AbstractDocument::getDateIncoming, Ordering.<Date>natural().nullsFirst(), false);
        indexByFranchiseOriginalId = new DefaultIndexedView<>("Document_franchiseOriginalId", ProductionOrderDocument::getFranchiseOriginalId, IndexHashingStrategy.EQUALITY, doc -> doc.getFranchiseOriginalId() != null, Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(), AbstractDocument::getDateIncoming, Ordering.<Date>natural().nullsFirst(), false);

        this.entityManager = aem;
        aem.addIndexedView(AbstractDocument.class, indexByClass);
        aem.addIndexedView(AbstractDocument.class, indexByDocumentNumber);
        aem.addIndexedView(ReturnedInvoice.class, indexReturnedInvoiceByIncomingInvoiceId);
        aem.addIndexedView(ProductionOrderDocument.class, indexByFranchiseOriginalId);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T extends AbstractDocument<?>> T getDocument(Class<T> clazz, Guid id) {
        // Gives null when the manager holds no entity of that class with this id.
        return entityManager.get(clazz, id);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(
            @NotNull Class<TDoc> clazz,
            @NotNull Guid id,
            @NotNull Function<TDoc, TResult> getter) {
        TDoc doc = getDocument(clazz, id);
        // The getter runs only on a found document; a missing document yields null without calling
        // it.
        return doc == null ? null : getter.apply(doc);
    }

    @NotNull
    private <T extends AbstractDocument<?>> Collection<T> getDocuments(Class<T> baseClass,
                                                                       IntervalCriteria<Date> dateCriteria) {
        // Index reads are allowed only inside the executor context, so this assertion runs before
        // any lookup.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // The class index holds exact classes, so a query for a base class must visit every
        // subclass the registry reports. For example, AbstractDocument fans out over all concrete
        // document types.
        Set<Class<? extends T>> subClasses = RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(baseClass);
        // A SortedSet keeps one element among those its comparator finds equal, so documents
        // reached through more than one slice are not repeated.
        SortedSet<T> result = indexByClass.newDataSet();
        //noinspection Guava
        subClasses.forEach(clazz -> result.addAll(indexByClass.searchRange(clazz, dateCriteria)));
        //noinspection ConstantConditions
        return result;
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> baseClass,
                                                                          IntervalCriteria<Date> dateCriteria) {
        // Returns clones made by XMLConverter instead of the indexed instances themselves.
        Collection<T> documents = getDocuments(baseClass, dateCriteria);
        //noinspection ConstantConditions
        return XMLConverter.INSTANCE.deepCloneParallel(documents, false);
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> baseClass,
                                                                              IntervalCriteria<Date> dateCriteria) {
        // Returns the same instances the indexes hold, so callers must treat them as read-only.
        Collection<T> documents = getDocuments(baseClass, dateCriteria);
        //noinspection ConstantConditions
        return documents;
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(
            @NotNull Class<T> baseClass,
            @NotNull IntervalCriteria<Date> dateCriteria,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<DocumentStatus> statuses) {
        Collection<T> rawDocs = getDocuments(baseClass, dateCriteria);

        @SuppressWarnings("Guava")
        Collection<T> result = Collections2.filter(rawDocs, doc -> {
            if (doc == null) return false;
            if (!statuses.contains(doc.status)) return false;

            Collection<DepartmentEntity> docDepartments = doc.getDepartments();
            return (docDepartments == null) || Iterables.any(docDepartments, departments::contains);
        });

        //noinspection ConstantConditions
        return result;
    }

    @SuppressWarnings("Guava")
    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(
            @NotNull Class<T> baseClass,
            @NotNull IntervalCriteria<Date> dateCriteria,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable User supplier) {

        Collection<T> rawDocs = getDocuments(baseClass, dateCriteria);

        @SuppressWarnings("Guava")
        Collection<T> result = Collections2.filter(rawDocs, doc -> {
            if (doc == null) return false;
            if (doc.status != DocumentStatus.PROCESSED) return false;
            if (supplier != null && !supplier.equals(doc.getSupplier())) return false;

            Collection<DepartmentEntity> docDepartments = doc.getDepartments();
            return (docDepartments == null) ||
                    Iterables.any(docDepartments, departmentEntity -> departments == null || departments.contains(departmentEntity));
        });

        //noinspection ConstantConditions
        return result;
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@NotNull IntervalCriteria<Date> dateCriteria, @NotNull DepartmentEntity department) {
        // Unlike the filtered views above, this result is built eagerly. A document whose
        // department list is null is excluded here rather than passed.
        Collection<PartiallyProcessableDocument<?, ?>> result = Lists.newLinkedList();
        for (AbstractDocument<?> doc : getDocuments(AbstractDocument.class, dateCriteria)) {
            if (doc instanceof PartiallyProcessableDocument<?, ?>) {
                PartiallyProcessableDocument<?, ?> document = (PartiallyProcessableDocument<?, ?>) doc;
                Collection<DepartmentEntity> departments = document.getDepartments();
                if (document.isAutomatic() && !document.isEditable() && departments != null && departments.contains(department)) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId) {
        Collection<ReturnedInvoice> result = Lists.newArrayList();
        // Returns an empty list when the incoming invoice is not loaded, even if returned invoices
        // referring to that id are indexed.
        IncomingInvoice incomingInvoice = getDocument(IncomingInvoice.class, incomingInvoiceId);
        if (incomingInvoice != null) {
            result.addAll(indexReturnedInvoiceByIncomingInvoiceId.getAll(incomingInvoiceId));
        }
        return result;
    }

    @NotNull
    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId) {
        // The result is a fresh list, so callers may change it without affecting the index.
        return Lists.newArrayList(indexByFranchiseOriginalId.getAll(originalId));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        // The cast through the raw Class lets SalesDocument be passed as the type parameter T of
        // checkNotProcessedDocuments; the same holds for WriteoffDocument below.
        return checkNotProcessedDocuments((Class<SalesDocument>) (Class) SalesDocument.class, interval, stores);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        return checkNotProcessedDocuments((Class<WriteoffDocument>) (Class) WriteoffDocument.class, interval, stores);
    }

    /**
     * Stops at the first document in the interval that is automatic, NEW and editable and whose
     * stores overlap the given set. A null stores argument matches every document. An empty range
     * yields false.
     */
    public <I extends Entity & ProductDocumentItem, T extends AbstractStoreDocument<I> & PartiallyProcessableDocument<I, ?>>
    boolean checkNotProcessedDocuments(@NotNull Class<T> clazz, @NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        for (T doc : getDocuments(clazz, interval)) {
            if (stores != null && !CollectionsUtil.containsAny(stores, doc.getAllStores())) continue;

            if (doc.isAutomatic() && doc.getStatus() == DocumentStatus.NEW && doc.isEditable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId) {
        // Transactions without an item id are skipped. A transaction counts toward an item's cost
        // only when its source account is a store account, it has a source product and its sum is
        // non-zero. Any other transaction leaves a zero entry for its item. Because putAll runs
        // last, an amountMap value replaces such a zero. For example, an item with one store
        // transaction and one non-store transaction ends with its amountMap value, not 0.
        Map<Guid, BigDecimal> ret = Maps.newHashMap();
        AmountMap<Guid, BigDecimal> amountMap = AmountMap.newInstance();
        Collection<AccountingTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(documentId);
        for (AccountingTransaction transaction : transactions) {
            Guid documentItemId = transaction.getDocumentItemId();
            if (documentItemId == null) {
                continue;
            }
            BigDecimal sum = transaction.getSum();
            if (transaction.getAccountFrom().isStore() && transaction.getProductFrom() != null && !DecimalUtils.isNullOrZero(sum)) {
                amountMap.add(documentItemId, sum);
            } else {
                ret.put(documentItemId, BigDecimal.ZERO);
            }
        }
        ret.putAll(amountMap.getAmounts());
        return ret;
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType type, @NotNull String number) {

        // Equal number strings can belong to documents of different types. Only documents whose
        // runtime class is the type's document class, or a subclass of it, are kept, copied into a
        // new list.
        return Lists.newArrayList((Iterable<? extends AbstractDocument>) indexByDocumentNumber.getAll(number)
                .stream()
                .filter(doc -> type.getDocumentClass().isAssignableFrom(doc.getClass())).collect(Collectors.toList()));
    }
}
