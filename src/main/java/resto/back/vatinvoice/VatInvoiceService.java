package resto.back.vatinvoice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.TaxCategory;
import resto.back.vatinvoice.dto.DetailedVatInvoiceReportItem;
import resto.back.vatinvoice.dto.OrderVatInvoiceData;
import resto.back.vatinvoice.dto.VatInvoiceData;
import resto.back.vatinvoice.dto.VatInvoicePrintData;
import resto.back.vatinvoice.dto.VatInvoiceReportData;
import resto.back.vatinvoice.dto.VatInvoiceReportItem;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;
import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис по работе с НДС-кассовыми чеками.
 */

@RemoteService(name = "vatinvoice")
public class VatInvoiceService {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Сформировать и распечатать НДС-кассовый чек.
	 * @param ordersWithCustomers - Map все счета для печати и клиенты для печати соответственно.
	 * @param printInvoicePerOrder - печать свода для каждого счета или общей.
	 * @return Обобщенное решение с данными, нужными для печати.
	 */
	@Op(waitFlush = true)
	@UsesDB(write = true)
	public static VatInvoicePrintData createAndPrintInvoice(@Arg("ordersWithCustomers") @NotNull Map<Guid, Customer> ordersWithCustomers,
															@Arg("invoicePerOrder") boolean printInvoicePerOrder) {
		// Invoices can be created only on a standalone server, not on a chain server.
		if (ServerInstance.isChain()) {
			throw DisplayableException.error(RestoServerErrors.VatInvoiceCreatingAllowedOnlyOnRms);
		}
		Set<Guid> orderIds = ordersWithCustomers.keySet();
		Collection<OrderPaymentEvent> orders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderIds(orderIds);
		Collection<ItemSaleEvent> sales = RestoServiceLocator.get(ItemSaleEventsDao.class).getByOrderIds(orderIds);
		Collection<? extends OrderPaymentTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class).getByOrderIds(orderIds);
		// Invoice ids are collected before any new invoices are created. This list therefore holds
		// only invoices that already existed, and those are reprinted as duplicates rather than
		// created again.
		Set<Guid> invoiceIds = orders.stream()
				.map(OrderPaymentEvent::getVatInvoiceId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		// The ids are queried in batches by split1, and this applies to every id list in this
		// class.
		List<VatInvoice> duplicatedInvoices = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
				TypedCriteria.forClass(VatInvoice.class)
						.add(VatInvoice.ID.isIn(invoiceIdsPart))
						.list());
		Map<Guid, List<DetailedVatInvoice>> detailedInvoicesByOrderIds = PropertyUtil
				.split1(orderIds, orderIdsPart ->
						TypedCriteria.forClass(DetailedVatInvoice.class)
								.add(DetailedVatInvoice.ORDER_ID.isIn(orderIdsPart))
								.list())
				.stream()
				.collect(Collectors.groupingBy(DetailedVatInvoice::getOrderId));

