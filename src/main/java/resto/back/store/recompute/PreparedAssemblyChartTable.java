/*
 * Keeps prepared assembly charts in a time table keyed by product and keeps write-off transactions
 * in step when a chart changes. recomputePrepared builds the new charts for a period and inserts
 * them with insertItemOver. When no assembly chart is given, it inserts a chart that writes off
 * the product itself. The computeUpdate override receives an interval with its old and new chart,
 * loads that interval's write-off events and handles them store by store. For each event,
 * updateEventsWriteoff compares the ingredient amounts of the two charts and updates, inserts or
 * deletes ProductWriteoffTransaction records to match.
 */
package resto.back.store.recompute;

import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartWriteoffEventProcessor;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.back.timetable.OptimizedTimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.core.RestoServiceLocator;
import resto.db.XMLConverter;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Хранилище тех. карт.
 *  
 * @see AssemblyChartWriteoffEventProcessor
 */
public class PreparedAssemblyChartTable extends OptimizedTimeTable<Product, PreparedAssemblyChart> {

	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	/**
	 * Items are keyed by their PRODUCT field, so every lookup in this table goes by product.
	 */
	public PreparedAssemblyChartTable(TimeTableItemDaoFactory itemDaoFactory) {
		super(PreparedAssemblyChart.class, PreparedAssemblyChart.PRODUCT, itemDaoFactory);
	}

