/*
 * Bundles one VAT invoice with the payment types and close dates gathered for it. Both
 * constructors start the two collections as empty hash sets, so equal entries added later are
 * stored once, and the getters hand back those same sets for callers to fill in place.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.vatinvoice.model.VatInvoice;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.payment.PaymentType;

@DataClass
public class VatInvoiceData {
	@NotNull
	private VatInvoice invoice;

	@NotNull
	private Collection<PaymentType> paymentTypes;

	@NotNull
	private Collection<Date> closeDates;


	/**
	 * Argument-free constructor for the framework; the invoice stays null until setInvoice is
	 * called.
	 */
	@ConstructorWithoutArgs
	protected VatInvoiceData() {
		paymentTypes = Sets.newHashSet();
		closeDates = Sets.newHashSet();
		invoice = null;
	}

	public VatInvoiceData(@NotNull VatInvoice invoice) {
		paymentTypes = Sets.newHashSet();
		closeDates = Sets.newHashSet();
		this.invoice = invoice;
	}

	@NotNull
	public VatInvoice getInvoice() {
		return invoice;
	}

	public void setInvoice(@NotNull VatInvoice invoice) {
		this.invoice = invoice;
	}

	@NotNull
	public Collection<PaymentType> getPaymentTypes() {
		return paymentTypes;
	}

	public void setPaymentTypes(@NotNull Collection<PaymentType> paymentTypes) {
		this.paymentTypes = paymentTypes;
	}

	@NotNull
	public Collection<Date> getCloseDates() {
		return closeDates;
	}

	public void setCloseDates(@NotNull Collection<Date> closeDates) {
		this.closeDates = closeDates;
	}
}
