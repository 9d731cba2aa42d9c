/*
 * Carries a VAT invoice report as two lists, summary items and detailed items, each starting empty
 * and replaced wholesale by its setter.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class VatInvoiceReportData {
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<VatInvoiceReportItem> items = Lists.newArrayList();
	/**
	 * Unlike items, this list carries only the IDE nullness annotation, not the validator one.
	 */
	@org.jetbrains.annotations.NotNull
	private List<DetailedVatInvoiceReportItem> detailedItems = Lists.newArrayList();

	@org.jetbrains.annotations.NotNull
	public List<VatInvoiceReportItem> getItems() {
		return items;
	}

	public void setItems(@org.jetbrains.annotations.NotNull List<VatInvoiceReportItem> items) {
		this.items = items;
	}

	@org.jetbrains.annotations.NotNull
	public List<DetailedVatInvoiceReportItem> getDetailedItems() {
		return detailedItems;
	}

	public void setDetailedItems(@org.jetbrains.annotations.NotNull List<DetailedVatInvoiceReportItem> detailedItems) {
		this.detailedItems = detailedItems;
	}

	/**
	 * Prints only the two list sizes, keeping log output short however many rows the report holds.
	 */
	@Override
	public String toString() {
		return String.format("%s{items.size=%d, detailedItems.size=%d}", getClass().getSimpleName(), items.size(), detailedItems.size());
	}
}
