/*
 * Turns item sale events into outgoing invoices. getHeader reads the sale event and the order
 * payment event of its order to build an OutgoingInvoiceHeader. createNewDocument then creates the
 * invoice and joins any delivery-number supplement to its number, and createNewItem or updateItem
 * fill or add to item sums before repricing them from the supplier's price category. A delivery
 * order paid with a CreditPaymentType gets its supplement from that payment type's template: each
 * template element found is replaced by a value taken from the order payment event. The overrides
 * that take base types cast their arguments and delegate to the typed overloads.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberTemplateElement;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.PricingService;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.event.StoreBase;
import resto.front.User;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.PaymentType;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Накладная.
 */
@DataClass
@SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
public class OutgoingInvoiceDocumentProcessor extends AbstractSalesProcessor implements MultiDepartmentableEntity {

	private static final RestoLogger LOG = RestoLogger.getLogger();
	// Optional source stores. getDepartments derives departments from them and setDepartments
	// narrows them; null means no store list.
	@DefaultNull
	@Nullable
	private Collection<Store> fromStores;
	// While true, getDepartments returns null even if fromStores is set.
	@DefaultBool(true)
	private boolean fromProductCookingPlaceType = true;
	@DefaultBool(false)
	private boolean toPredefinedCustomersList = true;
	@DefaultNull
	@Nullable
	private Collection<ClientPriceCategory> toPriceCategories;
	@DefaultNull
	@Nullable
	private Collection<User> toCustomers;

	// Works out the grouping header for one sale. Delivery orders take their incoming day and time
	// from the payment's close time, and all other orders take them from the sale event.
	public OutgoingInvoiceHeader getHeader(ItemSaleEvent event) {
		// A payment-system account on the event takes precedence over the processor's revenue
		// account.
		final Account revenueAccount = event.getPaymentSystemAccount() == null ? getRevenueAccount()
				: event.getPaymentSystemAccount();
		// May be null for an order with no payment event; then there is no counteragent and the
		// non-delivery branch runs.
		final OrderPaymentEvent orderPaymentEvent = getOrderPaymentEvent(event);
		final User counteragent = orderPaymentEvent != null ? orderPaymentEvent.getCounteragent() : null;
		final LocalDate dayIncoming;
		final DateTime dateIncoming;
		LocalDate dayDefault = event.getDay();
		DateTime dateDefault = new DateTime(event.getOpenTime());

		Guid deliveryOrderId = null;
		String documentNumberSupplement = null;
		boolean deliveryNumberIsSuffix = false;

		if (orderPaymentEvent != null && orderPaymentEvent.isDelivery()) { // доставки
			// Для некоторых OrderPaymentEvent closeTime отсутствует
			if (orderPaymentEvent.getCloseTime() == null) {
				// Falls back to the sale's day and open time so the header still gets a date.
				LOG.warn.format("OrderPaymentEvent.closeTime = null for OrderPaymentEvent %s, ItemSaleEvent %s.",
						orderPaymentEvent.getId().toString(), event.toString());
				dayIncoming = dayDefault;
				dateIncoming = dateDefault;
			} else {
				dayIncoming = new LocalDate(orderPaymentEvent.getCloseTime());
				dateIncoming = new DateTime(orderPaymentEvent.getCloseTime());
			}

			final PaymentType paymentType = orderPaymentEvent.getWriteoffPaymentType();
			// Only credit payment types produce a supplement and a delivery order id; otherwise
			// they stay null and the suffix flag stays false.
			if (paymentType instanceof CreditPaymentType) {
				final CreditPaymentType creditPaymentType = (CreditPaymentType) paymentType;
				final String deliveryNumberTemplate = creditPaymentType.getDeliveryNumberTemplate();
				deliveryNumberIsSuffix = creditPaymentType.isDeliveryNumberIsSuffix();
				documentNumberSupplement = createDeliveryNumber(orderPaymentEvent, deliveryNumberTemplate);
				deliveryOrderId = orderPaymentEvent.getOrderId();
			}
		} else { // в зале или на выносе
			dayIncoming = dayDefault;
			dateIncoming = dateDefault;
		}

		// The chosen day and time pass through SessionWriteoffHelper.calculateDateIncoming
		// together with the document type before they go into the header.
		return new OutgoingInvoiceHeader(
				SessionWriteoffHelper.calculateDateIncoming(dayIncoming, dateIncoming, getDocumentType()),
				event.getOrRetrieveStore(),
				revenueAccount,
				getAccountTo(),
				counteragent,
				event.getConception(),
				event.getSessionId(),
				deliveryOrderId,
				documentNumberSupplement,
				deliveryNumberIsSuffix
		);
	}

