/*
 * Fills inventory document list records with shortage and surplus sums, a running negated total
 * and the users who got penalty or bonus transactions on the document. After the superclass builds
 * base records, build splits them by date. Records in the current accounting period are filled
 * from each document's transactions, read through TransactionsDao inside a transaction. Records in
 * earlier periods are filled from grouped Hibernate projections over inventory-correction
 * transactions, plus a batched query for penalty and bonus counteragents. Both paths classify
 * amounts with isShortage and add into the record through fillRecord, so values accumulate on what
 * the record already holds.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.InventoryDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

public class InventoryDocumentRecordBuilder extends DefaultDocumentRecordBuilder<IncomingInventory, InventoryDocumentListRecord> {
    /**
     * Ungrouped document ID, paired with the counteragent projection so each penalty or bonus row
     * keeps its document.
     */
    private static final TypedProjection<Guid> PROJ_DOCUMENT_ID = AccountingTransaction.DOCUMENT_ID.typedValue();
    private static final TypedProjection<User> PROJ_COUNTERAGENT_FROM =
            AccountingTransaction.FROM.getCounteragent().typedValue();
    /**
     * Grouped document ID; with it, the summing projections below total per document.
     */
    private static final TypedProjection<Guid> PROJ_GROUP_DOCUMENT_ID =
            AccountingTransaction.DOCUMENT_ID.typedGroupValue();
    /**
     * Total transaction sum per group; the amount projection below totals the from-side amount the
     * same way.
     */
    private static final TypedProjection<Decimal> PROJ_SUM =
            AccountingTransaction.SUM.typedSum();
    private static final TypedProjection<Decimal> PROJ_AMOUNT =
            AccountingTransaction.FROM.getAmount().typedSum();
    /**
     * Adds the from-amount sign and the sum sign as two extra group-by columns, so each document
     * splits into one row per sign pair. transformResult reads them as columns 0 and 1, treats
     * null as 0 and maps the pair through isShortage, so signs (0, -1) give surplus.
     */
    private static final TypedProjection<Boolean> PROJ_IS_SHORTAGE = new TypedProjection<Boolean>() {
        @Override
        public Boolean transformResult(List<Object> resultColumns) {
            Integer amountSign = (Integer) resultColumns.get(0);
            Integer sumSign = (Integer) resultColumns.get(1);
            return InventoryDocumentRecordBuilder.isShortage(amountSign != null ? amountSign : 0, sumSign != null ? sumSign : 0);
        }

        @Override
        public void appendTo(ProjectionList projectionList) {
            projectionList.add(AccountingTransaction.FROM.getAmountSign().groupBy());
            projectionList.add(AccountingTransaction.SUM_SIGN.groupBy());
        }
    };

    @NotNull
    @Override
    public List<InventoryDocumentListRecord> build(
            @NotNull List<IncomingInventory> documents,
            @NotNull IntervalCriteria<Date> dateCriteria
    ) {
        // Base records come first; an empty result returns early without touching the entity
        // manager.
        List<InventoryDocumentListRecord> records = super.build(documents, dateCriteria);
        if (records.isEmpty()) {
            return records;
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        IntervalCriteria<Date> currentPeriod = em.getCurrentPeriod(true);
        // Records dated inside the current period are filled from live transactions; the left
        // complement below covers earlier dates, which are read through aggregate queries.
        IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriod);
        if (!IntervalCriteria.isEmpty(insidePeriod)) { // Интервал пересекается с текущим периодом
            fillRecordsEm(filterRecords(records, insidePeriod));
        }
        IntervalCriteria<Date> outsidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriod.leftComplement());
        if (!IntervalCriteria.isEmpty(outsidePeriod)) { // Интервал пересекается с прежними периодами
            // The aggregate path gets the whole dateCriteria; rows for documents outside the
            // filtered records are dropped there.
            fillRecordsDb(filterRecords(records, outsidePeriod), dateCriteria);
        }
        return records;
    }

    private static Collection<InventoryDocumentListRecord> filterRecords(
            Collection<InventoryDocumentListRecord> records, IntervalCriteria<Date> period
    ) {
        // Returns a new list of the same record objects, so filling it changes the records in the
        // list that build returns.
        return records.stream().filter(record -> IntervalCriteria.contains(period, record.getDate()))
                .collect(Collectors.toList());
    }

    private void fillRecordsEm(Collection<InventoryDocumentListRecord> records) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The DAO reads run inside one transaction covering every record.
        em.runTransacted(() -> {
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            for (InventoryDocumentListRecord record : records) {
                BigDecimal shortageSum = BigDecimal.ZERO;
                BigDecimal surplusSum = BigDecimal.ZERO;
                Set<User> finedUsers = new HashSet<>();
                for (AccountingTransaction tx : transactionsDao.getByDocumentId(record.getDocumentID())) {
                    if (tx.getType() == TransactionType.INVENTORY_CORRECTION) {
                        BigDecimal amount = DecimalUtils.guardNulls(tx.getFromPart().getAmount());
                        // The amount is rounded with the amount strategy before taking its sign,
                        // so a residual below that precision counts as a matched count.
                        int amountSignum = DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount).signum();
                        BigDecimal sum = amountSignum == 0 ? BigDecimal.ZERO : DecimalUtils.guardNulls(tx.getSum());
                        // Если сошлось количество (amountSignum == 0), сумма обнуляется
                        if (isShortage(amountSignum, sum.signum())) {
                            shortageSum = shortageSum.add(sum);
                        } else {
                            surplusSum = surplusSum.add(sum);
                        }
                    } else if (tx.getType() == TransactionType.PENALTY || tx.getType() == TransactionType.BONUS) {
                        // The set drops repeat users when several penalties or bonuses name the
                        // same counteragent.
                        finedUsers.add(tx.getCounteragentFrom());
                    }
                }
                // Both calls negate their sum into the record total: shortage 30 and surplus -20
                // change the total by -30 + 20 = -10, raise shortageSum by 30 and raise surplusSum
                // by 20.
                fillRecord(record, true, Decimal.valueOf(shortageSum));
                fillRecord(record, false, Decimal.valueOf(surplusSum));
                // Replaces finedUsers, with an empty set when the document has no penalty or
                // bonus.
                record.setFinedUsers(finedUsers);
            }
        });
    }

    private void fillRecordsDb(Collection<InventoryDocumentListRecord> records, IntervalCriteria<Date> dateCriteria) {
        // Document IDs must be unique among the records, since Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<Guid, InventoryDocumentListRecord> recordByDocumentId = records.stream()
                .collect(Collectors.toMap(InventoryDocumentListRecord::getDocumentID, Function.identity()));
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_GROUP_DOCUMENT_ID);
        builder.append(PROJ_SUM);
        builder.append(PROJ_IS_SHORTAGE);
        builder.append(PROJ_AMOUNT);
        // One result row per document and sign pair among inventory-correction transactions in the
        // requested date range.
        List<CriteriaResult> resultList = builder.buildAndList(
                HibernateSession.get().createCriteria(AccountingTransaction.class)
                        .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                        .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.INVENTORY_CORRECTION))
        );
        for (CriteriaResult criteriaResult : resultList) {
            BigDecimal amount = DecimalUtils.guardNulls(criteriaResult.get(PROJ_AMOUNT)).toBigDecimal();
            BigDecimal roundAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount);
            // A group whose summed amount rounds to zero contributes no sum, like the
            // per-transaction rule in fillRecordsEm but applied to the group total.
            if (roundAmount.compareTo(BigDecimal.ZERO) == 0) {
                criteriaResult.put(PROJ_SUM, Decimal.ZERO);
            }
            Guid documentId = criteriaResult.get(PROJ_GROUP_DOCUMENT_ID);
            InventoryDocumentListRecord record = recordByDocumentId.get(documentId);
            if (record != null) {
                // A document can yield several rows, one per sign pair, and each adds into the
                // same record.
                fillRecord(record, criteriaResult.get(PROJ_IS_SHORTAGE), criteriaResult.get(PROJ_SUM));
            }
        }

        // Найдем штрафы и бонусы сотрудников
        Map<Guid, Set<User>> counteragentsByDocumentId = getCounteragentsByDocumentId(recordByDocumentId.keySet());
        // Documents without penalties or bonuses are absent from the map, so their records keep
        // their previous finedUsers.
        counteragentsByDocumentId.forEach((documentId, finedUsers) -> {
            InventoryDocumentListRecord record = recordByDocumentId.get(documentId);
            if (record != null) {
                record.setFinedUsers(finedUsers);
            }
        });
    }

    private Map<Guid, Set<User>> getCounteragentsByDocumentId(Set<Guid> documentIds) {
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_DOCUMENT_ID);
        builder.append(PROJ_COUNTERAGENT_FROM);

        // The query runs through split1, with one IN clause per ID part it passes to the lambda.
        List<CriteriaResult> resultList = PropertyUtil.split1(documentIds, documentIdsPart -> {
            return builder.buildAndList(
                    HibernateSession.get().createCriteria(AccountingTransaction.class)
                            .add(HibernateUtil.or(
                                    AccountingTransaction.TYPE.isEqualTo(TransactionType.PENALTY),
                                    AccountingTransaction.TYPE.isEqualTo(TransactionType.BONUS)
                            ))
                            .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart))
            );
        });

        // Grouping into sets merges repeat counteragents per document; documents with no matching
        // rows get no entry.
        return resultList.stream()
                .collect(Collectors.groupingBy(
                        criteriaResult -> criteriaResult.get(PROJ_DOCUMENT_ID),
                        Collectors.mapping(criteriaResult -> criteriaResult.get(PROJ_COUNTERAGENT_FROM), Collectors.toSet())
                ));
    }

    private static void fillRecord(InventoryDocumentListRecord record,
                                   @Nullable Boolean isShortage,
                                   @Nullable Decimal sum) {
        Decimal decimalSum = sum == null ? Decimal.ZERO : sum.negate(); // Поле хранит отрицательную сумму
        // Adds the negated sum to the record's current total rather than replacing it.
        record.setSum(decimalSum.toBigDecimal().add(record.getSum()));

        // A null sum counts as zero here as well.
        BigDecimal bd = DecimalUtils.guardNulls(sum).toBigDecimal();
        // A null flag falls to the surplus branch, which subtracts the sum, so a negative sum
        // raises surplusSum.
        if (Boolean.TRUE.equals(isShortage)) {
            BigDecimal shortageSum = DecimalUtils.guardNulls(record.getShortageSum());
            record.setShortageSum(shortageSum.add(bd));
        } else {
            BigDecimal surplusSum = DecimalUtils.guardNulls(record.getSurplusSum());
            record.setSurplusSum(surplusSum.subtract(bd));
        }
    }

    /**
     * A nonzero amount sign decides alone, positive meaning shortage and negative surplus; with a
     * zero amount the sum sign decides, zero or positive meaning shortage, so (0, 0) gives true
     * and (0, -1) gives false.
     */
    private static boolean isShortage(int amountSign, int sumSign) {
        return amountSign == 0 ? (sumSign >= 0) : (amountSign > 0);
    }
}
