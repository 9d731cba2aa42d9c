/*
 * Walks incoming invoices backwards in time for a set of store-product pairs and offers each
 * matching invoice item to a LastIncomeProcessor until the processor accepts the pair or no
 * earlier income date exists. iterate first runs rounds in one transaction against loaded
 * documents, for incomes on or after the period start. Pairs whose last income falls before the
 * period start are parked. Those parked pairs, plus any pairs still left after the first phase,
 * are offered to the processor's cache. Whatever remains is searched round by round in a read-only
 * session against all documents. Each round asks PriceTable for last income dates, fetches
 * processed invoices on those dates and moves unresolved pairs to an earlier income date. The
 * shared iterationNumber counter paces the interruption checks.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AllDocuments;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.DefaultThreadInterrupter;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик последних приходов.
 *
 * Перебирает накладные от последних приходов к более ранним.
 * Шаблон метода: {@link #iterate(Date, Collection, LastIncomeProcessor)}
 * Содержит способы для управления разбивкой на тразакции, группировку и поиск нужной записи в кеше.
 * Так же есть возможность вызывать несолько раз методы обработчика для одной накладной.
 */
public class LastIncomesInvoiceIterator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Interruption is checked only when iterationNumber is a multiple of this value, so once every
     * 50 rounds.
     */
    private static final int COUNT_50 = 50;

    private final ThreadInterrupter interrupter = new DefaultThreadInterrupter();

    /**
     * Starts at 1 and is incremented once per round in both phases; it is never reset, so repeated
     * iterate calls on one instance continue the count.
     */
    private int iterationNumber = 1;

    /**
     * Поставщик для поиска. Может быть null.
     */
    @Nullable
    protected User supplier;

    /**
     * The supplier is passed unchanged to every invoice query as a filter and may be null.
     */
    public LastIncomesInvoiceIterator(@Nullable User supplier) {
        this.supplier = supplier;
    }

    /**
     * Итерация по накладным с поиском нужных данных.
     *
     * @param date                —  дата, до которой ищутся последние приходы.
     * @param productsAndStores   —  товары заказа.
     * @param lastIncomeProcessor —  обработчик результата поиска.
     */
    protected void iterate(@NotNull Date date,
                           @NotNull Collection<StoreProductPair> productsAndStores,
                           @NotNull LastIncomeProcessor lastIncomeProcessor) {
        // The message is built inside the lambda, so the current period is only read when trace
        // logging is enabled.
        trace(() -> String.format("Iterate(date: %s, productsAndStores: %d, currentPeriod.From: %s)",
                                  date.toString(), productsAndStores.size(),
                                  RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true).getFrom().toString()));
        // подготовить кеш
        Map<Date, Set<StoreProductPair>> map = Maps.newHashMap();
        // The pairs are copied into a new set, so the removals done by later rounds never touch
        // the caller's collection; duplicate pairs collapse here.
        map.put(date, Sets.newHashSet(productsAndStores));

        // Collects pairs whose last income precedes the period start, keyed by that income date,
        // for the second phase.
        Map<StoreProductPair, Date> outsidePeriodIncomeDates = Maps.newHashMap();
        // в транзакции обработать данные накладных, которые в рамках периода
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // Each call rewrites map in place for the next round; the loop ends when the method
            // reports that the period phase is finished.
            while (!iterationInsidePeriod(map, lastIncomeProcessor, outsidePeriodIncomeDates)) {
                assertInterrupted();
            }
        });
        // перебросить данные накладных, которые за рамки периода в отложенный запрос
        for (Map.Entry<StoreProductPair, Date> pair : outsidePeriodIncomeDates.entrySet()) {
            Date incomeDate = pair.getValue();
            StoreProductPair storeProductPair = pair.getKey();

            // map can still hold pairs that were moved to earlier dates in the last inside round;
            // the parked pairs are merged in, grouped by their own last income date.
            map.computeIfAbsent(incomeDate, k -> Sets.newHashSet())
                    .add(storeProductPair);
        }
        // обработать кеш
        if (!map.isEmpty()) {
            // processCache removes the pairs the processor resolves from its cache and drops dates
            // left empty, so the next isEmpty check sees the reduced map.
            processCache(map, lastIncomeProcessor);
        }
        // обработать данные накладных, которые за рамки периода
        if (!map.isEmpty()) {
            // Runs rounds against all documents in a read-only session until no pair has an
            // earlier income date left.
            HibernateSession.execReadonly(() -> {
                while (!iterationOutsidePeriod(map, lastIncomeProcessor)) {
                    assertInterrupted();
                }
            });
        }
        // в обработчике вызвать метод результата обработки
        lastIncomeProcessor.done();
    }

    /**
     * Called after every unfinished round. The counter was already incremented, so the check fires
     * after rounds 49, 99 and so on, when iterationNumber reaches 50, 100 and so on.
     */
    private void assertInterrupted() {
        if (iterationNumber % COUNT_50 == 0) {
            interrupter.assertInterrupted(Thread.currentThread());
        }
    }

    /**
     * Runs one round for period documents. It returns true when no pairs are left, or when no date
     * group in this round had any last income on or after the period start.
     */
    private boolean iterationInsidePeriod(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                          @NotNull LastIncomeProcessor lastIncomeProcessor,
                                          @NotNull Map<StoreProductPair, Date> outsidePeriodIncomeDates) {
        trace(() -> String.format("Begin iterationInsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                                  iterationNumber, productsAndStoresByIncomeDates.size()));
        // Stays true unless at least one date group finds an income inside the period; this stops
        // the first phase once the search has moved entirely before the period.
        boolean insidePeriodIterationsDone = true;
        Map<Date, Set<StoreProductPair>> newMap = Maps.newHashMap();
        for (Map.Entry<Date, Set<StoreProductPair>> pair : productsAndStoresByIncomeDates.entrySet()) {
            Date date = pair.getKey();
            Set<StoreProductPair> productsAndStoresForDate = pair.getValue();
            trace(() -> String.format("Date: %s, productsAndStoresForDate: %s", date.toString(),
                                      Joiner.on(", ").join(productsAndStoresForDate)));
            // Получить время последних приходов для всех пар магазин-товар
            Map<StoreProductPair, Date> lastIncomeDates = getLastIncomeDates(date, productsAndStoresForDate);
            // The processor may remove entries; pairs that lose their date, or never had one, are
            // dropped from the search for good.
            lastIncomeProcessor.filterLastIncomeDates(lastIncomeDates);
            productsAndStoresForDate.removeIf(p -> !lastIncomeDates.containsKey(p));
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }
            // An income exactly on the period start counts as inside because of isAfterOrEqual
            // below.
            final Date periodStart = RestoServiceLocator.get(EntityManager.class)
                    .getPeriodStartDate();
            // обработать данные отчетного периода
            Map<StoreProductPair, Date> lastIncomeDatesInside =
                    lastIncomeDates.entrySet().stream()
                            .filter(p -> DateUtils.isAfterOrEqual(p.getValue(), periodStart))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            if (!lastIncomeDatesInside.isEmpty()) {
                // Example: date D with pairs A and B, where A's last income is inside the period
                // and B's is before it. The flag becomes false here, A goes to processInvoices, B
                // is parked below, and with newMap empty the method returns true.
                insidePeriodIterationsDone = false;
            }
            // Алгоритм перебора всех накладных, которые встречаются в настоящее время в списке заказов
            processInvoices(lastIncomeDatesInside, productsAndStoresForDate, lastIncomeProcessor, false);
            // Обработать данные не отчтеного периода
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }
            // Only unresolved pairs are parked. A pair with an inside income that the processor
            // did not accept is not parked; it continues to an earlier date below.
            Map<StoreProductPair, Date> lastIncomeDatesOutside =
                    lastIncomeDates.entrySet().stream()
                            .filter(p -> p.getValue().before(periodStart) && productsAndStoresForDate.contains(p.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // A later date group carrying the same pair overwrites its parked date.
            outsidePeriodIncomeDates.putAll(lastIncomeDatesOutside);
            productsAndStoresForDate.removeIf(lastIncomeDatesOutside::containsKey);
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }
            // Переход на следующую итерацию для оставшихся пар магазин-товар
            trace(() -> String.format("Moved to next iteration %d store-product pair(s) for date %s",
                                      productsAndStoresForDate.size(), date));
            // For each still unresolved pair, PriceTable supplies a date before its current last
            // income. A null result means no earlier income, so the pair is dropped.
            for (StoreProductPair productStorePair : productsAndStoresForDate) {
                final PriceTable priceTable = RestoServiceLocator.get(PriceTable.class);
                Date dateBefore = priceTable.getDateFromBefore(productStorePair, lastIncomeDates.get(productStorePair));
                if (dateBefore != null) {
                    newMap.computeIfAbsent(dateBefore, k -> Sets.newHashSet())
                            .add(productStorePair);
                }
            }
        }

        trace(() -> String.format("Total moved to next iteration %d date(s)", newMap.size()));
        // The map is cleared and refilled rather than replaced, because iterate keeps using the
        // same map object.
        productsAndStoresByIncomeDates.clear();
        productsAndStoresByIncomeDates.putAll(newMap);
        // The pre-increment value is kept for the log line.
        final int currentIteration = iterationNumber++;
        trace(() -> String.format("End iterationInsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                                  currentIteration, productsAndStoresByIncomeDates.size()));
        return productsAndStoresByIncomeDates.isEmpty() || insidePeriodIterationsDone;
    }

    /**
     * Обработать значения кеша.
     *
     * @param productsAndStoresByIncomeDates map значений.
     * @param lastIncomeProcessor            обработчик.
     */
    private static void processCache(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                     @NotNull LastIncomeProcessor lastIncomeProcessor) {
        trace(() -> String.format("Begin processCache, productsAndStoresByIncomeDates: %d)",
                                  productsAndStoresByIncomeDates.size()));
        // The processor's processCache returns true for pairs it resolved from its cache; those
        // are removed from their date group.
        for (Set<StoreProductPair> productsAndStoresForDate : productsAndStoresByIncomeDates.values()) {
            // Обработка кэша из lastIncomeProcess для этих пар магазин-товар и даты
            List<StoreProductPair> productsAndStoresFoundInCache = productsAndStoresForDate.stream()
                    .filter(lastIncomeProcessor::processCache)
                    .collect(Collectors.toList());
            productsAndStoresForDate.removeAll(productsAndStoresFoundInCache);
        }
        // Dates with no pairs left are removed, so an empty map means the second phase is skipped.
        productsAndStoresByIncomeDates.entrySet()
                .removeIf(p -> p.getValue().isEmpty());
        trace(() -> String.format("End processCache, productsAndStoresByIncomeDates: %d)",
                                  productsAndStoresByIncomeDates.size()));
    }

    /**
     * Same round as the period phase, but without the period split. It reads all documents and
     * finishes only when no pairs remain.
     */
    private boolean iterationOutsidePeriod(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                           @NotNull LastIncomeProcessor lastIncomeProcessor) {
        trace(() -> String.format("Begin iterationOutsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                                  iterationNumber, productsAndStoresByIncomeDates.size()));
        Map<Date, Set<StoreProductPair>> newMap = Maps.newHashMap();
        for (Map.Entry<Date, Set<StoreProductPair>> pair : productsAndStoresByIncomeDates.entrySet()) {
            Date date = pair.getKey();
            Set<StoreProductPair> productsAndStoresForDate = pair.getValue();
            trace(() -> String.format("Date: %s, productsAndStoresForDate: %s", date.toString(),
                                      Joiner.on(", ").join(productsAndStoresForDate)));
            // Получить время последних приходов для всех пар магазин-товар
            Map<StoreProductPair, Date> lastIncomeDates = getLastIncomeDates(date, productsAndStoresForDate);
            lastIncomeProcessor.filterLastIncomeDates(lastIncomeDates);
            productsAndStoresForDate.removeIf(p -> !lastIncomeDates.containsKey(p));
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }
            // Алгоритм перебора всех накладных, которые встречаются в настоящее время в списке заказов
            processInvoices(lastIncomeDates, productsAndStoresForDate, lastIncomeProcessor, true);
            // Pairs still unresolved here move to their previous income date; pairs with none are
            // dropped.
            if (!productsAndStoresForDate.isEmpty()) {
                // Переход на следующую итерацию для оставшихся пар магазин-товар
                trace(() -> String.format("Moved to next iteration %d store-product pair(s) for date %s",
                                          productsAndStoresForDate.size(), date));
                for (StoreProductPair productStorePair : productsAndStoresForDate) {
                    final PriceTable priceTable = RestoServiceLocator.get(PriceTable.class);
                    Date dateBefore = priceTable.getDateFromBefore(productStorePair, lastIncomeDates.get(productStorePair));
                    if (dateBefore != null) {
                        newMap.computeIfAbsent(dateBefore, k -> Sets.newHashSet()).add(productStorePair);
                    }
                }
            }
        }
        trace(() -> String.format("Total moved to next iteration %d date(s)", newMap.size()));
        productsAndStoresByIncomeDates.clear();
        productsAndStoresByIncomeDates.putAll(newMap);
        final int currentIteration = iterationNumber++;
        trace(() -> String.format("End iterationOutsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                                  currentIteration, productsAndStoresByIncomeDates.size()));
        // Unlike the period phase, there is no early stop, so the search continues back through
        // every earlier income date until each pair is resolved or exhausted.
        return productsAndStoresByIncomeDates.isEmpty();
    }

    /**
     * Алгоритм перебора всех накладных, которые встречаются в настоящее время в списке заказов
     *
     * @param lastIncomeDates              даты последнего прихода
     * @param productsAndStores            товары и магазины
     * @param lastIncomeProcessor          обработчик
     * @param isOutsidePeriod              флаг обработки данных отчетного или не отчетного периода
     */
    private void processInvoices(@NotNull Map<StoreProductPair, Date> lastIncomeDates,
                                 @NotNull Collection<StoreProductPair> productsAndStores,
                                 @NotNull LastIncomeProcessor lastIncomeProcessor,
                                 boolean isOutsidePeriod) {
        // Invoices arrive newest first; items are matched against the still open pairs.
        trace(() -> String.format("Processing %s period invoices", isOutsidePeriod ? "outside" : "inside"));

        // Loaded documents serve the current period, and all documents serve incomes before it.
        final DocumentsDao dao = isOutsidePeriod
                ? RestoServiceLocator.get(AllDocuments.class)
                : RestoServiceLocator.get(LoadedDocuments.class);

        Collection<IncomingInvoice> invoices = getInvoices(dao, lastIncomeDates);
        for (IncomingInvoice invoice : invoices) {
            // Stops fetching further invoices once every pair is resolved.
            if (productsAndStores.isEmpty()) {
                break;
            }
            for (IncomingInvoiceItem item : invoice.getItems()) {
                // A pair key is built from each item's store and product to look it up in the open
                // set.
                StoreProductPair productStorePair = new StoreProductPair(item.getStore(), item.getProduct());
                if (!productsAndStores.contains(productStorePair)) {
                    continue;
                }
                // A pair is removed only when the processor returns true. Otherwise later items of
                // the same invoice, or older invoices, are still offered for that pair, so the
                // processor can see one invoice several times.
                if (lastIncomeProcessor.process(invoice, item, isOutsidePeriod)) {
                    productsAndStores.remove(productStorePair);
                }
            }
        }
    }

    @NotNull
    private static Map<StoreProductPair, Date> getLastIncomeDates(@NotNull Date date,
                                                                  @NotNull Collection<StoreProductPair> productsAndStoresForDate) {
        // Products and stores are deduplicated so PriceTable receives each one once for the given
        // date.
        List<Product> distinctProducts = productsAndStoresForDate.stream()
                .map(StoreProductPair::getProduct)
                .distinct()
                .collect(Collectors.toList());

        List<Store> distinctStores = productsAndStoresForDate.stream()
                .map(StoreProductPair::getStore)
                .distinct()
                .collect(Collectors.toList());

        final PriceTable priceTable = RestoServiceLocator.get(PriceTable.class);
        Map<StoreProductPair, Date> result = priceTable.getProductsLastIncomes(distinctStores, distinctProducts, date);
        trace(() -> String.format("LastIncomeDates: %s",
                                  Joiner.on(", ").join(result.entrySet().stream()
                                          .map(p -> String.format("%s -> %s", p.getKey(), p.getValue()))
                                          .collect(Collectors.toList()))));
        return result;
    }

    /**
     * Issues one DAO query per distinct income date, for the departments of all stores in the map,
     * and merges the results.
     */
    @NotNull
    private Collection<IncomingInvoice> getInvoices(@NotNull DocumentsDao dao,
                                                    @NotNull Map<StoreProductPair, Date> lastIncomeDates) {
        List<IncomingInvoice> result = Lists.newArrayList();
        // Получить все даты из lastIncomeDates
        List<IntervalCriteria<Date>> dates = lastIncomeDates.values()
                .stream()
                .distinct()
                .map(date -> new IntervalCriteria<>(date, false, date, false))
                .collect(Collectors.toList());
        // With no dates there is nothing to query; an empty list is returned.
        if (dates.isEmpty()) {
            return result;
        }
        // Departments are taken from the stores of all pairs, so every query covers all of them.
        List<DepartmentEntity> departments = lastIncomeDates.entrySet()
                .stream()
                .map(pair -> pair.getKey().getStore().getDepartment())
                .distinct()
                .collect(Collectors.toList());
        for (IntervalCriteria<Date> date : dates) {
            Collection<IncomingInvoice> dateInvoices =
                    dao.getProcessedInvoicesByDepartmentsAndSupplier(IncomingInvoice.class,
                                                                     date, departments, supplier);
            result.addAll(dateInvoices);
            trace(() -> String.format("Date: %s, dao: %s, invoices: %d", date.getFrom().toString(),
                                      dao.getClass().toString(), dateInvoices.size()));
        }
        // The negated comparison sorts by incoming date in descending order, so processInvoices
        // offers the latest invoice first.
        return result.stream().sorted((invoice1, invoice2) -> -1 * invoice1.getDateIncoming().compareTo(invoice2.getDateIncoming()))
                .collect(Collectors.toList());
    }

    /**
     * The supplier is invoked only when trace is enabled, so message formatting and its lookups
     * are skipped otherwise.
     */
    private static void trace(Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