	@Nullable
	private static OrderPaymentEvent getOrderPaymentEvent(ItemSaleEvent event) {
		// Resolves the DAO from the service locator on every call.
		OrderPaymentEventsDao orderPaymentEventsDao = RestoServiceLocator
				.get(OrderPaymentEventsDao.class);
		return orderPaymentEventsDao.getByOrderId(event.getOrderId());
	}

	@Nullable
	private static String createDeliveryNumber(@NotNull OrderPaymentEvent order, @Nullable final String template) {
		// A missing or empty template gives null, so createNewDocument leaves the document number
		// unchanged.
		if (template == null || template.isEmpty()) {
			return null;
		}

		@SuppressWarnings("NullableProblems")
		String result = template;
		// Each template element that occurs in the template is replaced, at every match, by its
		// value for this order; text that matches no element stays as written.
		for (Map.Entry<DocumentNumberTemplateElement, Function<OrderPaymentEvent, String>>
				entry : buildValueFunctionMap(template).entrySet()) {

			result = entry.getKey().getRegexpPattern()
					.matcher(result)
					.replaceAll(entry.getValue().apply(order));
		}

		return result;
	}

	private static Map<DocumentNumberTemplateElement, Function<OrderPaymentEvent,
			String>> buildValueFunctionMap(String template) {
		// Holds only the elements whose pattern is found in the template. HashMap iteration order
		// is unspecified, so replacements run in no fixed order.
		HashMap<DocumentNumberTemplateElement, Function<OrderPaymentEvent, String>>
				result = Maps.newHashMap();
		for (final DocumentNumberTemplateElement numberTemplateElement : DocumentNumberTemplateElement.values()) {
			if (numberTemplateElement.getRegexpPattern().matcher(template).find()) {
				result.put(numberTemplateElement, getValueFunction(numberTemplateElement));
			}
		}
		return result;
	}

	private static Function<OrderPaymentEvent, String> getValueFunction(@NotNull DocumentNumberTemplateElement templateElement) {
		// DEPARTMENT_ID becomes an empty string when the department or its id is null. The date
		// elements format the close time with Joda patterns, so the ninth month prints "9" for M
		// and "09" for MM.
		switch (templateElement) {
			case DEPARTMENT_ID:
				return orderPaymentEvent -> {
					DepartmentEntity department = orderPaymentEvent.getDepartment();
					return department != null && department.getDepartmentId() != null ?
							department.getDepartmentId() : "";
				};
			case YEAR_SHORT:
				return orderPaymentEvent -> getFormattedDate("yy", orderPaymentEvent);
			case YEAR_LONG:
				return orderPaymentEvent -> getFormattedDate("yyyy", orderPaymentEvent);
			case MONTH_SHORT:
				return orderPaymentEvent -> getFormattedDate("M", orderPaymentEvent);
			case MONTH:
				return orderPaymentEvent -> getFormattedDate("MM", orderPaymentEvent);
			case DAY_SHORT:
				return orderPaymentEvent -> getFormattedDate("d", orderPaymentEvent);
			case DAY:
				return orderPaymentEvent -> getFormattedDate("dd", orderPaymentEvent);
			case DELIVERY_NUMBER:
				return orderPaymentEvent -> String.valueOf(orderPaymentEvent.getOrderNum());
			default:
				return orderPaymentEvent -> "";
		}
	}

	private static String getFormattedDate(String pattern, OrderPaymentEvent order) {
		// Without a close time every date element becomes an empty string, which removes it from
		// the number.
		if (order.getCloseTime() == null) {
			return "";
		}
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
		return dateTimeFormatter.print(order.getCloseTime().getTime());
	}

