/*
 * Builds document list records through the parent builder, then adds to each record's sum the
 * total of accounting transactions of one configured type that belong to its document. The date
 * range is split against the current period returned by the entity manager. Records dated inside
 * that period are filled from the transactions DAO, document by document, inside a transaction.
 * Records in the period's left complement are filled from one grouped Hibernate query. The negate
 * flag flips the sign of each total before it is added.
 */
package resto.back.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.Aggregator;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class CostDocumentRecordBuilder<TDoc extends AbstractStoreDocument<?>>
    extends DefaultDocumentRecordBuilder<TDoc, AccountingDocumentListRecord> {

    private final TransactionType transactionType;
    /**
     * When true, each transaction total is negated before it is added to a record's sum.
     */
    private final boolean negate;
    
    /**
     * Paired with the document id projection below, the query returns one summed row per document.
     */
    protected static final TypedProjection<Decimal> PROJ_SUM = AccountingTransaction.SUM.typedSum();
    protected static final TypedProjection<Guid> PROJ_DOCUMENT_ID = AccountingTransaction.DOCUMENT_ID.typedGroupValue();
    
    
    public CostDocumentRecordBuilder(TransactionType transactionType){
        this(transactionType, false);
    }
    
    public CostDocumentRecordBuilder(TransactionType transactionType, boolean negate){
        this.transactionType = transactionType;
        this.negate = negate;
    }

    @NotNull
    @Override
    public List<AccountingDocumentListRecord> build(@NotNull List<TDoc> documents, @NotNull IntervalCriteria<Date> dateCriteria) {
        // An empty result returns at once, so no service lookup or database query runs.
        final List<AccountingDocumentListRecord> records = super.build(documents, dateCriteria);
        if (records.isEmpty()) {
            return records;
        }

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Only records whose dates fall in this intersection take the in-memory path.
        final IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateCriteria, entityManager.getCurrentPeriod(true));
        if (!IntervalCriteria.isEmpty(insidePeriod)) {
            fillRecordsEm(filterRecords(records, insidePeriod), entityManager);
        }

        // Records dated in this part of the range take the database path; a record in neither part
        // keeps the parent's sum.
        final IntervalCriteria<Date> outsidePeriod = IntervalCriteria.intersection(dateCriteria, entityManager.getCurrentPeriod(true).leftComplement());
        if (!IntervalCriteria.isEmpty(outsidePeriod)) {
            // The query still filters by the full date range; rows for documents outside the
            // filtered records are skipped by the id lookup.
            fillRecordsDb(dateCriteria, filterRecords(records, outsidePeriod));
        }

        return records;
    }

    /**
     * Iterables.filter returns a lazy view, so the predicate runs each time the result is
     * iterated.
     */
    private static Iterable<AccountingDocumentListRecord> filterRecords(Iterable<AccountingDocumentListRecord> records, final IntervalCriteria<Date> period) {
        return Iterables.filter(records, new Predicate<AccountingDocumentListRecord>() {
            @Override
            public boolean apply(AccountingDocumentListRecord r) {
                return IntervalCriteria.contains(period, r.getDate());
            }
        });
    }

    private void fillRecordsEm(Iterable<AccountingDocumentListRecord> records, EntityManager entityManager) {
        entityManager.runTransacted(() -> {
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

            // Keeps a transaction only when FUNCTION_TYPE applied to it equals the configured
            // transaction type.
            final Predicate<AccountingTransaction> predicate = Predicates.compose(Predicates.equalTo(transactionType),
                AccountingTransaction.FUNCTION_TYPE
            );

            for (AccountingDocumentListRecord record : records) {

                Collection<AccountingTransaction> transactions = Collections2.filter(
                    transactionsDao.getByDocumentId(record.getDocumentID()),
                    predicate
                );

                // With the default getCriteriaResultsByTransactions this yields a single result,
                // so each record is filled once.
                for (CriteriaResult criteriaResult : getCriteriaResultsByTransactions(transactions)) {
                    fillRecord(criteriaResult, record);
                }
            }
        });
    }

    private void fillRecordsDb(IntervalCriteria<Date> dateCriteria, Iterable<AccountingDocumentListRecord> records) {
        // If two records share a document id, the later one replaces the earlier and only it
        // receives the total.
        Map<Guid, AccountingDocumentListRecord> recordByIds = Maps.newHashMap();
        for (AccountingDocumentListRecord record : records) {
            recordByIds.put(record.getDocumentID(), record);
        }

        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_DOCUMENT_ID);
        builder.append(PROJ_SUM);
        List<CriteriaResult> resultList = builder.buildAndList(
            HibernateSession.get().createCriteria(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                .add(AccountingTransaction.TYPE.isEqualTo(transactionType))
        );
        for (CriteriaResult criteriaResult : resultList) {
            Guid documentId = criteriaResult.get(PROJ_DOCUMENT_ID);
            AccountingDocumentListRecord record = recordByIds.get(documentId);
            // Skips rows for documents that are not among the records passed in, such as documents
            // dated inside the current period.
            if (record == null) {
                continue;
            }

            fillRecord(criteriaResult, record);
        }
    }

    /**
     * Sums the transaction amounts with the BigDecimal sum aggregator into one result that holds
     * only the sum, with no document id. Subclasses may override it to return other results.
     */
    protected Iterable<CriteriaResult> getCriteriaResultsByTransactions(
        final Collection<AccountingTransaction> documentTransactions) {
        BigDecimal sum = (BigDecimal) Functions.aggregate(Iterables.transform(documentTransactions, AccountingTransaction.FUNCTION_SUM),
            (Aggregator) Aggregators.SUM_BIG_DECIMAL);
        CriteriaResult result = new CriteriaResult();
        result.put(PROJ_SUM, Decimal.valueOf(sum));
        return Collections.singleton(result);
    }

    /**
     * Adds the total to the record's existing sum rather than replacing it. For example, with
     * negate on, a total of 150 and a record sum of 20 give -150 + 20 = -130. A null total is
     * passed through DecimalUtils.guardNulls before the addition.
     */
    protected void fillRecord(CriteriaResult result, AccountingDocumentListRecord record) {
        Decimal sum = result.get(PROJ_SUM);
        if (negate && (sum != null)) {
            sum = sum.negate();
        }
        record.setSum(
            DecimalUtils.guardNulls(sum)
                .toBigDecimal()
                .add(record.getSum())
            );
    }
}
