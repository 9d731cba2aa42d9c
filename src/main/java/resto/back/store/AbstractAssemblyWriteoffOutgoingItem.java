/*
 * Base for write-off items that assemble products, either by technological chart or by
 * composition, extending the invoice item with a product size, an amount factor and a map of
 * corrected chart components. The persisting constructor passes the shared invoice-item values to
 * the superclass, then stores the size and factor, and only after that recomputes the price
 * without VAT. The other members are accessors for the interfaces the class implements, and each
 * keeps the value it is given without conversion.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Общий класс для позиций различных документов списания по сборке (ТТК и составу)
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractAssemblyWriteoffOutgoingItem<T extends AbstractAssemblyWriteoffOutgoingDocument<?, ?>> extends AbstractInvoiceItem<T> implements ProductSizeDocumentItem, AssemblyWriteoffItem {

	//Размерность продукта
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@Nullable
	private ProductSize productSize;

	/** Множитель для количества элементов */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private BigDecimal amountFactor;

	/** Поле, хранящее в себе <модификат, кол-во модификата>, которое использовалось при списании по ТТК */
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
			@Parameter(name = "className", value = "AbstractAssemblyWriteoffOutgoingItem"),
			@Parameter(name = "fieldName", value = "correctedAssemblyChartItems")
	}
	)
	private Map<Product, BigDecimal> correctedAssemblyChartItems;

	@SuppressWarnings("unused")
	protected AbstractAssemblyWriteoffOutgoingItem() {
		// The no-argument constructor leaves amountFactor null even though the field is marked
		// not-null, so an instance built this way is valid only once the persistence layer or a
		// caller fills the field.
		amountFactor = null;
	}

	protected AbstractAssemblyWriteoffOutgoingItem(int num, Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
										 Store store, @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable BigDecimal sum,
										 MeasureUnit priceUnit, MeasureUnit amountUnit, @Nullable Guid containerId, @org.jetbrains.annotations.NotNull T invoice) {
		super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
		this.productSize = productSize;
		this.amountFactor = amountFactor;

		// This runs last, after the superclass has stored price, amount and sum and after
		// productSize and amountFactor are assigned, so the recomputation sees the item's final
		// constructor values.
		this.recomputeAndUpdatePriceWithoutNds();
	}

	@Override
	@Nullable
	public ProductSize getProductSize() {
		return productSize;
	}

	@Override
	public void setProductSize(@Nullable ProductSize productSize) {
		this.productSize = productSize;
	}

	@Override
	@org.jetbrains.annotations.NotNull
	public BigDecimal getAmountFactor() {
		return amountFactor;
	}

	@Override
	public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
		this.amountFactor = amountFactor;
	}

	@Nullable
	@Override
	public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
		return correctedAssemblyChartItems;
	}

	@Override
	public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
		// The given map reference is stored as is; null means no corrected components were
		// recorded for the write-off.
		this.correctedAssemblyChartItems = correctedAssemblyChartItems;
	}
}