	// The base class assigns the number first. The supplement is then joined with a hyphen: for
	// number 17 and supplement "D42", the suffix flag gives "17-D42", otherwise "D42-17".
	public OutgoingInvoice createNewDocument(OutgoingInvoiceHeader header) {
		OutgoingInvoice document = (OutgoingInvoice) super.createNewDocument(header);
		if (header.getDocumentNumberSupplement() != null) {
			document.setDocumentNumber(
					header.isDeliveryNumberIsSuffix() ?
							String.format("%s-%s", document.getDocumentNumber(), header.getDocumentNumberSupplement()) :
							String.format("%s-%s", header.getDocumentNumberSupplement(), document.getDocumentNumber())
			);
		}
		return document;
	}

	// Creates an item from the stub. The sum without NDS set here is the discounted sum minus the
	// stub's NDS sum, and the repricing step may replace it.
	public OutgoingInvoiceItem createNewItem(
			OutgoingInvoice document, ItemStub stub
	) {
		OutgoingInvoiceItem item = document.addItem(stub.getProduct(),
				stub.getProductSize(),
				stub.getAmountFactor(),
				stub.getStore(),
				stub.getAmount(),
				stub.getSum(),
				stub.getDiscountSum()
		);
		item.setSumWithoutNds(item.getSumAfterDiscount().subtract(stub.getNdsSum()));
		item.setNdsPercent(stub.getNdsPercent());
		updateItemSumByPrice(item);
		return item;
	}

	// Repricing looks up the product's price in the document supplier's price category, for the
	// item store's department on the incoming date. A missing supplier gives a null category.
	private static void updateItemSumByPrice(OutgoingInvoiceItem item) {
		final OutgoingInvoice document = item.getInvoice();
		final User supplier = document.getSupplier();
		final ClientPriceCategory priceCategory = supplier != null ? supplier.getPriceCategory() : null;

		Product product = item.getProduct();
		BigDecimal price;
		final Map<Product, BigDecimal> pricesForCategory = PricingService.getPricesForCategory(
				priceCategory, Collections.singleton(product), item.getStore().getDepartment(), document.getDateIncoming()
		);
		price = pricesForCategory.get(product);

		// With a positive price, the sum is amount times price minus discount: amount 2, price 150
		// and discount 30 give 270. The sum without NDS is then derived from the NDS percent.
		if (DecimalUtils.isNotNullAndPositive(price)) {
			BigDecimal sum = DecimalUtils.MATH_MONEY_STRATEGY.multiply(item.getAmount(), price).subtract(item.getDiscountSum());
			item.setSum(sum);
			item.setSumWithoutNds(StoreUtil.getSumWithoutNds(sum, item.getNdsPercent()));
			item.setPrice(price);
		} else {
			// With no positive price, the existing sum is kept and the price is derived from it.
			item.recomputeAndUpdatePriceWithSum();
		}
		// Runs on both paths, after the sums are final.
		item.recomputeAndUpdatePriceWithoutNds();
	}

	// Builds the bare invoice with an empty number. Null accounts in the header fall back to the
	// processor's revenue account or the default target account.
	@NotNull
	public OutgoingInvoice createNewDocumentSpecific(OutgoingInvoiceHeader key) {
		User counteragent = key.getCounteragent();
		OutgoingInvoice document = new OutgoingInvoice(key.getDateIncoming().toDate(), "", counteragent, null, null);
		document.setDefaultStore(key.getStore());
		Account revenueAccount = key.getAccount() == null ? getRevenueAccount() : key.getAccount();
		document.setRevenueAccount(revenueAccount);
		Account accountTo = key.getAccountTo() == null ? AbstractOutgoingDocument.getDefaultAccountTo()
				: key.getAccountTo();
		document.setAccountTo(accountTo);
		// Depends on the counteragent, so it must run after the constructor has set it.
		document.setRevenueDebitAccount(DocumentHelper.getRevenueDebitAccountFor(document.getType(), counteragent));
		document.setDeliveryOrderId(key.getDeliveryOrderId());
		return document;
	}

