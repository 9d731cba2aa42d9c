/*
 * Models an outgoing invoice that writes goods off a store to a buyer. In a chain edition, when
 * the buyer represents another store, each save creates or updates a linked incoming invoice on
 * the receiving side; a save that is no longer an internal transfer deletes that linked invoice,
 * and delete or soft delete here also removes it. The link is the internalIncomingInvoiceId field.
 * The item-copying helpers mirror header fields, items and status onto the incoming copy, and
 * matching items by product and container-scaled amount brings the received actual amounts back.
 * processSaveOrUpdate runs the base save before this synchronization, and the
 * CurrentlyUpdatedInvoiceAccessor service is told about this invoice before the linked copy is
 * rebuilt.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.deleted.DeletedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.OutgoingInvoiceHeader;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Расходная накладная
 */
@Entity
@RootCachedEntity(loader=LoadedDocuments.Loader.class)
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "internalIncomingInvoiceId"))
public class OutgoingInvoice extends AbstractAssemblyWriteoffOutgoingDocument<OutgoingInvoiceItem, OutgoingInvoiceHeader> implements ProductionOrderLinkedDocument {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Guava function that reads the linked incoming invoice id, so a collection of invoices can be
     * transformed into their link ids.
     */
    public static final Function<OutgoingInvoice,Guid> FUNCTION_INTERNAL_INCOMING_INVOICE_ID = new Function<OutgoingInvoice, Guid>() {
        @Override
        public Guid apply(OutgoingInvoice invoice) {
            return invoice.getInternalIncomingInvoiceId();
        }
    };

    /**
     * Флаг, означающий, что был заполнен срок возврата.
     */
    @DefaultBool(false)
    private boolean manualDueDate;

    /**
     * Сформирована ли приходная накладная
     * Не null если сформирована
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid internalIncomingInvoiceId;

    /**
     * Заказ развоза, на основании которого был сгенерирован документ
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid deliveryOrderId;

    /**
     * No-argument constructor required by the persistence layer to instantiate the entity.
     */
    protected OutgoingInvoice() {}


    /**
     * Delegates to the five-argument constructor, then sets the inherited default store, which
     * isInternalTransfer and the linked incoming invoice rely on.
     */
    public OutgoingInvoice(@NotNull Date dateIncoming, @NotNull String documentNumber,
                           @Nullable User supplier, @Nullable Account accountTo, @Nullable Account revenueAccount,
                           Store defaultStore) {
        this(dateIncoming, documentNumber, supplier, accountTo, revenueAccount);
        this.defaultStore = defaultStore;
    }

