/*
 * Builds outgoing-service documents from item sale events. getHeader turns each event into a
 * grouping header, createNewDocumentSpecific turns a header into an empty document, updateItemStub
 * adds an event's sums into an ItemStub, and createNewItem or updateItem turn a stub into a new
 * numbered line or merge it into an existing one. The revenue account for a header follows a fixed
 * priority chain in getRevenueAccount. The processor reports the OUTGOING_SERVICE type, supports
 * VAT, and carries an optional conception that the shared INSTANCE leaves null.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.StoreUtil;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.event.StoreBase;
import resto.front.ServiceFee;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;

public class OutgoingServiceDocumentProcessor extends AbstractDocumentProcessor<OutgoingServiceHeader, ItemSaleEvent, OutgoingServiceItem, OutgoingService> {

	protected OutgoingServiceDocumentProcessor() {
	}

	protected @NotNull OutgoingService createNewDocumentSpecific(OutgoingServiceHeader key) {
		// Every header field is copied onto a document with a fresh Guid; headers built by
		// getHeader never set supplier, document numbers, dates other than the incoming one, or
		// comment, so those stay null here.
		final OutgoingService doc = new OutgoingService();
		doc.setId(Guid.next());
		doc.setSessionId(key.getSessionId());
		doc.setDateIncoming(key.getDateIncoming().toDate());
		doc.setContractDate(key.getContractDate());
		doc.setRevenueAccount(key.getDefaultAccount());
		// The debit account is derived from the new document's own type and the header's supplier,
		// so it must come after construction and may receive a null supplier.
		doc.setRevenueDebitAccount(DocumentHelper.getRevenueDebitAccountFor(doc.getType(), key.getSupplier()));
		doc.setSupplier(key.getSupplier());
		doc.setDocNumber(key.getDocNumber());
		doc.setDueDate(key.getDueDate());
		doc.setEmployeePassToAccount(key.getEmployeePassToAccount());
		doc.setIncomingDate(key.getIncomingDate());
		doc.setIncomingDocumentNumber(key.getIncomingDocumentNumber());
		doc.setComment(key.getComment());
		doc.setConception(key.getConception());
		doc.setOrderId(key.getOrderId());
		doc.setDepartment(key.getDepartment());

		return doc;
	}

	public OutgoingServiceHeader getHeader(ItemSaleEvent event) {
		// Service fee is looked up for the sold product only so that getRevenueAccount can fall
		// back to the fee's account.
		final ServiceFee serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(event.getProduct());
		return new OutgoingServiceHeader(
				SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()),
				event.getConception(),
				event.getSessionId(),
				getRevenueAccount(event.getWriteoffPaymentType(), event.getPaymentSystemAccount(), serviceFee),
				event.getDate(),
				event.getOrderId(),
				event.getDepartment());
	}

	/**
	 * Priority order: payment system account, then a non-cash type's revenue account, then a
	 * write-off type's account, then the service fee's account, then the default; e.g. a non-cash
	 * payment that also has a payment system account uses the payment system account. A null
	 * result is replaced in the header constructor by the cash registers account.
	 */
	private static @Nullable Account getRevenueAccount(PaymentType type, Account paymentSystemAccount, ServiceFee serviceFee) {
		if (paymentSystemAccount != null) {
			return paymentSystemAccount;
		} else if (type instanceof NonCashPaymentType) {
			return ((NonCashPaymentType) type).getRevenueAccount();
		} else if (type instanceof WriteoffPaymentType) {
			return ((WriteoffPaymentType) type).getAccount();
		} else if (serviceFee != null) {
			return serviceFee.getAccount();
		} else {
			return AbstractOutgoingDocument.getDefaultRevenueAccount();
		}
	}

	public OutgoingServiceItem createNewItem(OutgoingService document, ItemStub stub) {
		BigDecimal price = stub.getProduct().getSalePrice(document.getDepartment());
		// Line number is the current item count plus one, so the first line is 1; price is the
		// product's sale price for the document's department, and both unit arguments are the
		// product's main unit.
		final OutgoingServiceItem i = new OutgoingServiceItem(
				document.getItems().size() + 1,
				stub.getProduct(),
				price,
				stub.getAmount(),
				stub.getSum(),
				stub.getProduct().getMainUnit(),
				stub.getProduct().getMainUnit(),
				document,
				null);
		i.setId(Guid.next());
		i.setActualUnitWeight(stub.getProduct().getUnitWeight());
		i.setCode(stub.getProduct().getCode());
		i.setProduct(stub.getProduct());
		i.setDiscountSum(stub.getDiscountSum());
		i.setNdsPercent(stub.getNdsPercent());
		i.setSplitVat(stub.isSplitVat());

		// VAT-free sum is the sum after discount minus the VAT accumulated in the stub, e.g. 118
		// after discount with 18 VAT gives 100; prices are then recomputed from these sums before
		// the line is added to the document.
		i.setSumWithoutNds(i.getSumAfterDiscount().subtract(stub.getNdsSum()));
		i.recomputeAndUpdatePriceWithSum();
		i.recomputeAndUpdatePriceWithoutNds();

		document.addItem(i);
		return i;
	}

	public void updateItem(OutgoingServiceItem item, ItemStub stub) {
		// Sum, discount and amount are added to the existing line, not replaced.
		item.setSum(item.getSum().add(stub.getSum()));
		item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum()));
		item.setAmount(item.getAmount().add(stub.getAmount()));
		item.recomputeAndUpdatePriceWithSum();
		assertNdsPercentIsSame(item, stub);
		item.setSplitVat(stub.isSplitVat());
		// Unlike createNewItem, the VAT-free sum here is recalculated from the line's VAT percent
		// instead of from the stub's VAT sum, and the split-VAT flag is overwritten by the latest
		// stub.
		item.setSumWithoutNds(StoreUtil.getSumWithoutNds(item.getSumAfterDiscount(), item.getNdsPercent()));
		item.recomputeAndUpdatePriceWithoutNds();
	}

	public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
		stub.setProduct(productKey.getProduct());
		stub.setProductSize(productKey.getProductSize());
		stub.setAmountFactor(productKey.getAmountFactor());
		// This processor is passed along with the event's VAT percent.
		stub.setNdsPercentIfSupported(event.getNdsPercent(), this);
		stub.setSplitVat(event.isSplitVat());

		stub.setSum(stub.getSum().add(event.getDishSum()));

		final BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
		stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));

		// Amount and VAT sum accumulate across events, so one stub can represent many sales of the
		// same product key.
		stub.setAmount(stub.getAmount().add(event.getDishAmount()));

		stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.OUTGOING_SERVICE;
	}

	/**
	 * Null for INSTANCE, which is built with the no-argument constructor.
	 */
	@Nullable
	private Conception conception;

	public static final OutgoingServiceDocumentProcessor INSTANCE = new OutgoingServiceDocumentProcessor();

	/**
	 * Lets callers create a processor bound to a specific conception, returned by getConception.
	 */
	public OutgoingServiceDocumentProcessor(@Nullable Conception conception) {
		this.conception = conception;
	}

	@Nullable
	@Override
	public Conception getConception() {
		return conception;
	}

	/**
	 * True, so stubs and lines for outgoing services carry VAT figures.
	 */
	@Override
	public boolean isNdsSupported() {
		return true;
	}

}
