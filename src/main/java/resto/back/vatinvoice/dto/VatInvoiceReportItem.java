/*
 * One row of a VAT invoice report: the invoice's date, customer, department, document number, id,
 * VAT rate text and related order ids, plus two money totals. Every other constructor ends in the
 * seven-argument one, which zeroes both totals; the item-list constructor then accumulates them,
 * and the invoice-taking one pulls the remaining fields from a VatInvoice. The rate text is built
 * once at construction through formatVatPercentage.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.VatInvoice;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.customer.Customer;
import resto.utils.DateUtils;

@DataClass
public class VatInvoiceReportItem {
	@NotNull
	private Date date;
	@NotNull
	private Customer customer;
	@NotNull
	private DepartmentEntity department;
	@NotNull
	private String documentNumber;
	@NotNull
	private BigDecimal vatSum;
	@NotNull
	private BigDecimal sumWithVat;
	@NotNull
	private Guid invoiceId;
	@Nullable
	private String vatPercentages;
	@org.hibernate.validator.NotNull
	@NotNull
	private Collection<Guid> orderIds;

	/**
	 * Argument-free constructor for the framework; every field but orderIds stays null until
	 * setters fill it.
	 */
	@ConstructorWithoutArgs
	protected VatInvoiceReportItem() {
		orderIds = Lists.newArrayList();
		date = null;
		customer = null;
		department = null;
		documentNumber = null;
		invoiceId = null;
		vatSum = null;
		sumWithVat = null;
	}

	public VatInvoiceReportItem(@NotNull Date date,
							  @NotNull Customer customer,
							  @NotNull DepartmentEntity department,
							  @NotNull String documentNumber,
							  @NotNull Guid invoiceId,
							  @Nullable String vatPercentages,
							  @NotNull Collection<Guid> orderIds) {
		this.orderIds = Lists.newArrayList();
		this.date = DateUtils.copyDate(date);
		this.customer = customer;
		this.department = department;
		this.documentNumber = documentNumber;
		this.invoiceId = invoiceId;
		this.vatPercentages = vatPercentages;
		// Totals start at zero so the item-list constructor can add onto them; direct callers of
		// this constructor get zero sums unless they use the setters.
		this.vatSum = BigDecimal.ZERO;
		this.sumWithVat = BigDecimal.ZERO;
		// Keeps the caller's collection reference, so later changes to it show through
		// getOrderIds.
		this.orderIds = orderIds;
	}

	public VatInvoiceReportItem(@NotNull Date date,
							  @NotNull Customer customer,
							  @NotNull DepartmentEntity department,
							  @NotNull String documentNumber,
							  @NotNull Guid invoiceId,
							  @Nullable String vatPercentages,
							  @NotNull List<ConsolidatedVatInvoiceItem> invoiceItems,
							  @NotNull Collection<Guid> orderIds) {
		this(DateUtils.copyDate(date), customer, department, documentNumber, invoiceId, vatPercentages, orderIds);
		// For each item, sumWithVat adds the gross amount and vatSum adds gross minus net; an item
		// with sumWithVat 118 and sum 100 adds 118 and 18 respectively.
		for(ConsolidatedVatInvoiceItem itemEntity : invoiceItems) {
			this.sumWithVat = this.sumWithVat.add(itemEntity.getSumWithVat());
			this.vatSum = this.vatSum
					.add(itemEntity.getSumWithVat())
					.subtract(itemEntity.getSum());
		}
	}

	/**
	 * Uses the invoice's incoming date, and derives the rate text from the same item list that
	 * feeds the totals.
	 */
	public VatInvoiceReportItem(@NotNull VatInvoice invoice, @NotNull Customer customer, @NotNull Collection<Guid> orderIds) {
		this(invoice.getDateIncoming(),
			customer,
			invoice.getDepartment(),
			invoice.getDocumentNumber(),
			invoice.getId(),
			getInvoiceVatPercentages(invoice),
			invoice.getItems(),
			orderIds);
	}

	/**
	 * Formats each item's VAT percent, drops repeats and joins the rest with a comma and space in
	 * item order; rates 18, 10, 18 give 18, 10.
	 */
	private static String getInvoiceVatPercentages(@NotNull VatInvoice invoice) {
		return invoice.getItems().stream()
			.map(item -> formatVatPercentage(item.getVatPercent()))
			.distinct()
			.collect(Collectors.joining(", "));
	}

	/**
	 * Truncates to two decimals, then prints zero to two fraction digits without grouping: 20.00
	 * becomes 20, 12.345 becomes 12.34, 10.5 stays 10.5; the decimal separator follows the default
	 * locale.
	 */
	public static String formatVatPercentage(@NotNull final BigDecimal vatPercentage) {
		final DecimalFormat vatPercentageFormat = new DecimalFormat();
		vatPercentageFormat.setMaximumFractionDigits(2);
		vatPercentageFormat.setMinimumFractionDigits(0);
		vatPercentageFormat.setGroupingUsed(false);
		return vatPercentageFormat.format(vatPercentage.setScale(2, BigDecimal.ROUND_DOWN));
	}

	@NotNull
	public Date getDate() {
		return date;
	}

	@NotNull
	public Customer getCustomer() {
		return customer;
	}

	@NotNull
	public DepartmentEntity getDepartment() {
		return department;
	}

	@NotNull
	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(@NotNull String documentNumber) {
		this.documentNumber = documentNumber;
	}

	@NotNull
	public BigDecimal getVatSum() {
		return vatSum;
	}

	public void setVatSum(@NotNull BigDecimal sum) {
		this.vatSum = sum;
	}

	@NotNull
	public BigDecimal getSumWithVat() {
		return sumWithVat;
	}

	public void setSumWithVat(@NotNull BigDecimal sumWithVat) {
		this.sumWithVat = sumWithVat;
	}

	@NotNull
	public Guid getInvoiceId() {
		return invoiceId;
	}

	@Nullable
	public String getVatPercentages() {
		return vatPercentages;
	}

	public void setVatPercentages(@Nullable String vatPercentages) {
		this.vatPercentages = vatPercentages;
	}

	@NotNull
	public Collection<Guid> getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(@NotNull Collection<Guid> orderIds) {
		this.orderIds = orderIds;
	}

	@Override
	public String toString() {
		return String.format("%s{invoiceId=%s, date=%s, customer=%s, department=%s, vatSum=%s, sumWithVat=%s, orderIds=%s}",
			getClass().getSimpleName(),
			this.invoiceId,
			DateUtils.format(DateUtils.DATETIME_FORMAT, this.date),
			this.customer,
			this.department,
			this.vatSum,
			this.sumWithVat,
			this.orderIds);
	}
}
