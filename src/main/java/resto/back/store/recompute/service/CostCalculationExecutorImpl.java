/*
 * Collects cost-recalculation requests per store-product pair for the current transaction and runs
 * them before the transaction completes. insertCalculation merges requests into a
 * transaction-local ordered queue, keeping the earliest date and the highest generation for each
 * pair. beforeTransactionCompleted drains that queue and runs each task through the processor
 * registered for its store's accounting method. While a task runs it is stored as the current
 * calculation, so requests raised during a recompute become tasks of the next generation.
 */
package resto.back.store.recompute.service;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.CostCalculationTask;
import resto.core.RestoExecutor;
import resto.db.EntityManager;
import resto.db.TransactionLocal;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class CostCalculationExecutorImpl implements CostCalculationExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A request whose generation would exceed this is logged and dropped, which bounds chains of
     * recomputes that keep triggering one another.
     */
    private static final int MAX_GENERATION_NUMBER = 100;

    @NotNull
    private final RestoExecutor restoExecutor;

    @NotNull
    private final AccountingMethodProcessorsRegistry accountingMethodProcessorsRegistry;

    @NotNull
    private final TransactionLocal<CostCalculationTask> txLocalCurrentCalculation;

    @NotNull
    private final TransactionLocal<Map<StoreProductPair, CostCalculationTask>> txLocalQueue;

    public CostCalculationExecutorImpl(@NotNull EntityManager entityManager, @NotNull RestoExecutor restoExecutor, @NotNull AccountingMethodProcessorsRegistry accountingMethodProcessorsRegistry) {
        this.restoExecutor = restoExecutor;
        this.accountingMethodProcessorsRegistry = accountingMethodProcessorsRegistry;
        this.txLocalCurrentCalculation =
                entityManager.newTransactionLocal("CostCalculationExecutorImpl.txLocalCurrentCalculation");
        this.txLocalQueue =
                entityManager.newTransactionLocal("CostCalculationExecutorImpl.txLocalQueue");
    }

    @Override
    public void insertCalculation(StoreProductPair pair, Date date) {
        LOG.trace(String.format("insertCalculation(%s, %s)", pair, date));

        // Both public methods check that they run inside the executor context before they touch
        // transaction-local state.
        restoExecutor.assertInsideContext();

        int generationNumber = 0;

        // Null means the request comes from outside any recompute, so its generation stays 0.
        CostCalculationTask currentCalc = txLocalCurrentCalculation.get();
        if (currentCalc != null) {
            if (pair.equals(currentCalc.getStoreProductPair())) {
                // пересчёт этой пары уже выполняется
                return;
            }

            // задача, порождённая текущим пересчётом, получает следующий номер поколения;
            // номер поколения ограничивает цепочку вложенных пересчётов
            generationNumber = currentCalc.getGenerationNumber();
            generationNumber++;
        }

        // Example: a request raised while a generation-100 task runs gets 101 and is dropped.
        if (generationNumber > MAX_GENERATION_NUMBER) {
            LOG.info(String.format(
                    "Cost corrections will not be fixed for %s from date %s, cause limit of generation number (%d) has been reached",
                    pair, date, MAX_GENERATION_NUMBER));

            return;
        }

        Map<StoreProductPair, CostCalculationTask> queue = txLocalQueue.get();

        if (queue == null) {
            // LinkedHashMap keeps insertion order, so the first pair inserted is processed first.
            queue = Maps.newLinkedHashMap();
            txLocalQueue.set(queue);
        }

        CostCalculationTask calculationTask = queue.get(pair);

        if (calculationTask == null) {
            calculationTask = new CostCalculationTask(pair, date, generationNumber);
            queue.put(pair, calculationTask);
        } else {
            // Example: an existing task starting 10 May that receives a request for 8 May now
            // starts from 8 May, while a request for 12 May leaves it unchanged. The generation
            // number only ever grows.
            if (date.before(calculationTask.getDateFrom())) {
                calculationTask.setDateFrom(date);
            }
            if (calculationTask.getGenerationNumber() < generationNumber) {
                calculationTask.setGenerationNumber(generationNumber);
            }
        }
    }

    @Override
    public void beforeTransactionCompleted() {
        LOG.trace("beforeTransactionCompleted()");

        restoExecutor.assertInsideContext();

        Map<StoreProductPair, CostCalculationTask> queue = txLocalQueue.get();

        if (queue != null) {
            try {
                while (!queue.isEmpty()) {
                    // The pair stays queued until its task finishes. Requests for that same pair
                    // during its own recompute return early in insertCalculation, and new pairs
                    // added meanwhile go to the end and are run by this same loop.
                    StoreProductPair pair = CollectionsUtil.firstOf(queue.keySet());
                    CostCalculationTask calculationTask = queue.get(pair);
                    processTask(calculationTask);
                    queue.remove(pair); // задачи, добавленные через insertCalculation во время обработки, выполняются в этом же цикле
                }
            } finally {
                // The queue is removed even if a task throws, so no leftover tasks remain in the
                // transaction.
                txLocalQueue.remove();
            }
        }

    }

    private void processTask(CostCalculationTask calculationTask) {
        LOG.trace(String.format("processTask(%s)", calculationTask));

        // The processor is chosen by the store's accounting method. getService throws if none is
        // registered, which ends the draining loop and reaches its finally.
        AccountingMethod method = calculationTask.getStoreProductPair().getStore().getAccountingMethod();
        LOG.trace(String.format("%s selected for %s task",
                method, calculationTask));

        AccountingMethodProcessor processor =
                accountingMethodProcessorsRegistry.getService(method);

        txLocalCurrentCalculation.set(calculationTask);

        try {
            processor.recompute(calculationTask.getDateFrom(), calculationTask.getStoreProductPair());
        } finally {
            // Reset in finally so that later requests, whether after this task or after a failure,
            // are not counted as its descendants.
            txLocalCurrentCalculation.set(null);
        }
    }
}