		Map<Guid, List<ItemSaleEvent>> ordersSales = sales.stream().collect(Collectors.groupingBy(ItemSaleEvent::getOrderId));
		Map<Guid, List<OrderPaymentTransaction>> ordersTransactions = transactions.stream().collect(Collectors.groupingBy(OrderPaymentTransaction::getOrderId));
		// Creating invoices and binding orders run in one transaction, so a failure leaves no
		// order bound to a half-made invoice. The sales, payments and detailed invoices passed in
		// are loaded beforehand, outside that transaction.
		List<VatInvoiceData> originalInvoicesData = RestoServiceLocator.get(EntityManager.class).callTransacted(
				() -> createAndPrintConsolidatedInvoices(ordersWithCustomers, printInvoicePerOrder, ordersSales, ordersTransactions, detailedInvoicesByOrderIds));
		List<VatInvoiceData> duplicatedInvoicesData = printExistingConsolidatedInvoices(duplicatedInvoices);
		VatInvoicePrintData result = new VatInvoicePrintData();
		result.setOriginalInvoices(originalInvoicesData);
		result.setDuplicatedInvoices(duplicatedInvoicesData);
		return result;
	}

	@Op
	@UsesDB(write = false)
	@NotNull
	public static VatInvoicePrintData printInvoiceDuplicate(@Arg("invoiceIds") @NotNull Collection<Guid> invoiceIds) {
		List<VatInvoice> invoices = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
				TypedCriteria.forClass(VatInvoice.class)
						.add(VatInvoice.ID.isIn(invoiceIdsPart))
						.list());
		List<VatInvoiceData> invoicesData = printExistingConsolidatedInvoices(invoices);
		VatInvoicePrintData vatInvoiceData = new VatInvoicePrintData();
		vatInvoiceData.setDuplicatedInvoices(invoicesData);
		return vatInvoiceData;
	}

	/**
	 * Сформировать оборотку по обобщенным и детальным счетам-фактурам.
	 * @param dateFrom - Дата начала.
	 * @param dateTo - Дата окончания.
	 * @param customerIds - Клиенты, по которым необходима оборотка.
	 * @param departmentEntities - подразделения.
	 * @return Обобщелнная оборотка.
	 */
	@Op
	@UsesDB(write = false)
	@NotNull
	public static VatInvoiceReportData createInvoicesReport(@Arg("dateFrom") @NotNull Date dateFrom,
			@Arg("dateTo") @NotNull Date dateTo,
			@Arg("customers") @Nullable Collection<Guid> customerIds,
			@Arg("departments") @Nullable Collection<DepartmentEntity> departmentEntities,
			@Arg("groupByVat") boolean groupByVat) {
		VatInvoiceReportData reportData = new VatInvoiceReportData();
		// Пришел пустой список клиентов.
		// Если пришел пустой список подразделений.
		if ((customerIds != null && customerIds.isEmpty()) || (departmentEntities != null && departmentEntities.isEmpty())) {
			return reportData;
		}
		List<VatInvoice> invoices = loadInvoices(dateFrom, dateTo, VatInvoice.class, customerIds, departmentEntities);
		Map<Guid, Customer> customers = loadCustomers(invoices);
		Map<Guid, Collection<Guid>> orders = loadOrdersForConsolidatedInvoices(invoices);
		// groupByVat gives one report row per invoice. Otherwise each invoice yields one row per
		// formatted VAT percentage of its items.
		if (groupByVat) {
			fillConsolidatedInvoicesReport(reportData, invoices, customers, orders);
		} else {
			fillUngroupConsolidatedInvoicesReport(reportData, invoices, customers, orders);
		}

		List<DetailedVatInvoice> detailedVatInvoices = loadInvoices(dateFrom, dateTo, DetailedVatInvoice.class, customerIds, departmentEntities);
		reportData.setDetailedItems(wrapDetailedInvoicesToDto(detailedVatInvoices));
		return reportData;
	}

	/**
	 * Возвращает список оплаченных заказов с данными по НДС-кассовым чекам.
	 * @param sessions - ID смен для получения заказов и счетов-фактур.
	 * @return Список оплаченных заказов с данными по НДС-кассовым чекам.
	 */
	@Op(waitFlush = true)
	@UsesDB(write = false)
	@NotNull
	public static Collection<OrderVatInvoiceData> getOrdersWithVatInvoiceData(@Arg("sessions") @NotNull List<Guid> sessions) {
		Collection<OrderVatInvoiceData> result = Lists.newArrayList();
		// Все оплаченные заказы за переданные смены.
		Collection<OrderPaymentEvent> orders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getBySessionIds(sessions);
		Map<Guid, List<ItemSaleEvent>> salesMap = RestoServiceLocator.get(DbSaleEventsDao.class).getBySessionIds(sessions)
				.stream()
				.collect(Collectors.groupingBy(ItemSaleEvent::getOrderId));
		// Ids для поиска счетов-фактур по оплаченным заказам.
		Set<Guid> vatInvoiceIds = orders.stream()
				.map(OrderPaymentEvent::getVatInvoiceId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		Map<Guid, VatInvoice> invoicesMap = Maps.newHashMap();

		List<VatInvoice> invoices = PropertyUtil.split1(vatInvoiceIds, vatInvoiceIdsPart ->
				TypedCriteria.forClass(VatInvoice.class)
						.add(VatInvoice.ID.isIn(vatInvoiceIdsPart))
						.list());
		for (VatInvoice invoice : invoices) {
			invoicesMap.put(invoice.getId(), invoice);
		}
		for (OrderPaymentEvent order : orders) {
			Guid vatInvoiceId = order.getVatInvoiceId();
			if (vatInvoiceId == null) {
				// Orders without an invoice carry their sales, which may be null when the order
				// has no sales in these sessions.
				result.add(new OrderVatInvoiceData(order, salesMap.get(order.getOrderId())));
				continue;
			}
			// Every invoice id referenced by an order must load. A missing invoice fails the whole
			// call instead of dropping that order.
			if (invoicesMap.containsKey(vatInvoiceId)) {
				VatInvoice vatInvoice = invoicesMap.get(order.getVatInvoiceId());
				result.add(new OrderVatInvoiceData(order, vatInvoice));
			} else {
				throw RestoException.format("Failed to load VatInvoice[%s] for %s", vatInvoiceId, order);
			}
		}
		return result;
	}

	/**
	 * Формирует данные для повторной печати существующих счетов-фактур.
	 */
	@UsesDB
	private static List<VatInvoiceData> printExistingConsolidatedInvoices(@NotNull List<VatInvoice> invoices) {
		List<Guid> invoiceIds = invoices.stream().map(Entity::getId).collect(Collectors.toList());
		// Все оплаченные заказы чеков.
		List<OrderPaymentEvent> orders = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
				TypedCriteria.forClass(OrderPaymentEvent.class)
						.add(OrderPaymentEvent.VAT_INVOICE_ID.isIn(invoiceIdsPart))
						.list());
		// Ids всех заказов.
		List<Guid> orderIds = orders.stream().map(OrderPaymentEvent::getOrderId).collect(Collectors.toList());
		// Все оплаты в контексте заказов.
		Collection<? extends OrderPaymentTransaction> payments = RestoServiceLocator.get(TransactionsDao.class).getByOrderIds(orderIds);

		// Result order follows the order of the loaded invoices, one entry for each.
		List<VatInvoiceData> result = invoices.stream().map(VatInvoiceData::new).collect(Collectors.toList());
		// Разложить заказы по счетам-фактурам
		Map<Guid, List<OrderPaymentEvent>> invoiceToOrders = orders.stream().collect(Collectors.groupingBy(OrderPaymentEvent::getVatInvoiceId));
		// Разложить платежи по заказам.
		Map<Guid, List<OrderPaymentTransaction>> orderToPayments = payments.stream().collect(Collectors.groupingBy(OrderPaymentTransaction::getOrderId));
		fillAdditionalData(result, invoiceToOrders, orderToPayments);
		return result;
	}

	/**
	 * Создает и возвращает обобщенный НДС-кассовый чек.
	 * @param ordersWithCustomers - Все заказы для печати и клиенты для печати соответственно.
	 * @param printInvoicePerOrder - печатать сводный чек на каждый счет или общий на список счетов.
	 * @param orderSales - Позиции во всех заказах.
	 * @param orderPayments -  Сделки оплаты всех заказов.
	 * @param detailedInvoicesByOrderIds - Детальные счета-фактуры к заказам, если они есть.
	 */
	@Transactional
	private static List<VatInvoiceData> createAndPrintConsolidatedInvoices(@NotNull Map<Guid, Customer> ordersWithCustomers,
			boolean printInvoicePerOrder,
			@NotNull Map<Guid, List<ItemSaleEvent>> orderSales,
			@NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments,
			@NotNull Map<Guid, List<DetailedVatInvoice>> detailedInvoicesByOrderIds) {
		List<VatInvoiceData> invoicesData = Lists.newArrayList();
		// Если пришёл пустой список заказов.
		if (ordersWithCustomers.isEmpty()) {
			return invoicesData;
		}
		DepartmentEntity department = ServerInstance.getCurrent().getRmsDepartment();
		Set<OrderPaymentEvent> ordersToPrint = Sets.newHashSet();
		OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
		for (Map.Entry<Guid, Customer> entry : ordersWithCustomers.entrySet()) {
			Guid orderId = entry.getKey();
			// The order is re-read through the DAO inside the transaction so that the bound
			// invoice id is persisted. It fails with a message if the order is no longer found,
			// for example in a closed period.
			OrderPaymentEvent order = Objects.requireNonNull(dao.getByOrderId(orderId),
					String.format("Failed to find OrderPaymentEvent by orderId %s in EM. It may be in closed period.", orderId));
			// Orders that already carry an invoice id are left out here. Their invoices were
			// loaded earlier by the caller and come back as duplicates instead.
			if (order.getVatInvoiceId() == null) {
				// An order already covered by a detailed invoice cannot also get a consolidated
				// one. In per-order mode the order is only logged and skipped. In combined mode
				// the whole call fails, and the transaction rolls back any invoices already
				// created.
				if (detailedInvoicesByOrderIds.get(orderId) != null) {
					String error = String.format("New consolidated invoice cannot be created since detailed invoice(s) already bound to order." +
							" Order: %s, existing invoice(s): %s", order, detailedInvoicesByOrderIds.get(orderId));
					if (printInvoicePerOrder) {
						LOG.warn(error);
					} else {
						throw RestoException.format(error);
					}
				} else {
					ordersToPrint.add(order);
				}
			}
		}
		// Созданные и распечатанные во время выполнения метода consolidated invoices.
		Set<VatInvoice> printedInvoices = Sets.newHashSet();
		if (!ordersToPrint.isEmpty()) {
			if (printInvoicePerOrder) {
				for (OrderPaymentEvent order : ordersToPrint) {
					Customer customer = ordersWithCustomers.get(order.getOrderId());
					printedInvoices.add(createConsolidatedInvoice(customer, Lists.newArrayList(order), orderSales, department));
				}
			} else {
				// Заказы группируются по клиентам чтоб в рамках клиента сформировать счета-фактуры.
				Map<Customer, List<OrderPaymentEvent>> notPrintedOrdersByCustomers = ordersToPrint.stream()
						.collect(Collectors.groupingBy(order -> ordersWithCustomers.get(order.getOrderId())));
				for (Map.Entry<Customer, List<OrderPaymentEvent>> entry : notPrintedOrdersByCustomers.entrySet()) {
					printedInvoices.add(createConsolidatedInvoice(entry.getKey(), entry.getValue(), orderSales, department));
				}
			}
		}
		invoicesData.addAll(printedInvoices.stream().map(VatInvoiceData::new).collect(Collectors.toList()));
		// Заказы по счетам-фактурам, которые были напечатаны только что.
		Map<Guid, List<OrderPaymentEvent>> invoicesOrders = ordersToPrint.stream().collect(Collectors.groupingBy(OrderPaymentEvent::getVatInvoiceId));
		// Заполнение недостающих данных для счетов-фактур.
		fillAdditionalData(invoicesData, invoicesOrders, orderPayments);
		return invoicesData;
	}

	/**
	 * Заполнть недостающие данные по счетам-фактуры для печати. (Типы платежей и даты закрытия заказов для шапки счета-фактуры.)
	 * @param invoices - счета-фактуры, данные по которым необходимы для печати, вместе со счетами были созданы сами счета-фактуры или счета-фактуры напечатываются повторно.
	 * @param invoiceOrders - Все заказы с привязанными к ним счетами-фактурами.
	 * @param orderPayments - Все платежи в контексте заказов, чтоб определить типы платежей по сделкам.
	 */
	private static void fillAdditionalData(@NotNull Collection<VatInvoiceData> invoices,
			@NotNull Map<Guid, List<OrderPaymentEvent>> invoiceOrders,
			@NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments) {
		for (VatInvoiceData invoiceData : invoices) {
			VatInvoice invoice = invoiceData.getInvoice();
			List<OrderPaymentEvent> orders = invoiceOrders.get(invoice.getId());
			// Missing orders are tolerated: the invoice gets empty payment types and close dates,
			// and a warning is logged.
			if (orders == null) {
				orders = Collections.emptyList();
				LOG.warn.format("Оrders not found for %s", invoice);
			}
			List<OrderPaymentTransaction> invoicePayments = getConsolidatedInvoicePayments(orders, orderPayments);
			// Payment types form a set, so repeated types across orders and payments appear once.
			invoiceData.setPaymentTypes(invoicePayments.stream().map(OrderPaymentTransaction::getPaymentType).collect(Collectors.toSet()));
			// Close dates are truncated to the day and collected into a set, so several orders
			// closed on the same day give one date. Orders with no close time are skipped.
			invoiceData.setCloseDates(orders.stream()
					.map(OrderPaymentEvent::getCloseTime)
					.filter(Objects::nonNull)
					.map(DateUtils::truncateToDay)
					.collect(Collectors.toSet()));
		}
	}

	/**
	 * Возвращает платежи ордеров по свобобным счетам-фактурам.
	 * @param orders - Все ордера по чекам для чтоб вычислить и вернуть все их платежи.
	 * @param orderPayments - Платежи вcех ордеров запасом.
	 */
	private static List<OrderPaymentTransaction> getConsolidatedInvoicePayments(@NotNull List<OrderPaymentEvent> orders,
			@NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments) {
		List<OrderPaymentTransaction> result = Lists.newArrayList();
		orders.forEach(order -> {
			if (orderPayments.containsKey(order.getOrderId())) {
				result.addAll(orderPayments.get(order.getOrderId()));
			}
		});
		return result;
	}

	/**
	 * Создание обобщенного чека за несколько заказов и клиента.
	 * @param customer Клиент.
	 * @param orders Заказы клиента, в рамках которых будет создан общий счет-фактура.
	 * @param department Подразделение.
	 */
	@Transactional
	private static VatInvoice createConsolidatedInvoice(@NotNull Customer customer,
			@NotNull Collection<OrderPaymentEvent> orders,
			@NotNull Map<Guid, List<ItemSaleEvent>> salesMap,
			@NotNull DepartmentEntity department) {
		// The invoice date is today truncated to the day. The document number starts empty and is
		// generated below, after the register, session and order numbers are set.
		VatInvoice invoice = new VatInvoice(Guid.next(), "", DateUtils.truncateToDay(new Date()), customer.getId(), department);
		// Сохраняем пользователя, который создал счет-фактуру.
		OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();
		invoice.setCreatedInfo(operationInfo);
		invoice.setModifiedInfo(operationInfo);
		// Фиксирование номера кассы, смены и заказа (номер из самого первого чека в рамках общей печати + самый первый напечатан будет)
		OrderPaymentEvent firstOrder = orders.stream()
				.min(Comparator.comparing(RestoEvent::getDate))
				.orElse(null);
		if (firstOrder != null) {
			if (firstOrder.getCashRegister() != null) {
				invoice.setCashRegisterNumber(firstOrder.getCashRegister().getNumber());
			}
			invoice.setSessionNumber(firstOrder.getSession().getNumber());
			invoice.setOrderNumber(firstOrder.getOrderNum());
		}
		// Генерация номера документа
		invoice.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(invoice));
		// Создание позиций обобщенного чека.
		createConsolidatedVatInvoiceItems(invoice, orders, salesMap);
		// Добавление ПК счета-фактуры всем Заказам которые были переданы в актуальный счет-фактуру.
		for (OrderPaymentEvent order : orders) {
			order.updating();
			order.setVatInvoiceId(invoice.getId());
			order.update();
		}
		invoice.save();
		LOG.info(String.format("Original %s was printed for orders: %s", invoice, orders));
		return invoice;
	}

	/**
	 * Создание позиций обобщенного чека за несколько позиций
	 * @param invoice - Счет-фактура.
	 * @param orders - Заказы клиента для которых и происходит расчет позиций чека.
	 */
	@Transactional
	private static void createConsolidatedVatInvoiceItems(@NotNull VatInvoice invoice, @NotNull Collection<OrderPaymentEvent> orders,
			@NotNull Map<Guid, List<ItemSaleEvent>> salesMap) {
		Map<TaxCategory, ConsolidatedVatInvoiceItem> itemsMap = Maps.newHashMap();
		// Единый вид для всех блюд не подходящих по ставке под номенклатуру
		ConsolidatedVatInvoiceItem withoutCategoryItem = null;
		int num = 1;
		for (OrderPaymentEvent order : orders) {
			List<ItemSaleEvent> sales = salesMap.get(order.getOrderId());
			// An order with no sales is logged and contributes no items. The invoice is still
			// created and still bound to that order.
			if (sales == null) {
				LOG.warn.format("Sales not found for %s", order);
				continue;
			}
			for (ItemSaleEvent sale : salesMap.get(order.getOrderId())) {
				// Only dishes whose deletion status is NOT_DELETED count toward the invoice. Any
				// other deletion status skips the sale entirely.
				if (sale.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED) {
					continue;
				}
				ConsolidatedVatInvoiceItem item;
				TaxCategory taxCategory = sale.getTaxCategory() == null ? sale.getDishInfo().getTaxCategory() : sale.getTaxCategory();
				// A sale goes to the shared "no tax category" item when neither the sale nor its
				// dish has a category, or when the category's VAT percent differs from the percent
				// recorded on the sale. Sales therefore never land under a category whose rate
				// disagrees with them.
				if (taxCategory == null || !DecimalUtils.areEqual(taxCategory.getVatPercent(), sale.getNdsPercent())) {
					if (withoutCategoryItem == null) {
						// The shared item is created lazily with the placeholder number -1 and is
						// not added to the invoice yet. It is added once, after all orders are
						// processed, so that it always comes last.
						withoutCategoryItem = new ConsolidatedVatInvoiceItem(Guid.next(), -1,
								LocalizationUtil.getMessage(RestoServerResources.VAT_INVOICE_NO_TAX_CATEGORY), null);
					}
					item = withoutCategoryItem;
					LOG.info(String.format("Unable to get TaxCategory for %s: %s", sale, taxCategory == null
							? String.format("no TaxCategory for %s", sale.getDishInfo())
							: String.format("%s vat percent %s does not match to sale vat percent %s", taxCategory, taxCategory.getVatPercent(), sale.getNdsPercent())));
				} else {
					if (itemsMap.containsKey(taxCategory)) {
						item = itemsMap.get(taxCategory);
					} else {
						// Numbers are assigned in the order categories are first met while
						// iterating the orders. That order comes from the collection passed in,
						// which for a HashSet or a groupingBy value is not fixed.
						item = new ConsolidatedVatInvoiceItem(Guid.next(), num++, taxCategory.getName(), taxCategory);
						invoice.addItem(item);
						item.setVatPercent(taxCategory.getVatPercent());
						itemsMap.put(taxCategory, item);
					}
				}
				// Line amount net of VAT: the discounted dish sum minus its VAT sum. For example,
				// 118.00 with VAT 18.00 adds 100.00 to sum and 118.00 to sumWithVat.
				BigDecimal sum = sale.getDishDiscountSum().subtract(sale.getNdsSum());
				BigDecimal sumWithVat = sale.getDishDiscountSum();
				item.setSum(DecimalUtils.guardNulls(item.getSum()).add(sum));
				item.setSumWithVat(DecimalUtils.guardNulls(item.getSumWithVat()).add(sumWithVat));
			}
		}
		if (withoutCategoryItem != null) {
			// The counter has already moved past the last category item, so the shared item takes
			// the next free number. With two category items numbered 1 and 2, it becomes 3.
			withoutCategoryItem.setNum(num);
			invoice.addItem(withoutCategoryItem);
		}
	}

	/**
	 * Заполнение отчета по сводным Счетам-фактурам.
	 * @param reportData - Отчет для заполнения.
	 * @param invoices - Счета фактуры.
	 * @param customers - Покупатели для счетов-фактур.
	 * @param ordermap - Ордера в рамках всех счетов-фактур (ключ - id счета-фактуры).
	 */
	private static void fillConsolidatedInvoicesReport(@NotNull VatInvoiceReportData reportData,
			@NotNull Iterable<VatInvoice> invoices,
			@NotNull Map<Guid, Customer> customers,
			@NotNull Map<Guid, Collection<Guid>> ordermap) {
		for (VatInvoice invoice : invoices) {
			Collection<Guid> orderIds = ordermap.get(invoice.getId());
			if (orderIds == null) {
				orderIds = Collections.emptyList();
				LOG.warn.format("Оrders not found for %s", invoice);
			}
			VatInvoiceReportItem item = new VatInvoiceReportItem(invoice, customers.get(invoice.getCustomerId()), orderIds);
			reportData.getItems().add(item);
		}
	}

	/**
	 * Заполнение отчета по несгруппированным сводным Счетам-фактурам.
	 *
	 * Каждая строка отчета содержит позиции счета-фактуры с одной ставкой НДС.
	 *
	 * @param reportData - Отчет для заполнения.
	 * @param invoices - Счета фактуры.
	 * @param customers - Покупатели для счетов-фактур.
	 * @param orders - Ордера в рамках всех счетов-фактур (ключ - id счета-фактуры).
	 */
	private static void fillUngroupConsolidatedInvoicesReport(@NotNull VatInvoiceReportData reportData,
															  @NotNull Iterable<VatInvoice> invoices,
															  @NotNull Map<Guid, Customer> customers,
															  @NotNull Map<Guid, Collection<Guid>> orders) {
		for (VatInvoice invoice : invoices) {
			Map<String, List<ConsolidatedVatInvoiceItem>> grouped =
					invoice.getItems().stream()
							.collect(Collectors.groupingBy(x -> VatInvoiceReportItem.formatVatPercentage(x.getVatPercent())));

			Collection<Guid> orderIds = orders.get(invoice.getId());
			if (orderIds == null) {
				orderIds = Collections.emptyList();
				LOG.warn.format("Оrders not found for %s", invoice);
			}

			for (Map.Entry<String, List<ConsolidatedVatInvoiceItem>> entry : grouped.entrySet()) {
				VatInvoiceReportItem item = new VatInvoiceReportItem(
						invoice.getDateIncoming(),
						customers.get(invoice.getCustomerId()),
						invoice.getDepartment(),
						invoice.getDocumentNumber(),
						invoice.getId(),
						entry.getKey(),
						entry.getValue(),
						orderIds
				);
				reportData.getItems().add(item);
			}
		}
	}

	/**
	 * Возвращает Счета-фактуры относящиеся к заданным клиентам и подразделениям за выбранный период.
	 * @param dateFrom Дата начала.
	 * @param dateTo Дата окончания.
	 * @param vatInvoiceClass - Класс Счета-фактуры VatInvoice или DetailedVatInvoice.
	 * @param customerIds - Клиенты.
	 * @param departmentEntities - Подразделения.
	 * @return Счета-фактуры по переданным параметрам.
	 */
	@NotNull
	private static <T extends AbstractVatInvoice<? extends AbstractVatInvoiceItem>> List<T> loadInvoices(
			@NotNull Date dateFrom, @NotNull Date dateTo, @NotNull Class<T> vatInvoiceClass,
			@Nullable Collection<Guid> customerIds, @Nullable Collection<DepartmentEntity> departmentEntities) {
		// split2 batches both filters together. The customer id getter tells it how to match
		// results to the customer batch.
		return PropertyUtil.split2(departmentEntities, customerIds, AbstractVatInvoice::getCustomerId, (departmentsPart, customerIdsPart) ->
				TypedCriteria.forClass(vatInvoiceClass)
						.add(AbstractDocument.DATE_INCOMING.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
						.add(AbstractVatInvoice.DEPARTMENT.isIn(departmentsPart))
						.add(AbstractVatInvoice.CUSTOMER_ID.isIn(customerIdsPart))
						.list());
	}

	/**
	 * Возвращает клиентов для счетов фактур.
	 */
	@NotNull
	private static Map<Guid, Customer> loadCustomers(@NotNull Collection<? extends AbstractVatInvoice<? extends AbstractVatInvoiceItem>> invoices) {
		CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
		Map<Guid, Customer> customers = Maps.newHashMap();
		// Ids всех клиентов по счетам-фактурам.
		List<Guid> customerIds = invoices.stream().map(AbstractVatInvoice::getCustomerId).collect(Collectors.toList());
		List<Customer> customerList = customerDao.getCustomersByIds(customerIds);
		for (Customer customer : customerList) {
			customers.put(customer.getId(), customer);
		}
		return customers;
	}

	/**
	 * Возвращает заказы обобщенных счетов-фактур.
	 */
	@NotNull
	private static Map<Guid, Collection<Guid>> loadOrdersForConsolidatedInvoices(@NotNull Collection<VatInvoice> vatInvoices) {
		// Ids счетов-фактур,по которым будет загрузка ордеров.
		Collection<Guid> vatInvoiceIds = EntityUtil.getEntitiesIds(vatInvoices);

		List<CriteriaResult> criteriaResults = PropertyUtil.split1(vatInvoiceIds,
				(vatInvoiceIdsPart) -> {
					Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class)
							.add(OrderPaymentEvent.VAT_INVOICE_ID.isIn(vatInvoiceIdsPart));
					ProjectionBuilder builder = new ProjectionBuilder()
							.append(OrderPaymentEvent.VAT_INVOICE_ID.typedValue())
							.append(OrderPaymentEvent.ORDER_ID.typedValue());
					return builder.buildAndList(criteria);
				}
		);

		Map<Guid, Collection<Guid>> orderIds = new HashMap<>();
		for (CriteriaResult row : criteriaResults) {
			Guid vatInvoiceId = row.get(OrderPaymentEvent.VAT_INVOICE_ID.typedValue());
			Guid orderId = row.get(OrderPaymentEvent.ORDER_ID.typedValue());

			// One invoice may cover many orders. Order ids are kept in a set, so repeated
			// projection rows collapse.
			orderIds.computeIfAbsent(vatInvoiceId, v -> new HashSet<>()).add(orderId);
		}

		return orderIds;
	}

	private static List<DetailedVatInvoiceReportItem> wrapDetailedInvoicesToDto(@NotNull Collection<DetailedVatInvoice> invoices) {
		Map<Guid, Customer> customersByIds = loadCustomers(invoices);

		Set<Guid> orderIds = invoices.stream().map(DetailedVatInvoice::getOrderId).collect(Collectors.toSet());
		// toMap throws if two payment events share an order id, so this relies on there being one
		// event per order.
		Map<Guid, OrderPaymentEvent> ordersByIds = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderIds(orderIds).stream()
				.collect(Collectors.toMap(OrderPaymentEvent::getOrderId, Function.identity()));

		// A detailed invoice counts as storned if it is storned itself, or if its order is
		// storned. It also counts as storned when its order cannot be found, which is logged as an
		// error.
		Predicate<DetailedVatInvoice> isInvoiceStorned = invoice -> {
			if (invoice.isStorned()) {
				return true;
			}
			OrderPaymentEvent ope = ordersByIds.get(invoice.getOrderId());
			if (ope == null) {
				LOG.error.format("DetailedVatInvoice refers to non-existing OrderPaymentEvent. Invoice will be marked as storned."
						+ " VatInvoice: %s, order id: %s", invoice, invoice.getOrderId());
				return true;
			}
			return ope.isStorned();
		};

		return invoices.stream()
				.map(invoice -> new DetailedVatInvoiceReportItem(invoice, customersByIds.get(invoice.getCustomerId()), isInvoiceStorned.test(invoice)))
				.collect(Collectors.toList());
	}
}