	// Adds a further stub to an existing item with null-guarded additions and then reprices it.
	public void updateItem(
			OutgoingInvoiceItem item, ItemStub stub
	) {
		// Stub sum 100, discount 10 and NDS 15 add 75 to the sum without NDS.
		BigDecimal sumWithoutNdsToAdd = stub.getSum().subtract(stub.getDiscountSum()).subtract(stub.getNdsSum());
		item.setSumWithoutNds(DecimalUtils.guardNulls(item.getNullableSumWithoutNds()).add(DecimalUtils.guardNulls(sumWithoutNdsToAdd)));
		item.setSum(DecimalUtils.guardNulls(item.getSum()).add(DecimalUtils.guardNulls(stub.getSum())));
		item.setDiscountSum(DecimalUtils.guardNulls(item.getDiscountSum()).add(DecimalUtils.guardNulls(stub.getDiscountSum())));
		item.setAmount(DecimalUtils.guardNulls(item.getAmount()).add(DecimalUtils.guardNulls(stub.getAmount())));

		assertNdsPercentIsSame(item, stub);
		// Runs after the amount is accumulated, because a positive price recomputes the sum from
		// the new amount.
		updateItemSumByPrice(item);
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.OUTGOING_INVOICE;
	}

	@Override
	public boolean isNdsSupported() {
		return true;
	}

	@Override
	@Nullable
	public Set<DepartmentEntity> getDepartments() {
		// Departments are reported only when there is a store list and the cooking-place-type mode
		// is off; otherwise the result is null.
		if (getFromStores() != null && !isFromProductCookingPlaceType()) {
			return Sets.newHashSet(Collections2.transform(getFromStores(), Store.DEPARTMENT_FUNCTION));
		}
		return null;
	}

	@Override
	public void setDepartments(Set<DepartmentEntity> departments) {
		if (getFromStores() != null) {
			// Keeps only the stores that match the given departments. Guava's filter returns a
			// live view over the previous collection, and a null list stays null.
			setFromStores(Collections2.filter(getFromStores(), StoreUtil.createStorePredicate(departments)));
		}
	}

	@Nullable
	public Collection<Store> getFromStores() {
		return fromStores;
	}

	public void setFromStores(
			@Nullable
			Collection<Store> fromStores
	) {
		this.fromStores = fromStores;
	}

	public boolean isFromProductCookingPlaceType() {
		return fromProductCookingPlaceType;
	}

	public void setFromProductCookingPlaceType(boolean fromProductCookingPlaceType) {
		this.fromProductCookingPlaceType = fromProductCookingPlaceType;
	}

	public boolean isToPredefinedCustomersList() {
		return toPredefinedCustomersList;
	}

	public void setToPredefinedCustomersList(boolean toPredefinedCustomersList) {
		this.toPredefinedCustomersList = toPredefinedCustomersList;
	}

	@Nullable
	public Collection<ClientPriceCategory> getToPriceCategories() {
		return toPriceCategories;
	}

	public void setToPriceCategories(
			@Nullable
			Collection<ClientPriceCategory> toPriceCategories
	) {
		this.toPriceCategories = toPriceCategories;
	}

	@Nullable
	public Collection<User> getToCustomers() {
		return toCustomers;
	}

	public void setToCustomers(
			@Nullable
			Collection<User> toCustomers
	) {
		this.toCustomers = toCustomers;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when the base state and all five configuration fields match.
		if (super.equals(obj) && obj instanceof OutgoingInvoiceDocumentProcessor) {
			OutgoingInvoiceDocumentProcessor oidp = (OutgoingInvoiceDocumentProcessor) obj;
			return Objects.equal(getFromStores(), oidp.getFromStores())
					&& Objects.equal(isFromProductCookingPlaceType(), oidp.isFromProductCookingPlaceType())
					&& Objects.equal(isToPredefinedCustomersList(), oidp.isToPredefinedCustomersList())
					&& Objects.equal(getToPriceCategories(), oidp.getToPriceCategories())
					&& Objects.equal(getToCustomers(), oidp.getToCustomers());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal processors hash alike.
		return super.hashCode() ^ Objects.hashCode(getFromStores(), isFromProductCookingPlaceType(),
				isToPredefinedCustomersList(), getToPriceCategories(), getToCustomers());
	}

	@Override
	@NotNull
	public AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
		return createNewDocumentSpecific((OutgoingInvoiceHeader) header);
	}

	@Override
	public AbstractDocument createNewDocument(DocumentHeader header) {
		return createNewDocument((OutgoingInvoiceHeader) header);
	}

	@Override
	public void updateItem(ProductDocumentItem item, ItemStub stub) {
		updateItem((OutgoingInvoiceItem) item, stub);
	}

	@Override
	public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub stub) {
		return createNewItem((OutgoingInvoice) document, stub);
	}

	@Override
	public DocumentHeader getHeader(StoreBase event) {
		return getHeader((ItemSaleEvent) event);
	}
}