	/**
	 * Events are fetched with the lower date included and split by their source store, because
	 * each store may have its own products map and write-off strategy in the same chart.
	 */
	@Override
	protected void computeUpdate(
			Product key,
			Date dateFrom, Date dateTo,
			PreparedAssemblyChart newAssemblyChart,
			PreparedAssemblyChart oldAssemblyChart)
	{
		Collection<ProductWriteoffEvent> events = RestoServiceLocator.get(StoreEventsDao.class).
				getWriteoffEvents(key, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
	
		Multimap<Store, ProductWriteoffEvent> storeToEvents = Functions.split(events, event -> event.getStoreFrom());
		
		for (Store store : storeToEvents.keySet())
			computeUpdate(key, newAssemblyChart, oldAssemblyChart, store, storeToEvents.get(store));
	}

	/**
	 * Runs two passes over the same events, each on a fresh filtered iterator: production events
	 * first, then all others. A null chart on either side is treated as a direct write-off of the
	 * product itself.
	 */
	protected static void computeUpdate(
			Product product,
			PreparedAssemblyChart newAssemblyChart,
			PreparedAssemblyChart oldAssemblyChart,
			Store store,
			Collection<ProductWriteoffEvent> events)
	{
		// A map that writes off only the product itself; it stands in for a missing chart and for
		// the DIRECT strategy.
		ProductsMap directWriteoffAmount = ProductsMap.newDirectWriteoff(product);
		ProductsMap oldAmounts = oldAssemblyChart != null ?
				oldAssemblyChart.getProductsMap(store) : directWriteoffAmount;
		ProductsMap newAmounts = newAssemblyChart != null ?
				newAssemblyChart.getProductsMap(store) : directWriteoffAmount;
		
		// update production events regardless of writeoff strategy
		updateEventsWriteoff(newAssemblyChart, oldAmounts, newAmounts,
				Iterators.filter(events.iterator(), event -> event.isProduction()));
	
		// Once a side is DIRECT, non-production events see only the product itself on that side.
		// If both sides are DIRECT, the two maps are equal and the second pass returns at once.
		if (oldAssemblyChart != null && oldAssemblyChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT)
			// journal movements were updated during production, set value to zero
			oldAmounts = directWriteoffAmount;
		
		if (newAssemblyChart != null && newAssemblyChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT)
			// journal movements need update during production, set value to zero
			newAmounts = directWriteoffAmount;

		updateEventsWriteoff(newAssemblyChart, oldAmounts, newAmounts,
			Iterators.filter(events.iterator(), event -> !event.isProduction()));
	}
	
	/**
	 * Diffs new against old amounts per event and applies the result to that event's stored
	 * transactions. Transactions to delete are collected and removed only after all events are
	 * done.
	 */
	private static void updateEventsWriteoff(
			@Nullable PreparedAssemblyChart newAssemblyChart,
			ProductsMap oldAmounts,
			ProductsMap newAmounts,
			Iterator<ProductWriteoffEvent> events)
	{
		if (LOG.isTraceEnabled())
			LOG.trace(String.format("updateEventsWriteoff(%s, %s)", oldAmounts, newAmounts));
		
		if (!events.hasNext())
			return;
		
		// Equal maps produce an empty diff for every event, so the transactions are not loaded at
		// all.
		if (newAmounts.equals(oldAmounts))
			return;
		
		// (product size, amount factor) -> diff
		Map<Pair<ProductSize, BigDecimal>, AmountMap.Diff<Product, BigDecimal>>
				diffs = new LinkedHashMap<>();
		List<ProductWriteoffTransaction> deletedTransactions = new ArrayList<>();
		// Reused for each event and cleared before it is used; it finds a second transaction for
		// the same ingredient within one event.
		Set<Product> processedProducts = new HashSet<>(newAmounts.size());
		
		TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
		
		while (events.hasNext()) {
			ProductWriteoffEvent event = events.next();
			AssemblyChartWriteoffEventProcessor eventProcessor =
					new AssemblyChartWriteoffEventProcessor(event);
			
			// получаем diff по составу полуфабрикатов
			AmountMap.Diff<Product, BigDecimal> diff = diffs.computeIfAbsent(
					Pair.with(event.getProductSize(), event.getAmountFactor()),
					p -> newAmounts.getFor(event.getProductSize(), event.getAmountFactor()).
					getDifferenceWith(oldAmounts.getFor(event.getProductSize(), event.getAmountFactor()))
			);
			
			if (diff.isEmpty())
				continue;
			
			AmountMap<Product, BigDecimal> itemsToUpdate = diff.getChangedItems();
			AmountMap<Product, BigDecimal> itemsToInsert = diff.getAddedItems();
			Set<Product> itemsToDelete = diff.getDeletedItems();
			
			processedProducts.clear();
			
			// получаем существующие проводки списания
			List<ProductWriteoffTransaction> transactions =
					new ArrayList<>(dao.getByWriteoffEvent(event));
		
			// получаем transaction для производства
			ProductWriteoffTransaction productionTransaction = null;
			
			// Only the first production transaction is used; any others are handled like ordinary
			// transactions below.
			for (ProductWriteoffTransaction t : transactions) {
				if (t.isProductionTransaction()) {
					productionTransaction = t;
					break;
				}
			}
			

			// Added to the list so the loop below can also set its amount or clear it.
			if (productionTransaction == null) {
				// fix missing production transaction
				LOG.warn.format("Fixing missing production transaction for event %s",
						event);
				productionTransaction = eventProcessor.createProductionTransaction();
				
				productionTransaction.save();
				
				transactions.add(productionTransaction);
			}
			
			for (ProductWriteoffTransaction transaction : transactions) {
				Product innerProduct = transaction.getProductWrittenOff();
				
				// A production transaction that has been cleared has no product and is left as it
				// is.
				if (innerProduct == null)
					// список полуфабрикатов под производство пуст
					continue;
				
				// A second transaction for an ingredient already seen in this event is queued for
				// deletion, so each ingredient keeps one transaction.
				if (!processedProducts.add(innerProduct)) {
					deletedTransactions.add(transaction);
					continue;
				}
				
				// The production transaction is emptied rather than deleted, so the event keeps
				// its production record. Other transactions for a removed ingredient are queued
				// for deletion.
				if (itemsToDelete.contains(innerProduct)) {
					if (transaction.isProductionTransaction()) {
						transaction.setAmountWrittenOff(null);
						transaction.setProductWrittenOff(null); // это удалит транзакцию
						transaction.setSum(null);
						continue;
					} else {
						// удаляем лишние проводки, созданные на полуфабрикаты
						deletedTransactions.add(transaction);
						continue;
					}
				}
				
				// The chart amount per unit is turned into the event's write-off amount by the
				// event processor.
				if (itemsToUpdate.contains(innerProduct)) {
					BigDecimal innerAmount = itemsToUpdate.getAmount(innerProduct);
					BigDecimal writeoffAmount = eventProcessor.
							calculateWriteoffAmount(innerAmount);

					transaction.setAmountWrittenOff(writeoffAmount);
				}
			}
			
			// An added item equal to the event's own product is a direct write-off. It goes onto
			// the production transaction after checkDirectWriteoffAllowed. Any other added
			// ingredient gets a new transaction that is saved at once.
			for (Product innerProduct : itemsToInsert.getKeys()) {
				BigDecimal innerAmount = itemsToInsert.getAmount(innerProduct);
				
				if (innerProduct.equals(event.getProduct())) {
					eventProcessor.checkDirectWriteoffAllowed(newAssemblyChart);
					
					BigDecimal writeoffAmount = eventProcessor.calculateWriteoffAmount(innerAmount);
					
					productionTransaction.setAmountWrittenOff(writeoffAmount);
					productionTransaction.setProductWrittenOff(innerProduct);
					
					continue;
				}
				
				ProductWriteoffTransaction writeoffTransaction = eventProcessor.createWriteoffTransaction(innerProduct, innerAmount);
				writeoffTransaction.save();
			}
		}
		
		// Deleting after the loop keeps later events from finding a transaction that an earlier
		// event has already removed.
		for (ProductWriteoffTransaction tr : deletedTransactions)
			tr.delete();
	}

	/**
	 * Splits the period at every date where the composition may change: dateFrom, the chart's own
	 * start if later, and the start of any ingredient's prepared chart strictly inside the period.
	 * The sorted set drops duplicates. Example: a period t0..t3, a chart starting at t1 and an
	 * ingredient chart starting at t2 give three charts, starting at t0, t1 and t2.
	 */
	private List<PreparedAssemblyChart> createPreparedCharts(
			AssemblyChart assemblyChart, Date dateFrom, Date dateTo)
	{
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("createPreparedCharts(%s, %s, %s)", assemblyChart, dateFrom, dateTo));
		
		SortedSet<Date> dates = new TreeSet<>();
		dates.add(dateFrom);
		
		if (assemblyChart.getDateFrom().after(dateFrom))
			dates.add(assemblyChart.getDateFrom());
		
		for (AssemblyChartItem item : assemblyChart.getItems()) {
			IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.betweenExclusive(dateFrom, dateTo);
			Collection<PreparedAssemblyChart> innerCharts =
					getAllByCriteria(item.getProduct(), dateFromCriteria);
			
			for (PreparedAssemblyChart innerChart : innerCharts)
				dates.add(innerChart.getDateFrom());
		}
		
		List<PreparedAssemblyChart> r = new ArrayList<>();
		
		for (Date date : dates) {
			PreparedAssemblyChart existingPreparedAssemblyChart = getByDate(assemblyChart.getProduct(), date);
			
			PreparedAssemblyChart preparedAssemblyChart;
			
			// A stored chart that starts exactly at this date is deep-cloned and given the current
			// size strategy. Otherwise a fresh chart is created; either way build() fills it.
			if (existingPreparedAssemblyChart != null &&
					existingPreparedAssemblyChart.getDateFrom().equals(date)) {
				preparedAssemblyChart = XMLConverter.INSTANCE.
						deepClone(existingPreparedAssemblyChart, false);
				preparedAssemblyChart.setProductSizeAssemblyStrategy(assemblyChart.getProductSizeAssemblyStrategy());
			}
			else
				preparedAssemblyChart = new PreparedAssemblyChart(assemblyChart.getProduct(), date, assemblyChart.getProductSizeAssemblyStrategy());
			
			preparedAssemblyChart.build();
			
			r.add(preparedAssemblyChart);
		}
		
		return r;
	}

