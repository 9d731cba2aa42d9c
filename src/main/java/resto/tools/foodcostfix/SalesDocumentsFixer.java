/*
 * Adjusts the processed sales documents of one department over a date range so that their total
 * write-off cost lands near a target. The execute method first checks period balances, then loads
 * the documents and orders them by date, shifting apart any that share a timestamp. It then goes
 * through them in date order: for each document it clears negative amounts and then adjusts the
 * cost, each step in its own store session update. Each document's food-cost ratio is recomputed
 * from the cost already reached by adjusted documents and the discounted sales of those still
 * pending, so later documents take up the remainder. Finally the cost reached is checked against
 * the target plus or minus delta.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.InternalTransfer;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.BigDecimalMathStrategy;

public class SalesDocumentsFixer {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Total write-off cost to reach over the period; the accepted result is any cost from
     * targetCost minus delta to targetCost plus delta, inclusive.
     */
    private final BigDecimal targetCost;
    private final Department department;
    private final LocalDate dateFrom;
    private final LocalDate dateTo;
    /**
     * Half-open interval from dateFrom at midnight up to, but not including, midnight after
     * dateTo, so the whole dateTo day is covered; with dateFrom equal to dateTo it spans exactly
     * that one day.
     */
    private final IntervalCriteria<Date> intervalCriteria;
    private final BigDecimal delta;
    private final List<SalesDocument> allDocuments = Lists.newArrayList();
    /**
     * Documents whose cost has already been adjusted in this run; membership splits allDocuments
     * into done and pending for the cost and sum helpers below.
     */
    private final Set<SalesDocument> costsProcessedDocuments = Sets.newHashSet();

    public static final String DELIMITER = "***********************************************";

    public SalesDocumentsFixer(LocalDate dateFrom, LocalDate dateTo, BigDecimal targetCost,
                               Department department, BigDecimal delta) {
        LOG.info(DELIMITER);
        LOG.info(DateUtils.TIMESTAMP_FORMAT.format(new Date()));
        this.targetCost = targetCost;
        this.department = department;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.intervalCriteria = IntervalCriteria
                .betweenIncludingLower(dateFrom.toDateTimeAtStartOfDay().toDate(),
                        dateTo.plusDays(1).toDateTimeAtStartOfDay().toDate());
        this.delta = delta;
    }

    public void execute() {
        // Uses the lower bound targetCost minus delta, and fails before any document is touched.
        if (!new PeriodBalancesChecker(dateFrom, dateTo, department, targetCost.subtract(delta)).check()) {
            throw DisplayableException.error(RestoServerErrors.Store_incomes_not_enough);
        }
        // May save documents with shifted dates, each in its own session, before any fixing
        // starts.
        initDocuments();
        LOG.info("----------------------------------------------------------------");
        int transfersCount = 0;
        StoreSessionAccessor transactionManager = RestoServiceLocator.get(StoreSessionAccessor.class);
        for (SalesDocument document : allDocuments) {
            // The negative-amount cleanup is committed in a session of its own before the cost
            // step, so the cost figures below read the state after the cleanup. If an exception is
            // thrown, the run stops, but documents committed earlier stay changed.
            transactionManager.beginUpdate();
            try {
                SalesDocumentNegativeAmountsFix fix = new SalesDocumentNegativeAmountsFix(document, department);
                fix.cleanNegativeAmounts();
                Collection<InternalTransfer> internalTransfers = fix.getInternalTransfers();
                if (internalTransfers != null) {
                    transfersCount += internalTransfers.size();
                }
                transactionManager.endUpdate();
            } finally {
                transactionManager.close();
            }
            transactionManager.beginUpdate();
            try {
                // Example: target 1000, already adjusted cost 600, pending discounted sum 2000
                // gives costLeft 400 and a ratio of 0.2 for this document, which still counts as
                // pending and so is part of the sum. If nothing is left or the sum is not
                // positive, the ratio is zero.
                BigDecimal processedCost = getProcessedDocumentsCost();
                BigDecimal costLeft = targetCost.subtract(processedCost);
                BigDecimal sum = getLeftDocumentsSum();
                BigDecimal foodCost = costLeft.signum() > 0 && sum.signum() > 0 ?
                        DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(costLeft, sum) : BigDecimal.ZERO;
                new SalesDocumentCostsFix(document, department, foodCost).adjustDocumentCost();
                // Marked only after adjustment, so the next iteration counts this document's new
                // cost as achieved and drops its sum from the pending total.
                costsProcessedDocuments.add(document);
                transactionManager.endUpdate();
            } finally {
                transactionManager.close();
            }
        }
        LOG.info(String.format("Обработано актов реализации: %s", allDocuments.size()));
        LOG.info(String.format("Создано внутренних перемещений: %s", transfersCount));
        validateAdjusted();
    }

    /**
     * Both bounds are inclusive: with target 1000 and delta 50, any cost from 950 to 1050 passes;
     * otherwise a localized error is logged and thrown.
     */
    private void validateAdjusted() {
        BigDecimal cost = getProcessedDocumentsCost();
        BigDecimal minTarget = targetCost.subtract(delta);
        BigDecimal maxTarget = targetCost.add(delta);
        LOG.info("Достигнутая себестоимость за период: " + cost);
        LOG.info(String.format("Плановая себестоимость за период: %s - %s", minTarget, maxTarget));
        if (cost.compareTo(minTarget) >= 0 && cost.compareTo(maxTarget) <= 0) {
            return;
        }
        String message = LocalizationUtil.getMessage(RestoServerErrors.UnableToAchievePlannedCost);
        LOG.warn(message);
        throw new DisplayableException(message);
    }

    @NotNull
    private BigDecimal getDocumentsCost() {
        BigDecimal result = BigDecimal.ZERO;
        for (SalesDocument document : allDocuments) {
            if (!costsProcessedDocuments.contains(document)) {
                result = result.add(getTotalDocumentCost(document));
            }
        }
        return result;
    }

    @NotNull
    private BigDecimal getProcessedDocumentsCost() {
        BigDecimal result = BigDecimal.ZERO;
        // Recomputed from the accounting transactions on each call rather than cached, so it
        // reflects the adjustments committed earlier in this run.
        for (SalesDocument document : costsProcessedDocuments) {
            result = result.add(getTotalDocumentCost(document));
        }
        return result;
    }

    @NotNull
    private BigDecimal getLeftDocumentsSum() {
        BigDecimal result = BigDecimal.ZERO;
        for (SalesDocument document : allDocuments) {
            if (!costsProcessedDocuments.contains(document)) {
                for (SalesDocumentItem item : document.getItems()) {
                    result = result.add(item.getSumAfterDiscount());
                }
            }
        }
        return result;
    }

    @NotNull
    static BigDecimal getTotalDocumentCost(SalesDocument document) {
        return getDocumentWriteoffCosts(document).sumOfItems();
    }

    @NotNull
    static AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffCosts(SalesDocument document) {
        AmountMap<StoreProductPair, BigDecimal> documentAmounts = AmountMap.newInstance();
        for (AccountingTransaction transaction : RestoServiceLocator.get(TransactionsDao.class).getByDocument(document)) {
            if (transaction.getType() == TransactionType.SESSION_WRITEOFF && transaction.getProductFrom() != null) {
                documentAmounts.add(transaction.getFromPart().getStoreProductPair(), transaction.getSum());
            }
        }
        return documentAmounts;
    }

    private void initDocuments() {
        // Both collections are reset, so calling execute again starts from a fresh document list.
        costsProcessedDocuments.clear();
        allDocuments.clear();
        // Loads every sales document and filters in memory: it must be processed, dated inside the
        // interval, and linked to exactly one department, which must be this one.
        allDocuments.addAll(Functions.filter(
                RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(SalesDocument.class,
                        IntervalCriteria.all()), salesDocument -> {
                    Collection<DepartmentEntity> departments = salesDocument.getDepartments();
                    return salesDocument.getStatus() == DocumentStatus.PROCESSED
                            && IntervalCriteria.contains(intervalCriteria, salesDocument.getDateIncoming())
                            && departments.size() == 1 && salesDocument.getDepartments().contains(department);
                }));
        sortWithSameDatesCleaning();
    }

    // Shifts documents sharing the same date back by whole minutes until every date is distinct.
    private void sortWithSameDatesCleaning() {
        StoreSessionAccessor transactionManager = RestoServiceLocator.get(StoreSessionAccessor.class);
        boolean sameDatesCleaned = false;
        // Repeats because moving a document back can make it collide with an earlier document;
        // each pass sorts again and exits only after a pass that finds no group larger than one.
        while (!sameDatesCleaned) {
            sameDatesCleaned = true;
            sortDocuments();
            List<SalesDocument> sameDateDocs = Lists.newArrayList();
            Date dateIncoming = null;
            for (SalesDocument document : allDocuments) {
                // A change of date closes the previous group, and that group is handled before
                // this document starts a new one.
                if (!DateUtils.areEqual(document.getDateIncoming(), dateIncoming)) {
                    int size = sameDateDocs.size();
                    if (size > 1) {
                        sameDatesCleaned = false;
                    }
                    // The last document of a group keeps its time; earlier ones move back by their
                    // distance from the end. Example: three documents at 12:00 become 11:58, 11:59
                    // and 12:00.
                    for (int i = 0; i < size - 1; i++) {
                        SalesDocument docForDateFix = sameDateDocs.get(i);
                        docForDateFix.setDateIncoming(new DateTime(docForDateFix.getDateIncoming()).
                                plusMinutes(-(size - 1 - i)).toDate());
                        transactionManager.beginUpdate();
                        try {
                            // Saved with its current status and modifying user, so only the
                            // incoming date changes.
                            docForDateFix.saveWithStatus(
                                    docForDateFix.getStatus(),
                                    docForDateFix.getUserModified(),
                                    docForDateFix.getDateIncoming()
                            );
                            transactionManager.endUpdate();
                        } finally {
                            transactionManager.close();
                        }
                    }
                    sameDateDocs.clear();
                    dateIncoming = document.getDateIncoming();
                }
                sameDateDocs.add(document);
            }
            // The group that ends the list has no following document, so it is handled here.
            int size = sameDateDocs.size();
            if (size > 1) {
                sameDatesCleaned = false;
                for (int i = 0; i < size - 1; i++) {
                    SalesDocument docForDateFix = sameDateDocs.get(i);
                    docForDateFix.setDateIncoming(new DateTime(docForDateFix.getDateIncoming()).
                            plusMinutes(-(size - 1 - i)).toDate());
                    transactionManager.beginUpdate();
                    try {
                        docForDateFix.saveWithStatus(
                                docForDateFix.getStatus(),
                                docForDateFix.getUserModified(),
                                docForDateFix.getDateIncoming()
                        );
                        transactionManager.endUpdate();
                    } finally {
                        transactionManager.close();
                    }
                }
            }
        }
        sortDocuments();
    }

    private void sortDocuments() {
        // Ascending by incoming date; this is the order in which documents are fixed and their
        // costs accumulated.
        Collections.sort(allDocuments, (o1, o2) -> o1.getDateIncoming().compareTo(o2.getDateIncoming()));
    }

    static String salesDocumentToString(AbstractDocument<?> doc) {
        return docToString(doc, LocalizationUtil.getEnumName(DocumentType.SALES_DOCUMENT));
    }

    static String internalTransferToString(InternalTransfer doc) {
        return docToString(doc, LocalizationUtil.getEnumName(DocumentType.INTERNAL_TRANSFER));
    }

    private static String docToString(AbstractDocument<?> doc, String docName) {
        // Produces the localized document type name, the document number and the incoming
        // timestamp.
        return String.format("%s №%s (%s)", docName, doc.getDocumentNumber(),
                DateUtils.TIMESTAMP_FORMAT.format(doc.getDateIncoming()));
    }

    /**
     * Rounds to three decimals toward zero, for example 1.2349 becomes 1.234.
     */
    static BigDecimal roundDownAmount(BigDecimal amount) {
        return new BigDecimalMathStrategy(3, RoundingMode.DOWN).round(amount);
    }

    /**
     * Rounds to three decimals away from zero, for example 1.2341 becomes 1.235.
     */
    static BigDecimal roundUpAmount(BigDecimal amount) {
        return new BigDecimalMathStrategy(3, RoundingMode.UP).round(amount);
    }

}