    public OutgoingInvoice(@NotNull Date dateIncoming, @NotNull String documentNumber,
                           @Nullable User supplier, @Nullable Account accountTo, @Nullable Account revenueAccount) {
        // Uses the current cafe's suppliers account as the revenue debit account; note that the
        // parent constructor takes the revenue account before accountTo.
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, CafeSetup.getCafe().getAccounts().getSuppliersAccount());
    }

    public OutgoingInvoice(@NotNull Date dateIncoming, @NotNull String documentNumber,
                           @Nullable User supplier, @Nullable Account accountTo, @Nullable Account revenueAccount,
                           @Nullable Account revenueDebitAccount) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
    }

    @Override
    public Account getRevenueDebitAccount() {
        // Resolved lazily on first read when no account was given and cached in the field, so
        // later calls return the same account without another lookup.
        if (revenueDebitAccount == null) {
            revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(getType(), null);
        }
        return revenueDebitAccount;
    }

    /**
     * Item numbers are 1-based by position, so the third item added gets number 3; the price is
     * derived from amount and sum, both units are the product's main unit, and the price without
     * VAT is recomputed before the item joins the list.
     */
    public OutgoingInvoiceItem addItem(Product product, Store store, BigDecimal amount, BigDecimal sum) {
        BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
        OutgoingInvoiceItem item = new OutgoingInvoiceItem(this,
                (items.size() + 1),
                product,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                store,
                price,
                amount,
                sum,
                product.getMainUnit(),
                product.getMainUnit(),
                null, null);
        item.recomputeAndUpdatePriceWithoutNds();
        items.add(item);
        return item;
    }

    /**
     * Builds the item with the basic overload, then overrides the default size, amount factor and
     * discount sum.
     */
    public OutgoingInvoiceItem addItem(Product product, @Nullable ProductSize productSize, @NotNull BigDecimal amountFactor, Store store, BigDecimal amount, BigDecimal sum, BigDecimal discountSum) {
        OutgoingInvoiceItem item = addItem(product, store, amount, sum);
        item.setProductSize(productSize);
        item.setAmountFactor(amountFactor);
        item.setDiscountSum(discountSum);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_INVOICE;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.OUTGOING_INVOICE_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.OUTGOING_INVOICE;
    }

    @Override
    public boolean isInternalTransfer() {
        // Counts as an internal transfer only when all four hold: a default store exists, it has a
        // representative supplier to act as the incoming invoice's supplier, a buyer is set, and
        // the buyer stands for a store.
        return getDefaultStore() != null
                && getDefaultStore().getRepresentativeSupplier() != null 
                && getSupplier() != null
                && getSupplier().isRepresentsStore();
    }

    public boolean isManualDueDate() {
        return manualDueDate;
    }

    public void setManualDueDate(boolean manualDueDate) {
        // The updating and update calls bracket the change so the entity's change tracking sees
        // it.
        updating();
        this.manualDueDate = manualDueDate;
        update();
    }

    public Guid getInternalIncomingInvoiceId() {
        return internalIncomingInvoiceId;
    }

    public void setInternalIncomingInvoiceId(@Nullable Guid internalIncomingInvoiceId) {
        updating();
        this.internalIncomingInvoiceId = internalIncomingInvoiceId;
        update();
    }

    @Nullable
    public Guid getDeliveryOrderId() {
        return deliveryOrderId;
    }

    public void setDeliveryOrderId(@Nullable Guid deliveryOrderId) {
        this.deliveryOrderId = deliveryOrderId;
    }

    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        // Synchronization only happens in chain editions; otherwise the link field is left
        // untouched.
        if (EditionManager.INSTANCE.current().isChain()) {
            if (isInternalTransfer()) {
                createOrUpdateLinkedIncomingInvoice();
            } else if (internalIncomingInvoiceId != null) {
                IncomingInvoice incomingInvoice = getLinkedIncomingInvoice();
                if (incomingInvoice != null) {
                    incomingInvoice.delete();
                }
                this.internalIncomingInvoiceId = null;
            }
        }
    }

    @Nullable
    public IncomingInvoice getLinkedIncomingInvoice() {
        // Returns null when there is no link; otherwise the incoming invoice is fetched by type
        // and id on every call.
        return internalIncomingInvoiceId != null
            ? (IncomingInvoice) DocumentService.getDocument(DocumentType.INCOMING_INVOICE, internalIncomingInvoiceId)
                : null;
    }

    @Nullable
    private IncomingInvoice getCurrentlyUpdatedLinkedIncomingInvoice() {
        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();

        if (linkedIncomingInvoice == null) {
            return null;
        }

        // Prefers the copy of the linked invoice that is currently being edited, as held by the
        // accessor, with the stored document as the fallback passed to Util.guardNull.
        final CurrentlyUpdatedInvoiceAccessor editedInternalInvoiceAccessor = RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
        IncomingInvoice current = editedInternalInvoiceAccessor.tryGetIncomingInvoice(linkedIncomingInvoice.getId());
        return Util.guardNull(current, linkedIncomingInvoice);
    }

    @Override
    public void delete() {
        // The base deletion runs first, then the linked incoming invoice, if any, is deleted too.
        super.delete();

        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();
        if (linkedIncomingInvoice != null) {
            linkedIncomingInvoice.delete();
        }
    }

    @Override
    public void softDelete() {
        // Deletes the linked incoming invoice before this one, both through DocumentService by id
        // and type.
        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();
        if (linkedIncomingInvoice != null) {
            DocumentService.deleteIncomingDocument(linkedIncomingInvoice.getId(), linkedIncomingInvoice.getType());
        }

        DocumentService.deleteIncomingDocument(getId(), getType());
    }

    @Override
    public boolean isShipped() {
        // Shipped means this invoice is processed; received means the linked incoming invoice
        // exists and is processed.
        return status == DocumentStatus.PROCESSED;
    }

    @Override
    public boolean isReceived() {
        // The linked invoice is looked up twice here, once for the null check and once for the
        // status.
        return getLinkedIncomingInvoice() != null && getLinkedIncomingInvoice().getStatus() == DocumentStatus.PROCESSED;
    }

    @Override
    public OutgoingInvoiceHeader getHeader() {
        return new OutgoingInvoiceHeader(this);
    }

    private IncomingInvoice createOrUpdateLinkedIncomingInvoice() {
        final CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor = RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
        // Registers this invoice with the accessor before the linked invoice is fetched and
        // rebuilt.
        currentlyUpdatedInvoiceAccessor.setOutgoingInvoice(this);
        IncomingInvoice savedLinkedIncomingInvoice = getCurrentlyUpdatedLinkedIncomingInvoice();

        // Works on a deep clone so the saved instance stays unchanged and can serve as the old
        // state passed to fireDocumentStatusChanged below.
        IncomingInvoice incomingInvoice = EntityUtil.deepClone(savedLinkedIncomingInvoice);
        if (incomingInvoice == null) {
            // A new linked invoice is created only for a processed outgoing invoice; otherwise
            // nothing is created or saved and the method returns null.
            if (getStatus() == DocumentStatus.PROCESSED) {
                // The incoming side is supplied by our default store's representative supplier and
                // received into the buyer's store; the empty number is replaced by a generated one
                // right after the link id is stored.
                incomingInvoice = new IncomingInvoice(this.getDateIncoming(),
                                              this.getDefaultStore().getRepresentativeSupplier(),
                                              "",
                        StoreUtil.getSupplierStore(this.getSupplier()));
                setInternalIncomingInvoiceId(incomingInvoice.getId());

                DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
                incomingInvoice.setDocumentNumber(numberManager.generateNewAndIncrement(incomingInvoice));
            }
        } else {
            // Compares against the previously stored version to decide whether the linked
            // invoice's date may follow this one.
            OutgoingInvoice oldInvoice = (OutgoingInvoice)DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, this.getId());
            // Getting back this same instance means the old date cannot be told apart, so the
            // linked date is left as it is.
            if (oldInvoice == this) { // старый документ не смогли определить
                LOG.warn.format("Unable to determine old outgoing invoice (%s) dateIncoming. " +
                                "Skipping to change linked incoming invoice (%s) dateIncoming.", this, incomingInvoice);
            } else if (oldInvoice == null || Objects.equals(oldInvoice.getDateIncoming(),incomingInvoice.getDateIncoming())) {
                incomingInvoice.setDateIncoming(getDateIncoming());
            }

            // A missing buyer fails here with a NullPointerException carrying the invoice in its
            // message.
            final User supplier = Objects.requireNonNull(this.getSupplier(), String.format("Invoice %s suppler must be not null", this));
            final Store newStore = StoreUtil.getSupplierStore(supplier);

            // The linked invoice must have exactly one department; a null result fails here.
            final DepartmentEntity invoiceDepartment = Objects.requireNonNull(incomingInvoice.getSingleDepartment(),
                    String.format("Incoming invoice %s has no department", incomingInvoice));
            // When the buyer's store lies in another department than the linked invoice, a
            // deletion record for the old department is saved before the invoice is moved to the
            // new store.
            if (!Objects.equals(invoiceDepartment, newStore.getDepartment())) {
                final DeletedEntity deletedEntity = new DeletedEntity(incomingInvoice, invoiceDepartment.getId());

                LOG.warn.format("Invoice %s will be deleted from department %s", incomingInvoice, incomingInvoice.getSingleDepartment());
                deletedEntity.save();
            }

            incomingInvoice.setDefaultStore(newStore);
            incomingInvoice.setSupplier(this.getDefaultStore().getRepresentativeSupplier());
        }

        if (incomingInvoice != null) {
            // Header fields are copied on every sync: the back link, conception and comment, and
            // this invoice's date and number as the incoming date and number.
            incomingInvoice.setInternalOutgoingInvoiceId(getId());
            incomingInvoice.setConception(getConception());
            incomingInvoice.setComment(getComment());
            incomingInvoice.setIncomingDate(getDateIncoming());
            incomingInvoice.setIncomingDocumentNumber(getDocumentNumber());

            updateLinkedIncomingInvoiceItems(incomingInvoice);

            // Status rule: a deleted outgoing invoice deletes the linked one; a processed outgoing
            // invoice revives a deleted linked one as NEW; in every other case the linked status
            // is kept, so processing the receipt stays with the receiving side.
            DocumentStatus newStatus = getStatus() == DocumentStatus.DELETED ? DocumentStatus.DELETED
                    : (getStatus() == DocumentStatus.PROCESSED && incomingInvoice.getStatus() == DocumentStatus.DELETED ? DocumentStatus.NEW
                    : incomingInvoice.getStatus());

            // Listeners get the pre-edit saved copy as the old state, and the save is attributed
            // to the current terminal user and operation date.
            incomingInvoice.fireDocumentStatusChanged(savedLinkedIncomingInvoice, newStatus);

            incomingInvoice.saveWithStatus(newStatus, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
        }
        return incomingInvoice;
    }

    private void updateLinkedIncomingInvoiceItems(@NotNull IncomingInvoice incomingInvoice) {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // Product replacement by the supplier price list applies only when the linked invoice has
        // a supplier and the internal-transfer auto-replace property is on.
        final boolean productAutoReplace = incomingInvoice.getSupplier() != null &&
                restoProperties.isInternalTransferIncomingProductAutoReplace();
        Map<Product, SupplierPriceListItem> replaceMap = productAutoReplace
                ? buildProductReplacementMap(incomingInvoice.getSupplier())
                : Collections.<Product, SupplierPriceListItem>emptyMap();

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loads the stored version of this invoice so each item's old amount can be compared with
        // the linked items.
        OutgoingInvoice oldInvoice = entityManager.get(OutgoingInvoice.class, this.getId());
        Map<Guid, OutgoingInvoiceItem> oldOutgoingItems= new HashMap<Guid, OutgoingInvoiceItem>();
        if (oldInvoice != null) {
             oldOutgoingItems.putAll(oldInvoice.getIdToItemMap());
        }
        // Working copy of the linked items: a matched item is removed so it pairs with at most one
        // outgoing item, and whatever remains at the end is deleted from the linked invoice.
        Set<IncomingInvoiceItem> incomingItems = new HashSet<IncomingInvoiceItem>(incomingInvoice.getItems());
        for (OutgoingInvoiceItem outgoingItem : getItems()) {
            IncomingInvoiceItem matchingItem = null;
            for (IncomingInvoiceItem incomingItem : incomingItems) {
                // With replacement on, the linked item's product may already be the price-list
                // product, so its supplier product, the original outgoing product, is used for the
                // comparison.
                Product incomingProduct = productAutoReplace && incomingItem.getSupplierProduct() != null
                        ? incomingItem.getSupplierProduct() : incomingItem.getProduct();
                if (incomingProduct.equals(outgoingItem.getProduct())) {
                     BigDecimal amount = incomingItem.getAmount();
                    // A container applies only when the product was replaced; its count scales the
                    // amount, so 3 outgoing units with a container of 10 match a linked amount of
                    // 30, and without a replacement the factor is 1.
                    Container container = incomingProduct.equals(incomingItem.getProduct()) ? null
                            : incomingItem.getProduct().getContainerById(incomingItem.getContainerId());
                    BigDecimal factor = container != null ? container.getCount() : BigDecimal.ONE;
                    OutgoingInvoiceItem oldOutgoingItem = oldOutgoingItems.get(outgoingItem.getId()); // ищем старую позицию
                    // A linked item is accepted when its amount equals the scaled old or the
                    // scaled new outgoing amount. For example, old 5 and new 6 with factor 1
                    // accept a linked amount of 5 or 6 and skip 4; with no old item only the new
                    // amount counts.
                    if ((oldOutgoingItem == null || !DecimalUtils.areEqual(amount, DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(factor, oldOutgoingItem.getAmount()))) // значение не изменилось
                            && !DecimalUtils.areEqual(amount, DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(factor, outgoingItem.getAmount()))) { // введено значение приходной после создания расходной
                        continue;
                    }
                    incomingItems.remove(incomingItem);
                    matchingItem = incomingItem;
                    break;
                }
            }
            if (matchingItem != null) {
                // A matched item is overwritten from the outgoing item; an unmatched outgoing item
                // gets a fresh linked item.
                processOldItem(incomingInvoice, productAutoReplace, replaceMap, matchingItem, outgoingItem);
            } else {
                matchingItem = createNewIncomingInvoiceItem(incomingInvoice, productAutoReplace, replaceMap, outgoingItem);
            }
            // The received actual amount flows back to the outgoing item, where hasDifference
            // compares it with the shipped amount.
            outgoingItem.setActualAmount(matchingItem.getActualAmount());
        }

        for (IncomingInvoiceItem item : incomingItems) {
            incomingInvoice.removeItem(item);
        }
    }

    @NotNull
    private static IncomingInvoiceItem createNewIncomingInvoiceItem(
            IncomingInvoice incomingInvoice, boolean productAutoReplace, Map<Product,
            SupplierPriceListItem> replaceMap, OutgoingInvoiceItem outgoingItem) {
        // Forwards every relevant field of the outgoing item to the full overload.
        return createNewIncomingInvoiceItem(
                incomingInvoice,
                productAutoReplace,
                replaceMap,
                outgoingItem.getNum(),
                outgoingItem.getProduct(),
                outgoingItem.getPrice(),
                outgoingItem.getPriceWithoutNds(),
                outgoingItem.getAmount(),
                outgoingItem.getSum(),
                outgoingItem.getPriceUnit(),
                outgoingItem.getAmountUnit(),
                outgoingItem.getContainerId(),
                outgoingItem.getDiscountSum(), outgoingItem.getCode(), outgoingItem.getNdsPercent(), outgoingItem.getSumWithoutNds());
    }

    @NotNull
    private static IncomingInvoiceItem createNewIncomingInvoiceItem(
            IncomingInvoice incomingInvoice,
            boolean productAutoReplace,
            Map<Product, SupplierPriceListItem> replaceMap,
            int num,
            Product product,
            BigDecimal price,
            @Nullable
            BigDecimal priceWithoutNds,
            BigDecimal amount,
            BigDecimal sum,
            MeasureUnit priceUnit,
            MeasureUnit amountUnit,
            Guid containerId,
            BigDecimal discountSum,
            String code,
            BigDecimal ndsPercent,
            BigDecimal sumWithoutNds
    ) {
        // The item is placed in the linked invoice's default store and attached before its
        // optional fields are set.
        IncomingInvoiceItem incomingItem = new IncomingInvoiceItem(
                incomingInvoice,
                num,
                product,
                incomingInvoice.getDefaultStore(),
                price,
                amount,
                sum,
                priceUnit,
                amountUnit
        );
        incomingInvoice.addItem(incomingItem);
        // The original outgoing product is kept as the supplier product, which the price-list
        // lookup and later matching are keyed on.
        incomingItem.setSupplierProduct(product);
        incomingItem.setContainerId(containerId);
        incomingItem.setDiscountSum(discountSum);
        incomingItem.setCode(code);
        incomingItem.setNdsPercent(ndsPercent);
        incomingItem.setSumWithoutNds(sumWithoutNds);
        incomingItem.setPriceWithoutNds(priceWithoutNds);
        // For products with an alcohol class, the first of the ordered producers is assigned, or
        // null when the list is empty.
        if (product != null && product.getAlcoholClass() != null) {
            User producer = Iterables.getFirst(product.getProducersOrdered(), null);
            incomingItem.setProducer(producer);
        }
        if (productAutoReplace) {
            replaceProductByPrice(incomingItem, replaceMap);
        }

        // Set after any replacement, so the actual amount is either zero or the possibly
        // container-scaled amount, depending on the property.
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean fillZeroActualAmount = restoProperties.isFillZeroLinkedIncomingInvoiceActualAmount();
        incomingItem.setActualAmount(fillZeroActualAmount ? BigDecimal.ZERO : incomingItem.getAmount());
        return incomingItem;
    }

    @NotNull
    public static IncomingInvoiceItem createNewIncomingInvoiceItem(
            IncomingInvoice incomingInvoice,
            int num,
            Product product,
            BigDecimal price,
            @Nullable
            BigDecimal priceWithoutNds,
            BigDecimal amount,
            BigDecimal sum,
            MeasureUnit priceUnit,
            MeasureUnit amountUnit,
            Guid containerId,
            BigDecimal discountSum,
            String code,
            BigDecimal ndsPercent,
            BigDecimal sumWithoutNds) {
        // Public entry point without price-list replacement; the null map is never read because
        // the replacement flag is false.
        return createNewIncomingInvoiceItem(
                incomingInvoice,
                false,
                null,
                num,
                product,
                price,
                priceWithoutNds,
                amount,
                sum,
                priceUnit,
                amountUnit,
                containerId,
                discountSum,
                code,
                ndsPercent,
                sumWithoutNds);
    }

    private void processOldItem(IncomingInvoice incomingInvoice, boolean productAutoReplace, Map<Product,
            SupplierPriceListItem> replaceMap, IncomingInvoiceItem incomingItem, OutgoingInvoiceItem outgoingItem) {
        // The linked amount is captured before it is overwritten, so the actual-amount check below
        // can tell whether the user had entered a different received quantity.
        BigDecimal oldAmount = incomingItem.getAmount();
        incomingItem.setNum(outgoingItem.getNum());
        incomingItem.setProduct(outgoingItem.getProduct());
        incomingItem.setStore(incomingInvoice.getDefaultStore());
        incomingItem.setPrice(outgoingItem.getPrice());
        incomingItem.setPriceWithoutNds(outgoingItem.getPriceWithoutNds());
        // Resetting the amount to the outgoing value before replacement keeps the container
        // multiplication from compounding across repeated saves.
        incomingItem.setAmount(outgoingItem.getAmount());
        incomingItem.setSum(outgoingItem.getSum());
        incomingItem.setPriceUnit(outgoingItem.getPriceUnit());
        incomingItem.setAmountUnit(outgoingItem.getAmountUnit());
        incomingItem.setSupplierProduct(outgoingItem.getProduct());
        incomingItem.setContainerId(outgoingItem.getContainerId());

        incomingItem.setDiscountSum(outgoingItem.getDiscountSum());
        incomingItem.setCode(outgoingItem.getCode());
        incomingItem.setNdsPercent(outgoingItem.getNdsPercent());
        incomingItem.setSumWithoutNds(outgoingItem.getSumWithoutNds());
        if (productAutoReplace) {
            replaceProductByPrice(incomingItem, replaceMap);
        }
        // если документ не проведён и значение фактического кол-ва соответствует старому значению
        if (incomingInvoice.getStatus() != DocumentStatus.PROCESSED && DecimalUtils.areEqual(oldAmount, incomingItem.getActualAmount())) {
            incomingItem.setActualAmount(incomingItem.getAmount());
        }
    }

    /**
     * Returns false and changes nothing when the price list has no entry for the supplier product;
     * otherwise the product is swapped for the price list's native product.
     */
    private static boolean replaceProductByPrice(IncomingInvoiceItem item, Map<Product, SupplierPriceListItem> replaceMap) {
        SupplierPriceListItem supplierInfo = replaceMap.get(item.getSupplierProduct());
        if (supplierInfo == null) {
            return false;
        }

        Product incomeProduct = supplierInfo.getNativeProduct();
        Container container = incomeProduct.getContainerById(supplierInfo.getContainerId());

        item.setProduct(incomeProduct);
            // With a container the amount is scaled by its count, for example 3 × 12 = 36, and
            // true is returned; without one the container id is cleared and false is returned.
            if (container != null) {
                item.setContainerId(container.getId());
                item.setAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(container.getCount(), item.getAmount()));
                return true;
            } else {
                item.setContainerId(null);
                return false;
        }
    }

    private Map<Product, SupplierPriceListItem> buildProductReplacementMap(User supplier) {
        final SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        // Uses the supplier's price list valid on this invoice's date; with none there is nothing
        // to replace.
        final SupplierPriceList supplierPriceList = priceListTable.getByDate(supplier, getDateIncoming());

        if (supplierPriceList == null) {
            return Collections.emptyMap();
        }

        final Set<Product> outgoingProducts = Sets.newHashSet(Collections2.transform(getItems(), ProductDocumentItem.FUNCTION_PRODUCT));
        try {
            // Keeps only the price-list entries whose supplier product occurs among this invoice's
            // products and indexes them by that product.
            final Collection<SupplierPriceListItem> invoiceProductPriceItems = Collections2.filter(supplierPriceList.getItems(),
                    Predicates.compose(Predicates.in(outgoingProducts), SupplierPriceListItem.FUNCTION_SUPPLIER_PRODUCT));
            return Maps.uniqueIndex(invoiceProductPriceItems, SupplierPriceListItem.FUNCTION_SUPPLIER_PRODUCT);
        } catch (IllegalArgumentException e) {
            throw DisplayableException.message(RestoServerErrors.OutgoingInvoice_price_list_conflit).cause(e);
        }
    }

    @Override
    public OutgoingInvoice duplicate(String newDocumentNumber) {
        final OutgoingInvoice duplicate = (OutgoingInvoice) super.duplicate(newDocumentNumber);
        // The copy must not share the linked incoming invoice, so its link is cleared and the next
        // save builds a new one if needed.
        duplicate.setInternalIncomingInvoiceId(null);
        return duplicate;
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);

        // Keeps the link from the previously saved version so the document being saved does not
        // lose its linked incoming invoice.
        if (oldDocument instanceof OutgoingInvoice) {
            OutgoingInvoice oldInvoice = (OutgoingInvoice) oldDocument;
            if (oldInvoice.internalIncomingInvoiceId != null) {
                internalIncomingInvoiceId = oldInvoice.internalIncomingInvoiceId;
            }
        }

        // Store rules are checked on every user save, after the link has been restored.
        checkStores();
    }

    /**
     * Copies received actual amounts from a given incoming invoice; items pair only on equal
     * product and exactly equal amount without container scaling, each incoming item at most once,
     * and unmatched outgoing items keep their actual amount.
     */
    public void fillActualAmountsFromIncomingInvoice(@NotNull IncomingInvoice incomingInvoice) {
        updating();
        Set<IncomingInvoiceItem> incomingItems = new HashSet<IncomingInvoiceItem>(incomingInvoice.getItems());
        for (OutgoingInvoiceItem outgoingItem : getItems()) {
            IncomingInvoiceItem matchingItem = null;
            for (IncomingInvoiceItem incomingItem : incomingItems) {
                if (incomingItem.getProduct().equals(outgoingItem.getProduct())
                    && DecimalUtils.areEqual(incomingItem.getAmount(), outgoingItem.getAmount())) {
                    incomingItems.remove(incomingItem);
                    matchingItem = incomingItem;
                    break;
                }
            }
            if (matchingItem != null) {
                outgoingItem.setActualAmount(matchingItem.getActualAmount());
            }
        }
        update();
    }

    /**
     * Проверка документа на различие стоимостей между расходной и приходной накладными
     */
    public boolean hasCostDifference() {
        // Cost differences count only for internal transfers with a buyer that recalculate sums by
        // cost.
        if (isInternalTransfer()
                && getSupplier() != null
                && isRecalculateSumByCost()) {

            Store supplierStore = StoreUtil.getSupplierStore(getSupplier());
            DepartmentEntity incomingDepartment = supplierStore.getDepartment();
            DepartmentEntity outgoingDepartment = getSingleDepartment();
            // Departments of different legal entities, or no single outgoing department, are not
            // compared.
            if (outgoingDepartment == null || !DocumentHelper.isSameJurPerson(outgoingDepartment, incomingDepartment)) {
                return false;
            }

            // Each item's sum is compared with its computed cost; the null-first ordering treats a
            // missing cost against a non-null sum as a difference.
            final Map<Guid, BigDecimal> itemIdsCosts = DocumentService.getDocumentItemsCosts(getId());
            for (OutgoingInvoiceItem item : getItems()) {
                BigDecimal sumCost = itemIdsCosts.get(item.getId());
                if (DecimalUtils.NULL_FIRST_ORDERING.compare(item.getSum(), sumCost) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Проверка документа на различие по количеству между расходной и приходной накладными
     */
    private boolean hasDifference() {
        // Only a linked internal transfer can differ; items with no actual amount yet are skipped.
        if (isInternalTransfer() && internalIncomingInvoiceId != null) {
            for (OutgoingInvoiceItem item : getItems()) {
                final BigDecimal actualAmount = item.getActualAmount();
                if (actualAmount == null || DecimalUtils.NULL_FIRST_ORDERING.compare(item.getAmount(), actualAmount) == 0) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public OutgoingDocumentListRecord createRecord() {
        // Adds the quantity and cost difference flags and the automatic and editable flags to the
        // list record built by the base class.
        OutgoingDocumentListRecord result = super.createRecord();
        result.setHasDifference(hasDifference());
        result.setHasCostDifference(hasCostDifference());
        result.setAutomatic(isAutomatic());
        result.setEditable(isEditable());
        return result;
    }

    public void checkStores() {
        final User supplier = this.getSupplier();
        // A processed invoice must have a buyer; a null one fails with a NullPointerException.
        if (this.getStatus() == DocumentStatus.PROCESSED)
            Objects.requireNonNull(supplier,
                    "When OutgoingInvoice document status == PROCESSED: supplier must be not null");

        // A buyer that represents a store must not receive goods from a store of the same
        // department; that case raises a displayable error.
        if (supplier != null && supplier.isRepresentsStore()) {
            Store supplierStore = StoreUtil.getSupplierStore(supplier);
            Store store = getDefaultStore();

            if (Objects.equals(supplierStore.getDepartment(), store.getDepartment())) {
                throw DisplayableException.error(
                        RestoServerErrors.OutgoingInvoiceCannotHaveStoresFromSameDepartment
                );
            }
        }
    }

    @Override
    protected RestoServerErrors getErrorForMissingSupplier() {
        return RestoServerErrors.OutgoingInvoice_buyer_is_missing;
    }

    @Override
    protected boolean isStoreRequired() {
        // Every outgoing invoice requires a store.
        return true;
    }
}