	/**
	 * With a null assemblyChart, the product is written off directly: one item of the product
	 * itself, default size, amount one, with the DIRECT strategy.
	 */
	public void recomputePrepared(@NotNull Product product, @Nullable AssemblyChart assemblyChart, Date dateFrom, Date dateTo) {
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("recomputePrepared(%s, %s, %s, %s)", product, assemblyChart, dateFrom, dateTo));
		
		if (assemblyChart == null) {
			PreparedAssemblyChart chartBefore = getByDate(product, dateFrom);
			
			// True only when the chart covering dateFrom began strictly earlier.
			boolean hasChartBefore = chartBefore != null && chartBefore.getDateFrom().before(dateFrom);
			
			PreparedAssemblyChart chart = new PreparedAssemblyChart(product,
					dateFrom, ProductSizeAssemblyStrategy.COMMON);
			chart.setDateTo(dateTo);
			chart.setWriteoffStrategy(ProductWriteoffStrategy.DIRECT);
			chart.getItems().add(new PreparedAssemblyChartItem(product, null,
					ProductSizeConstants.DEFAULT_PRODUCT_SIZE, BigDecimal.ONE, chart));
			
			insertItemOver(chart);
			
			// Without such a chart, the new chart is removed via deleteItemInternal and saved
			// again with the returned chart as the previous one, so the interval is recomputed
			// through saveItemAndCompute.
			if (!hasChartBefore) {
				PreparedAssemblyChart chartToRecompute = deleteItemInternal(chart);
				saveItemAndCompute(chart.getKey(), chart.getDateFrom(),
						chart.getDateTo(), chartToRecompute, chart);
			}
			
			return;
		}
		
		List<PreparedAssemblyChart> newAssemblyCharts =
				createPreparedCharts(assemblyChart, dateFrom, dateTo);
		
		// Each chart ends where the next one starts, and the last ends at dateTo. Charts whose
		// interval fails isValid are not inserted.
		for (int i = 0; i < newAssemblyCharts.size(); i++) {
			PreparedAssemblyChart newAssemblyChart = newAssemblyCharts.get(i);
			newAssemblyChart.setDateTo(i < newAssemblyCharts.size() - 1 ?
					newAssemblyCharts.get(i + 1).getDateFrom() : dateTo);
			
			if (newAssemblyChart.getDateInterval().isValid())
				// Production transactions will be updated here
				insertItemOver(newAssemblyChart);
		}
	}
	
	public static PreparedAssemblyChartTable getInstance() {
		return RestoServiceLocator.get(PreparedAssemblyChartTable.class);
	}
}
