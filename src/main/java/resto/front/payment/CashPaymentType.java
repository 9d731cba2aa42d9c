/*
 * Defines the cash payment type: it belongs to the cash group, reports itself as fiscal, can give
 * change, is usable as prepayment and maps to the cash transaction type. Its public constructors
 * apply fixed defaults and then call save(), while the protected ones do neither. Its cheque
 * caption is the corporation's currency short name.
 */
package resto.front.payment;

import java.math.BigDecimal;

import resto.back.accounting.TransactionType;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.localization.LocalizedMessages;

@DataClass
public class CashPaymentType extends PaymentType {

	/**
	 * Starts at BigDecimal.ONE for instances built by any constructor here; only setCurrencyRate
	 * changes it.
	 */
	private BigDecimal currencyRate = BigDecimal.ONE;

	@ConstructorWithoutArgs(publicInSharp=true)
	protected CashPaymentType() {
		super();
	}

	/**
	 * Sets an empty name and no payment method, and unlike the public constructors applies no
	 * defaults and does not call save().
	 */
	protected CashPaymentType(Guid id) {
		super(id, "", PaymentGroup.CASH, null);
	}
	
	public CashPaymentType(Guid id, String name, PaymentMethod paymentMethod) {
		super(id, name, PaymentGroup.CASH, paymentMethod);
		
		setCombinable(true /* combinable */);
        setPrintCheque(true);
		setCode("CASH");
		setCanBeCreatedExternallyFromBiz(true);
		setPaymentProcessingType(PaymentProcessingType.BOTH);

		// save() is called only after every default above is set, so the saved state already
		// includes them.
		save();
	}

    public CashPaymentType(Guid id, LocalizedMessages resourceId, PaymentMethod paymentMethod) {
        super(id, resourceId, PaymentGroup.CASH, paymentMethod);

        setCombinable(true /* combinable */);
        setPrintCheque(true);
        setCode("CASH");
        setCanBeCreatedExternallyFromBiz(true);
        setPaymentProcessingType(PaymentProcessingType.BOTH);

        save();
    }

	@Override
	public PaymentMethod getDefaultPaymentMethod() {
		// Looked up in the EntityManager by the predefined cash id on each call rather than kept
		// in a field.
		return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_CASH.getId());
	}

    @Override
    public boolean isFiscalType() {
        return true;
    }

    @Override
	public boolean isCanGiveAChange() {
		return true;
	}

	public BigDecimal getCurrencyRate() {
		return currencyRate;
	}

	public void setCurrencyRate(BigDecimal currencyRate) {
		// The assignment sits between updating() and update(), the same bracket every setter in
		// these classes uses; writing the field directly would skip both calls.
		updating();
		
		this.currencyRate = currencyRate;
		
		update();
	}
	
	@Override
	public TransactionType getTransactionType() {
		return TransactionType.CASH;
	}

	@Override
	public boolean isAvailableAsPrepay() {
		return true;
	}
	
	@Override
	public String getChequeCaption() {
		return CorporationService.getCurrencyShortName();
	}
}
