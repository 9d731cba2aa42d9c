/*
 * Payment type that writes goods off instead of taking money: it sits in the WRITEOFF group, is
 * built with no payment method and printing off, rejects being made combinable, is not usable for
 * prepay, and books as ON_THE_HOUSE. A processor chosen from documentType turns the sale into a
 * document, and by default this is a write-off document against the stored account. The reason and
 * authorization requirements read as true when unset.
 */
package resto.front.payment;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.config.CookingPlaceType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.InternalTransferProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.ProductionDocumentProcessor;
import resto.front.processing.WriteoffDocumentProcessor;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

@DataClass
public class WriteoffPaymentType extends PaymentType {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	@Updatable private String reason;
	@Updatable @DefaultNull private Account account;
	@DefaultNull @Updatable private Integer limit = null;
	@DefaultNull @Updatable private PaymentAuthorizationType authorization = null;
	@DefaultNull @Updatable private Boolean isReasonRequired = true;
	@DefaultNull @Updatable private Boolean isAuthRequired = true;
	@DefaultNull @Updatable private DocumentType documentType = null;
	@DefaultNull @Updatable private CookingPlaceType cookingPlaceType = null; // тип точки приготовления

	@ConstructorWithoutArgs(publicInSharp = true)
	protected WriteoffPaymentType() { }

	/**
	 * A null account is rejected up front because the default processor needs one;
	 * setPrintCheque(false) also clears any method before the entity is saved.
	 */
	public WriteoffPaymentType(Guid id, String name, Account account) {
		super(id, name, PaymentGroup.WRITEOFF, null);
		if (account == null) {
			throw RestoException.format("account == null");
		}
		this.account = account;
        setCombinable(false);
		setPrintCheque(false);
		save();
	}

	@Override
	public PaymentMethod getDefaultPaymentMethod() {
		return null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.ON_THE_HOUSE;
	}

	@Override
	public boolean isAvailableAsPrepay() {
		return false;
	}

	@Nullable
	public Account getAccount() {
		// Reads the account from the current processor, so it returns null when documentType
		// selects an internal transfer or production document, even if the account field is set.
		DocumentProcessor processor = getDocumentProcessor();
		return processor instanceof WriteoffDocumentProcessor ? ((WriteoffDocumentProcessor)processor).getAccount() : null;
	}

	public void setAccount(Account account) {
		updating();
		this.account = account;
		update();
	}

	@Override
	public void setCombinable(boolean combinable) {
		// Throws for true, so a write-off type cannot be made combinable; false is passed on to
		// the base.
		if(combinable)
			throw Exceptions.illegalArgument("Writeoff payment types can't be combinable");
		super.setCombinable(combinable);
	}

	public Integer getLimit() {
		return limit;
	}

	public PaymentAuthorizationType getAuthorization() {
		return authorization;
	}

	public void setAuthorization(PaymentAuthorizationType authorization) {
		updating();
		this.authorization = authorization;
		update();
	}

	public Boolean getReasonRequired() {
		// A null flag reads as true, the same as the field's initial value; getAuthRequired
		// applies the same rule.
		return isReasonRequired != null ? isReasonRequired : true;
	}

	public void setReasonRequired(Boolean reasonRequired) {
		updating();
		isReasonRequired = reasonRequired;
		update();
	}

	public Boolean getAuthRequired() {
		return isAuthRequired != null ? isAuthRequired : true;
	}

	public void setAuthRequired(Boolean authRequired) {
		updating();
		isAuthRequired = authRequired;
		update();
	}

	@Nullable
	@Override
	public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
		// A null documentType means WRITEOFF_DOCUMENT, and each call builds a new processor; e.g.
		// INTERNAL_TRANSFER yields an InternalTransferProcessor, while the default branch returns
		// null if no account is stored, which also makes getConception null.
		DocumentType type = documentType != null ? documentType : DocumentType.WRITEOFF_DOCUMENT;
		switch (type) {
			case INTERNAL_TRANSFER:
				return new InternalTransferProcessor();
			case PRODUCTION_DOCUMENT:
				return new ProductionDocumentProcessor();
			default:
				return account != null ? new WriteoffDocumentProcessor(account) : null;
		}
	}
}
