/*
 * Reports venue activity over JMX: documents still in NEW status and sessions without a close date
 * within the last week, and products whose stock balance is below zero right now. The week window
 * comes from getLastWeekIntervalCriteria and is rebuilt on every call. The total count is summed
 * from the per-type map, so both views come from the same query. Negative balances are first kept
 * keyed by Product, then re-keyed by product name for the JMX attribute.
 */
package resto.monitoring;

import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.Product;
import resto.back.store.StoreService;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.utils.Aggregators;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.Functions;

/**
 * Provides information about unprocessed documents, unclosed sessions and negative product balances.
 *
 */
@ManagedResource(description = "Работа заведения и документооборот")
public class DocumentsMonitor {

    @ManagedAttribute(description = "Непроведённые документы за последнюю неделю (итого)")
    public Integer getUnprocessedDocumentsCountForLastWeek() {
        // Sums the per-type counts, for example {Invoice: 3, Writeoff: 2} gives 5.
        return Functions.aggregate(getUnprocessedDocumentsCountByTypesForLastWeek().values(), Aggregators.SUM_INTEGER);
    }

    @ManagedAttribute(description = "Непроведённые документы за последнюю неделю (по типам)")
    public Map<String, Integer> getUnprocessedDocumentsCountByTypesForLastWeek() {
        // The list is filled from inside the lambda, so it is created here and kept effectively
        // final. The loaded entities are then filtered outside the read-only session.
        final Collection<AbstractDocument> allDocuments = new ArrayList<AbstractDocument>();
        HibernateSession.execReadonly(() -> {
            // Loads every document in the window whatever its status; the status filter runs in
            // memory afterwards.
            allDocuments.addAll(TypedCriteria.forClass(AbstractDocument.class)
                .add(AbstractDocument.DATE_INCOMING.satisfies(getLastWeekIntervalCriteria()))
                .list());
        });

        // Only DocumentStatus.NEW counts as unprocessed; every other status is dropped.
        Iterable<AbstractDocument> unprocessedDocuments =
            Iterables.filter(allDocuments, document -> document.getStatus() == DocumentStatus.NEW);

        // Groups by document type. A type with no unprocessed documents gets no key at all, so it
        // is missing from the result instead of showing 0.
        Multimap<DocumentType, AbstractDocument> unprocessedDocumentsByTypes =
            Multimaps.index(unprocessedDocuments, input -> input.getType());

        Map<String, Integer> result = new HashMap<String, Integer>();
        for (DocumentType documentType: unprocessedDocumentsByTypes.keySet()) {
            // The keys are localized enum names, so what a JMX client sees depends on the server's
            // localization.
            result.put(LocalizationUtil.getEnumName(documentType),
                unprocessedDocumentsByTypes.get(documentType).size());
        }
        return result;
    }

    @ManagedAttribute(description = "Незакрытые смены за последнюю неделю")
    public int getUnclosedSessionsCountForLastWeek() {
        // The count is computed and returned inside the read-only session that the DAO query
        // needs.
        return HibernateSession.execReadonly(() -> {
            CloseSessionEventsDao closeSessionEventsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
            Collection<? extends CloseSessionEvent> closeSessionEvents =
                    closeSessionEventsDao.searchRange(getLastWeekIntervalCriteria());
            Collection<? extends CloseSessionEvent> unclosedSessionEvents =
                    Collections2.filter(closeSessionEvents, closeSessionEvent -> closeSessionEvent.getCloseDate() == null);
            return unclosedSessionEvents.size();
        });
    }

    private IntervalCriteria<Date> getLastWeekIntervalCriteria() {
        // Cut to midnight so the window does not move during the day. For example, a call at 15:30
        // on the 10th spans from 00:00 on the 3rd (included) to 00:00 on the 10th, so anything
        // dated later on the 10th falls outside.
        Date today = DateUtils.truncateToDay(new Date());
        return IntervalCriteria.betweenIncludingLower(new DateTime(today).plusWeeks(-1).toDate(), today);
    }

    public Map<Product, BigDecimal> getNegativeProductBalances() {
        // Balances are computed for the current moment, not for the end of the day.
        Map<Product, BigDecimal> balances = StoreService.computeProductsBalanceForDate(new DateInfo(new Date()));

        Map<Product, BigDecimal> result = new HashMap<>();
        for (Map.Entry<Product, BigDecimal> productBalanceEntry : balances.entrySet()) {
            // Only strictly negative values are kept, so -2.5 stays and 0 is dropped.
            if (productBalanceEntry.getValue().signum() < 0) {
                result.put(productBalanceEntry.getKey(), productBalanceEntry.getValue());
            }
        }

        return result;
    }

    @ManagedAttribute(description = "Отрицательные остатки по продуктам")
    public Map<String, BigDecimal> getNegativeProductBalancesStr() {
        // Products are re-keyed by name for display.
        return Functions.transformKeys(getNegativeProductBalances(), product -> product.getName());
    }
}
