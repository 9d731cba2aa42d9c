/*
 * Groups VAT invoice bundles for printing into two separate lists, originals and duplicates. Both
 * start as empty array lists, so insertion order is kept and the same bundle may appear more than
 * once, while each setter swaps in the caller's list reference without copying it.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class VatInvoicePrintData {
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Collection<VatInvoiceData> originalInvoices = Lists.newArrayList();
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Collection<VatInvoiceData> duplicatedInvoices = Lists.newArrayList();

	@org.jetbrains.annotations.NotNull
	public Collection<VatInvoiceData> getOriginalInvoices() {
		return originalInvoices;
	}

	public void setOriginalInvoices(@org.jetbrains.annotations.NotNull Collection<VatInvoiceData> originalInvoices) {
		this.originalInvoices = originalInvoices;
	}

	@org.jetbrains.annotations.NotNull
	public Collection<VatInvoiceData> getDuplicatedInvoices() {
		return duplicatedInvoices;
	}

	public void setDuplicatedInvoices(@org.jetbrains.annotations.NotNull Collection<VatInvoiceData> duplicatedInvoices) {
		this.duplicatedInvoices = duplicatedInvoices;
	}
}
