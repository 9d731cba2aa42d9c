/*
 * Runs a background job that removes production order items with a zero amount, in one of two
 * ways: it deletes database rows in ten-day slices of document incoming dates, or it clears the
 * items from in-memory document copies and then flushes them. A call to run submits the task to a
 * single-thread executor that every instance shares. The status flag, the working thread and the
 * HTML log buffer are shared with request threads, which poll getStatus and getLog and can call
 * interrupt. Each run first asks the database for the earliest and latest incoming dates of
 * documents that hold zero-amount items, and it stops when there are none. The ThreadInterrupter
 * is checked between steps and after every pause.
 */
package resto.chain.production;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.NamedThreadFactory;
import resto.back.documents.DocumentsDao;
import resto.core.ThreadInterrupter;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

import static resto.core.RestoServiceLocator.get;

/**
 * Очистка позиций ProductionOrderItem с нулевым количеством в документах ProductionOrderDocument.
 */
public class ProductionOrderDocumentJspCleaner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * In IN_MEMORY mode this limit applies to the running total of lines in changed documents, and
     * that total is compared only after each document is processed, so the last document can push
     * the total past the limit.
     */
    public static final Integer MAX_ITEMS = 200000;
    /**
     * Width, in days, of each date slice that one DELETE statement covers.
     */
    private static final Integer DAYS_ITERATION_SIZE = 10;
    /**
     * Pause taken after any slice that deleted rows, and once more at the end when the total is
     * non-zero.
     */
    private static final Integer ITERATION_DELAY_SECONDS = 60;

    /**
     * Static, so every cleaner instance queues its tasks on the same single worker and two runs
     * never execute at the same time.
     */
    private final static ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ProductionOrderCleaner"));

    private final ThreadInterrupter interrupter;
    /**
     * Set to true inside the task body and reset in finally, so run ignores calls while a task is
     * executing.
     */
    private final AtomicBoolean status;
    private final AtomicReference<Thread> workingThread;
    /**
     * A StringBuffer is used because the worker appends to it while request threads read it
     * through getLog.
     */
    private final StringBuffer response;

    public ProductionOrderDocumentJspCleaner(@NotNull ThreadInterrupter interrupter) {
        status = new AtomicBoolean(false);
        workingThread = new AtomicReference<>();
        response = new StringBuffer();
        this.interrupter = interrupter;
    }

    public boolean getStatus() {
        return status.get();
    }

    public String getLog() {
        return response.toString();
    }

    /**
     * Only sets the thread's interrupt flag, so the task stops at its next interruption check or
     * during a pause. Returns false when no task is running.
     */
    public boolean interrupt() {
        if(workingThread.get() != null) {
            workingThread.get().interrupt();
            log("Task will be interrupted.");
            return true;
        }
        return false;
    }

    /**
     * Returns at once if a task is running or the type is NOTHING. The EntityManager is looked up
     * on the calling thread, before the task is submitted.
     */
    public void run(ClearDateRangeType clearType) {
        if (status.get()) return;
        if (clearType == ClearDateRangeType.NOTHING) return;

        EntityManager em = get(EntityManager.class);
        EXECUTOR_SERVICE.submit(() -> {
            try {
                status.set(true);
                // Clears the log so that getLog shows only the messages of the current run.
                response.setLength(0);
                log("Start running. PeriodType: " + clearType);
                workingThread.set(Thread.currentThread());
                // Registers the worker thread with the interrupter, so the assertInterrupted
                // checks below apply to this run.
                interrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), true);
                // The lambdas cannot assign local variables, so these holders carry the query
                // result out of the callback.
                AtomicReference<Date> firstDocDateRef = new AtomicReference<>();
                AtomicReference<Date> lastDocDateRef = new AtomicReference<>();
                HibernateSession.exec(() ->
                    new QueryBuilder("SELECT MIN(doc.dateIncoming), MAX(doc.dateIncoming) \n" +
                                     "  FROM ProductionOrderDocument as doc               \n" +
                                     " WHERE EXISTS (                                     \n" +
                                     "       SELECT 1                                     \n" +
                                     "         FROM ProductionOrderItem as item           \n" +
                                     "        WHERE item.document_id = doc.id             \n" +
                                     "          AND item.amount = 0)                      \n")
                            .executeQuery(HibernateSession.getJDBCConnection(), result -> {
                                // MIN and MAX return a single row of nulls when no document
                                // matches, so both columns are checked before they are copied.
                                if (result.next() && result.getDate(1) != null && result.getDate(2) != null) {
                                    firstDocDateRef.set(new Date(result.getDate(1).getTime()));
                                    lastDocDateRef.set(new Date(result.getDate(2).getTime()));
                                }
                    })
                );
                Date firstDocDate = firstDocDateRef.get();
                Date lastDocDate = lastDocDateRef.get();
                // The two dates are always set together, so checking only the first one is enough.
                if (firstDocDate == null) {
                    log("No productionOrderDocument's zero items in database.");
                    status.set(false);
                    return;
                }
                // The end bound is exclusive, and it is the day after the last date at midnight.
                // For example, a last date on day D with any time of day gives an end at the start
                // of D+1, so every document from day D passes the less-than test.
                Date intervalEndDate = LocalDate.fromDateFields(lastDocDate).plusDays(1).toDate();
                log(String.format("ProductionOrderDocuments in interval from \"%s\" to \"%s\".", DateUtils.DATE_FORMAT.format(firstDocDate), DateUtils.DATE_FORMAT.format(lastDocDate)));

                interrupter.assertInterrupted(Thread.currentThread());

                if (clearType == ClearDateRangeType.IN_DATABASE) {
                    int totalCount = 0;
                    // The slices are half-open. For a first date on day 0 and an end on day 26,
                    // the slices are 0 to 10, 10 to 20 and 20 to 30, and the loop stops because 30
                    // is not before 26. The do-while always runs at least one slice.
                    Date intervalBorderDate = firstDocDate;
                    do {
                        Date dateFrom = intervalBorderDate;
                        intervalBorderDate = LocalDate.fromDateFields(intervalBorderDate).plusDays(DAYS_ITERATION_SIZE).toDate();
                        Date dateTo = intervalBorderDate;
                        // Each slice runs in its own exec call, so a single statement never covers
                        // more than ten days of documents.
                        int count = HibernateSession.exec(() ->
                                new QueryBuilder("DELETE FROM ProductionOrderItem as i       \n" +
                                                 " WHERE EXISTS (                            \n" +
                                                 "         FROM ProductionOrderDocument as d \n" +
                                                 "        WHERE d = i.document               \n" +
                                                 "          AND d.dateIncoming >= ?          \n" +
                                                 "          AND d.dateIncoming < ?)          \n" +
                                                 "   AND i.amount = 0                        \n", dateFrom, dateTo)
                                        .createQuery(HibernateSession.get())
                                        .executeUpdate()
                        );
                        totalCount += count;
                        // Progress is logged only for slices before the last one that deleted
                        // rows. The count of the last slice appears only in the total.
                        if (intervalBorderDate.before(intervalEndDate) && count > 0) {
                            log(String.format("Deleting from database... " +
                                    "Deleted %d rows before \"%s\".", count, DateUtils.DATE_FORMAT.format(dateTo)));
                        }
                        // Only slices that deleted rows are followed by a pause. Empty slices go
                        // straight on, but still check for interruption.
                        if (count > 0) {
                            sleep(ITERATION_DELAY_SECONDS);
                        } else {
                            interrupter.assertInterrupted(Thread.currentThread());
                        }
                    } while (intervalBorderDate.before(intervalEndDate));
                    log(String.format("Clear in database: %d items deleted.", totalCount));
                    if (totalCount > 0) {
                        sleep(ITERATION_DELAY_SECONDS);
                    }
                    log("Task completed.");
                    // This branch changes only database rows and leaves in-memory documents
                    // untouched.
                    log("Please restart server to complete updating.");
                } else if (clearType == ClearDateRangeType.IN_MEMORY) {
                    // The document range runs from the client period start to intervalEndDate,
                    // with both bounds truncated to the start of the day and only the lower bound
                    // included.
                    Date clientPeriodStartDate = em.getClientPeriodStartDate();
                    webLog(String.format("Clear in memory: from \"%s\" to \"%s\".",
                            DateUtils.TIMESTAMP_FORMAT.format(clientPeriodStartDate), DateUtils.TIMESTAMP_FORMAT.format(intervalEndDate)));
                    int count = em.callTransacted(() -> {
                        // Documents are sorted newest first, so when MAX_ITEMS stops the loop, the
                        // most recent documents are the ones already cleaned.
                        Comparator<ProductionOrderDocument> productionOrdersComparator = Comparator
                                .comparing(ProductionOrderDocument::getDateIncoming)
                                .reversed();
                        Collection<ProductionOrderDocument> productionOrders = get(DocumentsDao.class).getDocumentsCopy(
                                ProductionOrderDocument.class,
                                IntervalCriteria.betweenIncludingLower(
                                        DateUtils.toStartOfTheDay(clientPeriodStartDate),
                                        DateUtils.toStartOfTheDay(intervalEndDate)))
                                .stream()
                                .sorted(productionOrdersComparator)
                                .collect(Collectors.toList());
                        int itemCount = 0;
                        for (ProductionOrderDocument productionOrder : productionOrders) {
                            // The line count is read before clearing, so each changed document
                            // adds all of its lines and not only the removed ones. For example, a
                            // document with 50 lines of which 2 are zero adds 50.
                            int lines = productionOrder.getItemsCount();
                            // Only documents for which clearZeroItems reports true are saved, and
                            // each keeps its current status.
                            if (productionOrder.clearZeroItems()) {
                                itemCount += lines;
                                productionOrder.saveWithStatus(productionOrder.getStatus());
                            }
                            if (MAX_ITEMS <= itemCount) {
                                log(String.format("Task processed %d document items and stopped. " +
                                        "Proceed after complete synchronization.", itemCount));
                                break;
                            }
                            interrupter.assertInterrupted(Thread.currentThread());
                        }
                        return itemCount;
                    });
                    // The flush is skipped when nothing was changed.
                    if (count > 0) {
                        log("Start flushing to database...");
                        EntitiesDatabaseSynchronizer synchronizer = get(EntitiesDatabaseSynchronizer.class);
                        synchronizer.flushNow();
                        log("Flush completed.");
                    }
                    log(String.format("Document items processed after period start: %d.", count));
                }
                log("Clearing zero ProductionOrderItems completed.");
            } catch (Exception e) {
                webLog(String.format("Exception in thread: %s", e.getMessage()));
                LOG.warn.format(e, "Exception in Thread");
            } finally {
                status.set(false);
                workingThread.set(null);
            }
        });
    }

    /**
     * If the thread is interrupted during the pause, the flag is restored, so the
     * assertInterrupted check that follows sees it and the pause ends the task early.
     */
    private void sleep(int seconds) {
        try {
            log("Begin pause.");
            TimeUnit.SECONDS.sleep(seconds);
            log("End pause.");
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        interrupter.assertInterrupted(Thread.currentThread());
    }

    private void log(String message) {
        LOG.info(message);
        webLog(message);
    }

    /**
     * Writes only to the buffer, not to LOG. Each message gets a timestamp and ends with an HTML
     * line break for display on a page.
     */
    private void webLog(String message) {
        String now = DateUtils.TIMESTAMP_FORMAT.format(new Date());
        response.append(String.format("[%s] %s <br>", now, message));
    }
}
