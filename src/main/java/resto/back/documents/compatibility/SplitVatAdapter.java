/*
 * Fills in the missing splitVat flag on the items of replicated invoice documents by copying it
 * from the matching item of the document already stored locally under the same id.
 * upgrade(XMLValue) dispatches on the concrete class name to the generic upgrade. That method
 * loads the stored document through the EntityManager and indexes its items by
 * DocumentItemProductKey. It then looks up each incoming XML item by the same key, built from the
 * item's XML properties. Downgrade leaves entities untouched.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeDocumentItem;
import resto.back.store.SalesDocument;
import resto.back.store.WithSplitVat;
import resto.back.store.services.IncomingService;
import resto.back.store.services.OutgoingService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DecimalUtils;

/**
 * Фильтрация данных для устройств, поддерживающих и не поддерживающих раздельный НДС
 *
 */
public class SplitVatAdapter implements ModelChangeAdapter {

	@Override
	@NotNull
	public Set<String> getDowngradeableClasses() {
		return Sets.newHashSet(
				"IncomingService",
				"OutgoingService",
				"SalesDocument",
				"IncomingReturnedInvoice");
	}

	@Override
	@NotNull
	public Set<String> getUpgradeableClasses() {
		return Sets.newHashSet("IncomingService",
				"OutgoingService",
				"SalesDocument",
				"IncomingReturnedInvoice");
	}

	@Override
	public boolean upgrade(@NotNull XMLValue entity) {

		// Only the four class names listed in the upgradeable set are handled; any other name
		// raises a RestoException instead of being passed through.
		switch (entity.getConcreteClassName()) {
			case "IncomingService":
				return upgrade(entity, IncomingService.class);
			case "OutgoingService":
				return upgrade(entity, OutgoingService.class);
			case "SalesDocument":
				return upgrade(entity, SalesDocument.class);
			case "IncomingReturnedInvoice":
				return upgrade(entity, IncomingReturnedInvoice.class);
			default:
				throw RestoException.format("Unsupported class %s", entity.getConcreteClassName());
		}
	}

	@Override
	public boolean downgrade(@NotNull XMLValue entity) {
		// Downgrade never alters the entity, and returning false reports that nothing changed.
		return false;
	}

	public <TDoc extends AbstractInvoiceDocument<TItem>, TItem extends AbstractInvoiceItem<TDoc> & WithSplitVat>
	boolean upgrade(@NotNull XMLValue entity, Class<TDoc> documentClass) {

		// An entity without an items property has nothing to fill in, so it is reported unchanged
		// before any database access.
		if (entity.tryGetProperty("items") == null) {
			return false;
		}

		EntityManager em = RestoServiceLocator.get(EntityManager.class);

		// An AtomicBoolean is needed because a plain local boolean cannot be assigned inside the
		// forEach lambda below.
		AtomicBoolean changed = new AtomicBoolean(false);

		// If no document with this id is stored locally, there is no source for the flag and the
		// result stays false.
		TDoc existingDocument = em.get(documentClass, entity.getId());
		if (existingDocument != null) {

			// If two stored items produce equal keys, the one later in getItems() order overwrites
			// the earlier, so its flag is the one copied.
			final Map<DocumentItemProductKey, TItem> existingItems = Maps.newHashMap();
			for (TItem item : existingDocument.getItems()) {
				existingItems.put(DocumentItemProductKey.of(item), item);
			}
			entity.getProperty("items").getCollectionValue().forEach(entityItem -> {
				// Items that already carry splitVat are left as sent. A missing flag is filled
				// only when a stored item matches on all five key parts.
				if (entityItem.tryGetProperty("splitVat") == null) {
					TItem existingItem = existingItems.get(DocumentItemProductKey.of(entityItem));
					if (existingItem != null) {
						entityItem.createProperty("splitVat").setBooleanValue(existingItem.isSplitVat());
						changed.set(true);
					}
				}
			});
		}

		return changed.get();
	}

	@Override
	@NotNull
	public String getChangeId() {
		return "SplitVatAdapter";
	}

	/**
	 * Pairs a stored invoice item with an XML item by store, product, product size, amount factor
	 * and VAT percent; equals and hashCode make it usable as a HashMap key.
	 */
	static class DocumentItemProductKey {

		@Nullable
		private final Guid storeId;

		@NotNull
		private final Guid productId;

		@Nullable
		private final Guid productSizeId;

		@NotNull
		private final BigDecimal amountFactor;

		@NotNull
		private final BigDecimal ndsPercent;

		private DocumentItemProductKey(@Nullable Guid storeId, @NotNull Guid productId, @Nullable Guid productSizeId, @NotNull BigDecimal amountFactor, @NotNull BigDecimal ndsPercent) {
			this.storeId = storeId;
			this.productId = productId;
			this.productSizeId = productSizeId;
			// stripTrailingZeros gives equal values one representation, so 18.00 and 18 both
			// become 18 and keys built from the database and from XML agree.
			this.amountFactor = amountFactor.stripTrailingZeros();
			this.ndsPercent = ndsPercent.stripTrailingZeros();
		}

		public static <TItem extends AbstractInvoiceItem & WithSplitVat>
		DocumentItemProductKey of(@NotNull TItem item) {
			// Items that are not ProductSizeDocumentItem get no size and the default amount
			// factor, matching the defaults the XML variant uses when those properties are absent.
			ProductSize productSize = null;
			BigDecimal amountFactor = ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
			if (item instanceof ProductSizeDocumentItem) {
				productSize = ((ProductSizeDocumentItem)item).getProductSize();
				amountFactor = ((ProductSizeDocumentItem)item).getAmountFactor();
			}
			Guid storeId = item.getStore() == null ? null : item.getStore().getId();
			Guid productSizeId = productSize == null ? null : productSize.getId();
			return new DocumentItemProductKey(storeId, item.getProduct().getId(), productSizeId, amountFactor, item.getNdsPercent());
		}

		public static DocumentItemProductKey of(@NotNull XMLValue item) {
			Guid storeId = item.tryGetPropertyValue("store", XMLValue::getGuidValue);
			Guid productId = item.tryGetPropertyValue("product", XMLValue::getGuidValue);
			Guid productSizeId = item.tryGetPropertyValue("productSize", XMLValue::getGuidValue);
			BigDecimal amountFactor = item.tryGetPropertyValue("amountFactor", XMLValue::getBigDecimalValue);
			amountFactor = amountFactor != null ? amountFactor : ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
			BigDecimal ndsPercent = item.tryGetPropertyValue("ndsPercent", XMLValue::getBigDecimalValue);
			// A missing ndsPercent goes through DecimalUtils.guardNulls, since the constructor
			// expects a non-null value to strip.
			ndsPercent = DecimalUtils.guardNulls(ndsPercent);
			return new DocumentItemProductKey(storeId, productId, productSizeId, amountFactor, ndsPercent);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DocumentItemProductKey that = (DocumentItemProductKey) o;
			return Objects.equals(storeId, that.storeId) &&
					Objects.equals(productId, that.productId) &&
					Objects.equals(productSizeId, that.productSizeId) &&
					DecimalUtils.areEqual(amountFactor, that.amountFactor) &&
					DecimalUtils.areEqual(ndsPercent, that.ndsPercent);
		}

		@Override
		public int hashCode() {
			// The decimals are hashed through DecimalUtils.hashCode to go with the
			// DecimalUtils.areEqual comparison used in equals.
			return Objects.hash(storeId, productId, productSizeId, DecimalUtils.hashCode(amountFactor), DecimalUtils.hashCode(ndsPercent));
		}
	}
}
