/*
 * Shared base for outgoing documents whose items are written off through
 * AssemblyWriteoffDocumentUtil. It adds a correction flag, a session id, automatic and editable
 * flags, and optional repricing of items by cost. The session id goes into each saved transaction
 * and, together with the correction flag, decides whether partial reprocessing is allowed. When
 * repricing is on and the caller is a human-interface client, processSales refreshes the pricing
 * parameters, flushes pending store changes and rewrites item prices from cost before the
 * superclass handles the sales.
 */
package resto.back.store;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionSettings;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.TerminalSessionImpl;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractAssemblyWriteoffOutgoingDocument<T extends AbstractAssemblyWriteoffOutgoingItem<?>, THeader extends DocumentHeader>
        extends AbstractOutgoingDocument<T> implements AssemblyWriteoffDocument<T>, PartiallyProcessableDocument<T, THeader> {

    /**
     * An object Boolean, so it can hold a null from the database; isCorrected() treats null as
     * false.
     */
    @DefaultBool(false)
    private Boolean isCorrected = Boolean.FALSE;

    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;

    // В ЧУЖОЙ РЕПЛИКЕ МОЖЕТ БЫТЬ null
    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    // В ЧУЖОЙ РЕПЛИКЕ МОЖЕТ БЫТЬ null
    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;

    /**
     * Производить пересчет цены по себестоимости при гашении восстановленного производства
     */
    @DefaultBool(false)
    @Updatable
    private boolean recalculateSumByCost;

    /**
     * Настройки пересчета цены по себестоимости
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "AbstractAssemblyWriteoffOutgoingDocument"),
                    @Parameter(name = "fieldName", value = "pricingParameters")
            })
    @DefaultNull
    private PricingParameters pricingParameters;

    protected AbstractAssemblyWriteoffOutgoingDocument() {
    }

    protected AbstractAssemblyWriteoffOutgoingDocument(@NotNull Date dateIncoming,
                                                       @Nullable User supplier,
                                                       @NotNull String documentNumber,
                                                       @Nullable Account revenueAccount,
                                                       @Nullable Account accountTo,
                                                       @Nullable Account revenueDebitAccount) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
    }

    /**
     * When the document is corrected, items also need equal corrected assembly charts to count as
     * unchanged.
     */
    @Override
    protected boolean areItemsEquivalent(T item, T oldItem) {
        return super.areItemsEquivalent(item, oldItem)
                && (!isCorrected() || AssemblyWriteoffDocumentUtil.areCorrectedAssemblyChartsEqual(item, oldItem));
    }

    /**
     * Refuses partial reprocessing when the corrected flag or the session id differs from the old
     * document; Objects.equal counts two null session ids as equal.
     */
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        AbstractAssemblyWriteoffOutgoingDocument<T, THeader> doc =
                (AbstractAssemblyWriteoffOutgoingDocument<T, THeader>)oldDocument;
        return super.isPartialReprocessingSupported(oldDocument)
                && isCorrected() == doc.isCorrected()
                && Objects.equal(getSessionId(), doc.getSessionId());
    }

    @Override
    protected void saveTransaction(T item, TransactionSettings settings) {
        // Set before delegating, so the transaction the superclass writes carries this document's
        // session.
        settings.sessionId(sessionId);
        super.saveTransaction(item, settings);
    }

    /**
     * The receiving counteragent is the document's supplier.
     */
    @Override
    @Nullable
    public User getCounteragentTo() {
        return getSupplier();
    }

    @Override
    public Store getStoreFromForItem(T item) {
        return item.getStore();
    }

    @Override
    protected void processItemWriteoff(T item) {
        AssemblyWriteoffDocumentUtil.processWriteoffItem(this, item, shouldBeNegated());
    }

    @Override
    public boolean isCorrected() {
        return Boolean.TRUE.equals(isCorrected);
    }

    @Override
    public void setCorrected(boolean corrected) {
        isCorrected = corrected;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        super.validate(info);
        AssemblyWriteoffDocumentUtil.validateDocument(this, info);
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);
        AssemblyWriteoffDocumentUtil.fireEventIfCorrected((AssemblyWriteoffDocument)oldDocument, this);
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        isAutomatic = automatic;
        update();
    }

    /**
     * A null value, which a foreign replica can hold, is repaired to true through setEditable, so
     * this getter can itself call updating() and update().
     */
    @Override
    public boolean isEditable() {
        if (editable == null) {
            setEditable(true);
        }
        return editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        updating();
        this.editable = isEditable;
        update();
    }

    @Override
    public AbstractAssemblyWriteoffOutgoingDocument<T, THeader> duplicate(String newDocumentNumber) {
        // The superclass copy passes through the partial-processing utility before it is returned.
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(
                (AbstractAssemblyWriteoffOutgoingDocument<T, THeader>)super.duplicate(newDocumentNumber)
        );
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // A document counts as bound only while it still carries the deprecated operational day
        // id.
        return operationalDayId != null;
    }

    public boolean isRecalculateSumByCost() {
        return recalculateSumByCost;
    }

    /**
     * Установка признака пересчета позиций документа
     * по пересчитанной себестоимости
     */
    public void setRecalculateSumByCost(boolean recalculateSumByCost) {
        this.recalculateSumByCost = recalculateSumByCost;
    }

    @Override
    protected void processSales(Collection<T> itemsToProcess) {
        // пересчет цены производим только для HI
        if (recalculateSumByCost && TerminalSessionImpl.isHumanInterfaceClient()) {
            // Pending store changes are flushed before the pricing lookup, and the whole step runs
            // before super.processSales, so sales use the recomputed prices.
            updatePricingParameters();
            final StoreSessionAccessor sessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
            sessionAccessor.flushChanges();
            recomputePricesByCost(itemsToProcess);
        }
        super.processSales(itemsToProcess);
    }

    /**
     * Parameters are created once, with round mode MATH at step 0.01 and zero custom markup, and
     * then kept on the document. Date and products are refreshed on every call, with products
     * taken from all items, not only from those being processed.
     */
    private void updatePricingParameters() {
        if (pricingParameters == null) {
            pricingParameters = new PricingParameters();
            pricingParameters.setRoundRule(
                    new RoundRule(RoundMode.MATH, new BigDecimal("0.01")));
            pricingParameters.setCustomMarkupPercent(BigDecimal.ZERO);
        }
        pricingParameters.setDate(getDateIncoming());
        pricingParameters.setProducts(Collections2.transform(getItems(),
                ProductDocumentItem.FUNCTION_PRODUCT));
    }

    private void recomputePricesByCost(Collection<T> itemsToProcess) {
        // Pricing is looked up for the whole document and keyed by item id; this path keeps the
        // discounts.
        Map<Guid, PricingInfo> itemsPricing =
                DocumentService.getDocumentItemsPricing(this, pricingParameters);
        recomputePricesByCost(itemsToProcess, itemsPricing, false);
    }

    /**
     * For each item with pricing and a positive amount, the priced total becomes the item's sum, a
     * per-container price is derived from it, and the NDS figures are copied. Example: amount 4,
     * no container (count 1), discount sum 2, total price 100 and nds 10 give price 100×1/4 +
     * 2×1/4 = 25.5, sum 102 and sum without NDS 90. With clearDiscountSums the price is 25, the
     * sum 100 and the discount sum becomes 0.
     */
    private void recomputePricesByCost(Collection<T> itemsToProcess,
                                       Map<Guid, PricingInfo> itemsPricing,
                                       boolean clearDiscountSums) {
        for (T item : itemsToProcess) {
            PricingInfo pricingInfo = itemsPricing.get(item.getId());
            // Items without pricing, or with a zero or negative amount, keep their values, which
            // also keeps the divisions below from dividing by zero.
            if (pricingInfo != null && item.getAmount().signum() > 0) {
                // Prices are per container: with a container of 6 units, amount 4 and total 100,
                // the base price is 100×6/4 = 150.
                BigDecimal count =
                        item.getContainer() != null ? item.getContainer().count : BigDecimal.ONE;

                BigDecimal discountPerContainer = clearDiscountSums
                        ? BigDecimal.ZERO
                        : DecimalUtils.MATH_MONEY_STRATEGY.divide(item.getDiscountSum().multiply(count), item.getAmount());
                BigDecimal discountSum = clearDiscountSums ? BigDecimal.ZERO : item.getDiscountSum();
                item.setPrice(DecimalUtils.MATH_MONEY_STRATEGY.divide(
                        pricingInfo.getTotalPrice().multiply(count), item.getAmount())
                        .add(discountPerContainer));
                item.setSum(pricingInfo.getTotalPrice().add(discountSum));
                item.setNdsPercent(pricingInfo.getNdsPercent());
                item.recomputeAndUpdatePriceWithoutNds();
                // The sum without NDS comes from pricing alone and leaves out any kept discount.
                item.setSumWithoutNds(pricingInfo.getTotalPrice().subtract(pricingInfo.getNds()));
                if (clearDiscountSums) {
                    item.setDiscountSum(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Recomputes every item from pricing supplied by the caller and clears all discount sums.
     */
    public void recomputePricesByCost(Map<Guid, PricingInfo> itemsPricing) {
        recomputePricesByCost(getItems(), itemsPricing, true);
    }

    public PricingParameters getPricingParameters() {
        return pricingParameters;
    }

    public void setPricingParameters(PricingParameters pricingParameters) {
        this.pricingParameters = pricingParameters;
    }

}
