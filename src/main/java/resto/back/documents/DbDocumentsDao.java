/*
 * Reads back-office documents straight from the database with Hibernate criteria. Most queries
 * build a TypedCriteria on the incoming date. Some also filter by status, supplier or number.
 * Department filtering is done by getByCriteriaAndDepartments in two passes: a database criterion
 * from a provider fetched through RestoServiceLocator, then an in-memory check of each loaded
 * document. The checks for unprocessed sales and writeoff documents run an id-only projection over
 * batches of stores. Item costs are summed from the accounting transactions grouped by document
 * item. Two operations throw UnsupportedOperationException in this mode.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ManualOrAutomaticDocument;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

public class DbDocumentsDao implements DocumentsDao {

    @Override
    public <T extends AbstractDocument<?>> T getDocument(Class<T> cls, Guid id) {
        return HibernateUtil.getById(cls, id);
    }

    @Nullable
    @Override
    public <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@NotNull final Class<TDoc> cls, @NotNull final Guid id, @NotNull Function<TDoc, TResult> getter) {
        // The getter runs only when a document with this id was found; otherwise null is returned
        // without calling it.
        TDoc doc = HibernateUtil.getById(cls, id);
        return doc == null ? null : getter.apply(doc);
    }

    /**
     * Selects every document of the class whose incoming date satisfies the interval, with no
     * status or department condition.
     */
    @NotNull
    private <T extends AbstractDocument<?>> List<T> getDocuments(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria));

        return criteria.list();
    }

    @Override
    @NotNull
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        // The copy and read-only variants run the same query and return the list from getDocuments
        // unchanged.
        return getDocuments(cls, dateCriteria);
    }

    @Override
    @NotNull
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        return getDocuments(cls, dateCriteria);
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(
            @NotNull Class<T> cls,
            @NotNull IntervalCriteria<Date> dateCriteria,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<DocumentStatus> statuses) {
        // Date and status conditions go into the database query; the department restriction is
        // added afterwards by getByCriteriaAndDepartments.
        final TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
                .add(AbstractDocument.STATUS.isIn(statuses));
        return getByCriteriaAndDepartments(cls, criteria, departments);
    }

    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(
            @NotNull final Class<T> cls,
            @NotNull IntervalCriteria<Date> dateCriteria,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable User supplier
    ) {
        // Only PROCESSED invoices are selected. A null departments argument skips department
        // filtering entirely, as handled in getByCriteriaAndDepartments.
        final TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
                .add(AbstractDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED))
                .add(AbstractInvoiceDocument.SUPPLIER.isOptionalEqualTo(supplier));
        return getByCriteriaAndDepartments(cls, criteria, departments);
    }

    /**
     * Runs the given criteria, narrowed to documents that share at least one department with the
     * requested ones, unless departments is null.
     */
    private <T extends AbstractDocument<?>> Collection<T> getByCriteriaAndDepartments(
            @NotNull Class<T> cls,
            @NotNull TypedCriteria<T> criteria,
            @Nullable Collection<DepartmentEntity> departments
    ) {
        // A null collection means no department restriction, so the provider is never consulted.
        if (departments == null) {
            return criteria.list();
        }
        // The provider is fetched on every call and supplies both the database criterion and the
        // per-document department lookup used below.
        final DocumentDepartmentsCriterionProvider<T> provider = RestoServiceLocator.get(DocumentDepartmentsCriterionProvider.class);
        final Criterion criterion = provider.getDepartmentsCriterion(cls, departments);
        // When the provider has no criterion for this class, only the in-memory filter below
        // narrows the result.
        if (criterion != null) {
            criteria.add(criterion);
        }
        final Collection<T> rawResult = criteria.list();
        // A document is kept if the provider reports null departments for it, or if it shares a
        // department with the request. With requested {A, B}, a document in {B, C} is kept and one
        // in {C} is dropped. An empty requested collection keeps only documents whose departments
        // are null.
        final Collection<T> filteredResult = rawResult.stream().filter(dc -> {
            final Collection<? extends DepartmentEntity> entityDepartments = provider.getDepartments(dc);
            return entityDepartments == null || !Collections.disjoint(departments, entityDepartments);
        }).collect(Collectors.toList());
        return filteredResult;
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(
            @NotNull IntervalCriteria<Date> dateCriteria,
            @NotNull DepartmentEntity department) {
        throw new UnsupportedOperationException("Not supported in db mode");
    }

    @Override
    @NotNull
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId) {
        // Both conditions are combined, so only PROCESSED returned invoices that point at this
        // incoming invoice are listed.
        TypedCriteria<ReturnedInvoice> criteria = TypedCriteria.forClass(ReturnedInvoice.class).addAll(
                ReturnedInvoice.INCOMING_INVOICE_ID.isEqualTo(incomingInvoiceId),
                ReturnedInvoice.STATUS.isEqualTo(DocumentStatus.PROCESSED));
        return criteria.list();
    }

    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        // Sales documents are matched on DEFAULT_STORE, while writeoffs use STORE; each caller
        // passes the property that holds its store.
        return checkNotProcessedDocuments(SalesDocument.class, interval, SalesDocument.DEFAULT_STORE, stores);
    }

    @Override
    public boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        return checkNotProcessedDocuments(WriteoffDocument.class, interval, WriteoffDocument.STORE, stores);
    }

    /**
     * Returns true when at least one document of the class is NEW, automatic and editable, has an
     * incoming date within the interval, and has its store in the given collection.
     */
    private static <I extends Entity & ProductDocumentItem, T extends AbstractDocument<I> & PartiallyProcessableDocument<I, ?>> boolean checkNotProcessedDocuments(
            @NotNull final Class<T> cls,
            @NotNull final IntervalCriteria<Date> interval,
            @NotNull final Property<Store> storeProperty,
            @Nullable Collection<Store> stores) {

        // queried per batch of stores, collecting the ids of new editable automatic documents
        List<CriteriaResult> documents = PropertyUtil.split1(stores, (PropertyValues values) -> {
            Criteria criteria = HibernateSession.get().createCriteria(cls)
                    .add(AbstractDocument.DATE_INCOMING.satisfies(interval))
                    .add(AbstractDocument.STATUS.isEqualTo(DocumentStatus.NEW))
                    .add(ManualOrAutomaticDocument.IS_AUTOMATIC.isEqualTo(true))
                    .add(PartiallyProcessableDocument.IS_EDITABLE.isEqualTo(true))
                    .add(storeProperty.isIn(values));
            // Only the id is projected, so no full document entities are loaded just to test for
            // existence.
            ProjectionBuilder projectionBuilder = new ProjectionBuilder()
                    .append(AbstractDocument.ID.typedValue());
            return projectionBuilder.buildAndList(criteria);
        });

        // True as soon as any batch returned a row.
        return !documents.isEmpty();
    }

    /**
     * Maps each item of the document to the sum of its store transactions; items that only have
     * other transactions map to zero.
     */
    @Override
    public Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId) {
        // Transactions are grouped by item, source account and product, and target account and
        // product, and the sum is taken per group. This keeps store and non-store movements of one
        // item in separate rows.
        final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
        projectionBuilder.append(AccountingTransaction.FROM.getAccount().typedGroupValue());
        projectionBuilder.append(AccountingTransaction.FROM.getProduct().typedGroupValue());
        projectionBuilder.append(AccountingTransaction.TO.getAccount().typedGroupValue());
        projectionBuilder.append(AccountingTransaction.TO.getProduct().typedGroupValue());
        projectionBuilder.append(AccountingTransaction.SUM.typedSum());
        final List<CriteriaResult> resultList = projectionBuilder.buildAndList(
                HibernateSession.get().createCriteria(AccountingTransaction.class)
                        .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
        );

        final Map<Guid, BigDecimal> result = Maps.newHashMap();
        final AmountMap<Guid, BigDecimal> amountMap = AmountMap.newInstance();
        for (final CriteriaResult criteriaResult : resultList) {
            final Guid itemId = criteriaResult.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
            final BigDecimal sum = DecimalUtils.toBigDecimal(criteriaResult.get(AccountingTransaction.SUM.typedSum()));
            // For example, item X has a non-store row of 5 and a store row of 12. The non-store
            // row puts X→0 into result, and the store row puts 12 into amountMap under X.
            if (isStoreTransaction(criteriaResult) && !DecimalUtils.isNullOrZero(sum)) { // store transactions
                amountMap.add(itemId, sum);
            } else {
                // An item that already has a store amount gets no zero entry, so the order of the
                // rows does not matter.
                if (!amountMap.contains(itemId)) {
                    result.put(itemId, BigDecimal.ZERO);
                }
            }
        }
        // Applied after the loop, so store amounts replace any zero written for the same item; in
        // the example, X ends up as 12.
        result.putAll(amountMap.getAmounts());
        return result;
    }

    /**
     * A row counts as a store transaction when its source account is a store account and a source
     * product is set.
     */
    private static boolean isStoreTransaction(final CriteriaResult criteriaResult) {
        final Account account = criteriaResult.get(AccountingTransaction.FROM.getAccount().typedGroupValue());
        final Product product = criteriaResult.get(AccountingTransaction.FROM.getProduct().typedGroupValue());
        return account.isStore() && product != null;
    }

    @Override
    @NotNull
    public Collection<AbstractDocument> getDocumentByNumber(
            @NotNull DocumentType type,
            @NotNull String number) {
        // Documents of the class given by the type that carry this exact number are selected;
        // several may match.
        final TypedCriteria<? extends AbstractDocument<?>> criteria = TypedCriteria.forClass(type.getDocumentClass())
                .add(AbstractDocument.DOCUMENT_NUMBER.isEqualTo(number));
        // The elements are copied one by one so the wildcard-typed query result can be returned as
        // a collection of raw AbstractDocument.
        final List<AbstractDocument> result = Lists.newArrayList();
        for (AbstractDocument document : criteria.list()) {
            result.add(document);
        }
        return result;
    }

}
