/*
 * Serves document lookups by combining the entity manager's in-memory cache with the database.
 * Single-document reads go through the entity manager inside the executor and fall back to
 * HibernateUtil when that yields null. Period queries split the requested interval at the entity
 * manager's current period: the part inside it is read from LoadedDocuments in a transaction, the
 * part in its left complement is queried through TypedCriteria, and both lists are concatenated.
 * Classes whose RootCachedEntity loader is the non-caching loader or the time-table loader take
 * their own paths. Several filter queries are passed unchanged to DbDocumentsDao, and three
 * methods throw UnsupportedOperationException.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.Store;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

@ServiceContext(RestoContexts.NOT_AEM)
public class AllDocuments implements DocumentsDao {

    /**
     * Holds the cached entities and the cached period, and runs in-memory reads inside its
     * transactions via callTransacted.
     */
    private final EntityManager entityManager;

    /**
     * In-memory store consulted for the cached part of a period and for item costs of documents it
     * holds.
     */
    private final LoadedDocuments loadedDocuments;

    /**
     * Database-backed DAO that receives every query this class does not answer from memory.
     */
    private final DbDocumentsDao dbDocuments;

    public AllDocuments(EntityManager entityManager, LoadedDocuments loadedDocuments, DbDocumentsDao dbDocuments) {
        this.entityManager = entityManager;
        this.loadedDocuments = loadedDocuments;
        this.dbDocuments = dbDocuments;
    }

    /**
     * The cached entity is passed through XMLConverter.deepClone inside execNow. A document found
     * only by HibernateUtil is returned as loaded, without that clone. The result is null when
     * neither source has the id.
     */
    @Override
    public <T extends AbstractDocument<?>> T getDocument(Class<T> type, final Guid id) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);

        T result = restoExecutor.execNow(() -> XMLConverter.INSTANCE.deepClone(
                entityManager.get(type, id),
                false
        ));

        if (result == null) {
            result = HibernateUtil.getById(type, id);
        }

        return result;
    }

    /**
     * The getter runs on the instance entityManager returns, inside execNow and without deepClone.
     * On the database path the same getter is applied to the Hibernate-loaded document.
     */
    @Nullable
    @Override
    public <TDoc extends AbstractDocument<?>, TResult>
    TResult getFromDocument(@NotNull Class<TDoc> type, final @NotNull Guid id, @NotNull Function<TDoc, TResult> getter) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);

        TResult result = restoExecutor.execNow(() ->  {
            TDoc doc = entityManager.get(type, id);
            return doc == null ? null : getter.apply(doc);
        });

        // A null result from the cache path cannot be told apart from a getter that returned null,
        // so either case triggers a database load. If no row exists either, null is returned.
        if (result == null) {
            TDoc doc = HibernateUtil.getById(type, id);
            return doc == null ? null : getter.apply(doc);
        }

        return result;
    }

    /**
     * With copy set, documents read from the cache are run through deepCloneParallel before being
     * returned.
     */
    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> cls, IntervalCriteria<Date> period) {
        return getDocuments(cls, period, true);
    }

    /**
     * With copy cleared, cached instances are returned as the cache holds them.
     */
    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> cls, IntervalCriteria<Date> period) {
        return getDocuments(cls, period, false);
    }

    /**
     * Routing order matters: the loader checks must come before the cache split, because those
     * classes are not served from LoadedDocuments. Documents read from the database are added
     * without cloning on every path.
     */
    @NotNull
    private <T extends AbstractDocument<?>> List<T> getDocuments(Class<T> cls, IntervalCriteria<Date> period, boolean copy) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // Callers must be outside the executor's context; this assertion fails before any loading
        // starts.
        restoExecutor.assertNotInsideContext();

        // An empty period returns the immutable empty list, so callers must not add to the result.
        if (IntervalCriteria.isEmpty(period)) return Collections.emptyList();

        final RootCachedEntity annotation = cls.getAnnotation(RootCachedEntity.class);
        if (annotation != null) {
            // Entities with the non-caching loader are always queried from the database by
            // incoming date over the whole period, ignoring the cached period.
            if (com.google.common.base.Objects.equal(annotation.loader(),
                    NonCachingHibernateEntityLoader.class)) {
                return TypedCriteria.forClass(cls)
                        .add(AbstractDocument.DATE_INCOMING.satisfies(period))
                        .list();
            }
            // Time-table documents are matched by their from/to range rather than by incoming
            // date, so they take the dedicated lookup.
            if (com.google.common.base.Objects.equal(annotation.loader(),
                    TreeMenuChangeDocument.DocumentDateToLoader.class)) {
                Collection<T> items = getTimeTableDocuments((Class) cls, period);
                return copy
                        ? Lists.newArrayList(XMLConverter.INSTANCE.deepCloneParallel(items, false))
                        : getTimeTableDocuments((Class) cls, period);
            }
        }

        final List<T> result = new ArrayList<>();

        // The cached period decides which source serves each part of the request; each part is
        // queried only when its intersection with the period is non-empty.
        IntervalCriteria<Date> cached = entityManager.getCurrentPeriod(true);

        IntervalCriteria<Date> inside = IntervalCriteria.intersection(period, cached);
        if (!IntervalCriteria.isEmpty(inside)) {
            Collection<T> docs = entityManager.callTransacted(() -> loadedDocuments.getDocumentsReadOnly(cls, inside));
            if (copy) {
                result.addAll(XMLConverter.INSTANCE.deepCloneParallel(docs, false));
            } else {
                result.addAll(docs);
            }
        }

        // The database is queried only over the part of the period lying in the cached period's
        // left complement, so documents in the cached part are never loaded twice.
        IntervalCriteria<Date> outside = IntervalCriteria.intersection(period, cached.leftComplement());
        if (!IntervalCriteria.isEmpty(outside)) {
            List<T> docs = TypedCriteria.forClass(cls)
                    .add(AbstractDocument.DATE_INCOMING.satisfies(outside))
                    .list();
            result.addAll(docs);
        }

        return result;
    }

    /**
     * The whole period, not just its cached part, is matched against the entity manager's
     * instances, while the database is searched only over the part in the left complement.
     * Database rows whose id already came from memory are dropped, so a document is not returned
     * twice.
     */
    private <T extends CachedEntity & TimeTableItem> List<T> getTimeTableDocuments(@NotNull Class<T> cls,
                                                                                   @NotNull IntervalCriteria<Date> period) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContext();

        final List<T> result = new ArrayList<>();

        IntervalCriteria<Date> cached = entityManager.getCurrentPeriod(true);

        IntervalCriteria<Date> outside = IntervalCriteria.intersection(period, cached.leftComplement());

        Collection<T> fromEntityManager = null;
        // For an empty period fromEntityManager stays null, which also skips the id filter below.
        if (!IntervalCriteria.isEmpty(period)) {
            fromEntityManager = entityManager.callTransacted(() -> collectTimeTableDocumentsFromEntityManager(cls, period));
            result.addAll(fromEntityManager);
        }

        if (!IntervalCriteria.isEmpty(outside)) {
            // The database criterion compares the class-specific date-from property and DATE_TO
            // against the uncached interval, using the same open-end rule as the in-memory filter.
            ComparableProperty<Date> prop1 = TimeTableItem.getDateFromProperty(cls);
            ComparableProperty<Date> prop2 = TimeTableItem.DATE_TO;

            TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                    .add(asIntersectCriterion(outside, prop1, prop2));

            List<T> docs = criteria.list();

            if (fromEntityManager != null) {
                final Set<Guid> ids = fromEntityManager.stream().map(Entity::getId)
                        .collect(Collectors.toSet());

                docs = docs.stream()
                        .filter(doc -> !ids.contains(doc.getId()))
                        .collect(Collectors.toList());
            }

            result.addAll(docs);
        }

        return result;
    }

    /**
     * Scans every cached instance of the class. A document whose dateTo equals MAX_DATE is treated
     * as a degenerate interval at its dateFrom. Any other document spans dateFrom to dateTo, with
     * the end flagged differently from the start.
     */
    private <T extends CachedEntity & TimeTableItem> Collection<T> collectTimeTableDocumentsFromEntityManager(Class<T> cls,
                                                                                                              IntervalCriteria<Date> period) {

        final Collection<T> all = entityManager.getAll(cls);

        final Collection<T> found = all.stream()
                .filter(doc -> {
                    IntervalCriteria<Date> docInterval = DateUtils.MAX_DATE.equals(((TimeTableItem) doc).getDateTo())
                            ? new IntervalCriteria<>(((TimeTableItem) doc).getDateFrom(), false,
                            ((TimeTableItem) doc).getDateFrom(), false)
                            : new IntervalCriteria<>(((TimeTableItem) doc).getDateFrom(), false,
                            ((TimeTableItem) doc).getDateTo(), true);
                    return IntervalCriteria.intersects(period, docInterval);
                })
                .collect(Collectors.toList());

        return found;
    }

    /**
     * Builds the database form of the interval intersection test. Example: for a period from the
     * 10th to the 20th, a document from the 5th to the 15th matches, because 5 < 20 and 15 > 10. A
     * document from the 5th with dateTo equal to MAX_DATE does not match, because its dateFrom of
     * 5 is not at least 10.
     */
    private static Criterion asIntersectCriterion(@NotNull IntervalCriteria<Date> period, @NotNull ComparableProperty<Date> p1, @NotNull ComparableProperty<Date> p2) {
        Conjunction conjunction = Restrictions.conjunction();

        // A null period end means no upper bound, so the date-from restriction is omitted. A null
        // start likewise omits the whole disjunction below.
        if (period.getTo() != null) {
            conjunction.add(p1.lessThan(period.getTo()));
        }

        if (period.getFrom() != null) {
            // Границы документа не равны (00:00:00,01.01.9999)
            Disjunction disjunction = Restrictions.disjunction();

            // Documents with a real end date match when that end falls after the period start.
            Criterion c1 = Restrictions.conjunction()
                    .add(p2.isNotEqualTo(DateUtils.MAX_DATE))
                    .add(p2.greaterThan(period.getFrom()));
            disjunction.add(c1);

            // Open-ended documents match only when they start at or after the period start.
            Criterion c2 = Restrictions.conjunction()
                    .add(p2.isEqualTo(DateUtils.MAX_DATE))
                    .add(p1.greaterOrEquals(period.getFrom()));
            disjunction.add(c2);

            conjunction.add(disjunction);
        }

        return conjunction;
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(
            @NotNull Class<T> type,
            @NotNull IntervalCriteria<Date> period,
            @NotNull Collection<DepartmentEntity> departments,
            @Nullable Set<DocumentStatus> statuses) {
        return dbDocuments.getDocumentsByDepartmentsAndStatus(type, period, departments, statuses);
    }

    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(
        @NotNull Class<T> invoiceClass,
        @NotNull IntervalCriteria<Date> period,
        @Nullable Collection<DepartmentEntity> departments,
        @Nullable User supplier) {
        return dbDocuments.getProcessedInvoicesByDepartmentsAndSupplier(invoiceClass, period, departments, supplier);
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(
            @NotNull IntervalCriteria<Date> period,
            @NotNull DepartmentEntity department) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(
            @NotNull Guid incomingInvoiceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsaved in-memory changes are not consulted here; the answer comes from the database alone.
     */
    @Override
    public boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> searchInterval,
                                                   @Nullable Set<Store> stores) {
        return dbDocuments.existNotProcessedSalesDocuments(searchInterval, stores);
    }

    @Override
    public boolean existNotProcessedWriteoffDocuments(
            @NotNull IntervalCriteria<Date> searchInterval,
            @Nullable Set<Store> stores) {
        return dbDocuments.existNotProcessedWriteoffDocuments(searchInterval, stores);
    }

    /**
     * LoadedDocuments is asked first whether it holds the document. If it does, costs are computed
     * from memory inside a transaction; otherwise the database computes them.
     */
    @Override
    public Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId) {
        AbstractDocument<?> document = loadedDocuments.getDocument(AbstractDocument.class, documentId);
        return document != null
                ? entityManager.callTransacted(() -> loadedDocuments.getDocumentItemsCosts(documentId))
                : dbDocuments.getDocumentItemsCosts(documentId);
    }

    /**
     * Lookup by number goes straight to the database and may return several documents with the
     * same number.
     */
    @NotNull
    @Override
    public Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType type, @NotNull String number) {
        return dbDocuments.getDocumentByNumber(type, number);
    }
}
