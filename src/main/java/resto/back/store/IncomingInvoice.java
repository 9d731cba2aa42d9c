/*
 * Models a supplier's incoming invoice as a persisted document and drives it through saving,
 * validation, processing, payment and deletion. On processing, each stocked item becomes product
 * income transactions that include its share of the service costs, and payment transactions follow
 * for internal transfers or employee accounts. Before processing, items are checked against the
 * supplier and independent price lists, which may block, flag or warn about prices.
 * updateAdditionalExpenses must run before processing so that each item's expense shares add up to
 * the service lines; validateAdditionalExpenses rejects the invoice otherwise. For internal
 * transfers, the linked outgoing invoice gets actual amounts on save, payments on processing and a
 * reset to NEW on deletion.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.IncomingInvoiceListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IncomingInvoicePricesValidationInfo;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.back.store.recompute.VatAccounting;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.Property;
import resto.front.AllowableDeviationAction;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingInvoiceHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationWarning;

/**
 * Stored in the shared document table with discriminator value "INV" in the dtype column. It is
 * indexed by incomingDocumentNumber so that lookups by the supplier's own number stay fast.
 */
@Entity
@DiscriminatorColumn(name = "dtype", length = 8, discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("INV")
@RootCachedEntity(loader = LoadedDocuments.Loader.class, inheritance = true)
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = { "incomingDocumentNumber" }))
public class IncomingInvoice extends AbstractIncomingDocument<IncomingInvoiceItem> implements
        PartiallyProcessableDocument<IncomingInvoiceItem, IncomingInvoiceHeader>,
        ProducerDocument<IncomingInvoice, IncomingInvoiceItem> {

	private static final RestoLogger LOG = RestoLogger.getLogger();

    // Property descriptor naming the boughtAtFront field, for use in property-based queries and
    // updates.
    public static final Property<Boolean> PROPERTY_BOUGHT_AT_FRONT = new Property<Boolean>("boughtAtFront");
    // Property descriptor naming the internalOutgoingInvoiceId field that links this invoice to
    // its outgoing counterpart.
    public static final Property<Guid> INTERNAL_OUTGOING_INVOICE_ID = new Property<Guid>("internalOutgoingInvoiceId");

    @DefaultBool(false)
    private boolean manualDueDate;

    @DefaultNull
    private String transportInvoiceNumber;

    // Explicit link to the outgoing invoice of an internal transfer; getLinkedOutgoingInvoice
    // prefers it over a lookup, and duplicate clears it.
    @Updatable
    @DefaultNull
    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid internalOutgoingInvoiceId;

    // Starts true; the setter wraps the change in updating/update so the entity is marked dirty.
    @Updatable
    @DefaultBool(true)
    @NotNull
    private boolean editable = true;

    @Updatable
    @DefaultBool(false)
    @NotNull
    private boolean automatic = false;

    // Identifies the session the invoice belongs to; it is part of the header returned by
    // getHeader.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    @Updatable
    @DefaultBool(false)
    @NotNull
    protected boolean boughtAtFront = false;

    // Chooses the weight used to spread service costs: item sums when true, item amounts when
    // false.
    @Updatable
    @DefaultBool(false)
    private boolean isAdditionalExpensesBySum;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInvoice() {
    }

    // Same as the three-argument constructor, but also sets the store that new items default to.
    public IncomingInvoice(@org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier,
            @org.jetbrains.annotations.NotNull String documentNumber, Store defaultStore) {
        this(dateIncoming, supplier, documentNumber);
        this.defaultStore = defaultStore;
    }

    public IncomingInvoice(@org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier,
            @org.jetbrains.annotations.NotNull String documentNumber) {
        super(dateIncoming, supplier, documentNumber);
    }

    // The copy is unlinked from any outgoing invoice, so a duplicated transfer does not claim the
    // original's counterpart.
    @Override
    public IncomingInvoice duplicate(String newDocumentNumber) {
        IncomingInvoice duplicate = (IncomingInvoice) super.duplicate(newDocumentNumber);
        duplicate.setInternalOutgoingInvoiceId(null);
        return duplicate;
    }

    // Builds the list-view row: the base record's fields are copied in first, then the difference
    // flag, incoming number, automatic and editable flags are added.
    @Override
    public IncomingInvoiceListRecord createRecord() {
        IncomingInvoiceListRecord result =
                new IncomingInvoiceListRecord(hasDifference(), getIncomingDocumentNumber());
        result.copyFrom(super.createRecord());
        result.setAutomatic(isAutomatic());
        result.setEditable(isEditable());
        return result;
    }

    // True as soon as any item's amount and actual amount compare unequal under
    // NULL_FIRST_ORDERING; an invoice with no items returns false.
    private boolean hasDifference() {
        for (IncomingInvoiceItem item : getItems()) {
            if (DecimalUtils.NULL_FIRST_ORDERING
                    .compare(item.getAmount(), item.getActualAmount()) != 0)
                return true;
        }
        return false;
    }

    // Partial reprocessing is allowed only when the base header comparison passes and the default
    // store, the employee the sum is passed to and the supplier all match the saved version; any
    // change forces full reprocessing.
    @Override
    protected boolean isPartialReprocessingSupported(
            ProcessableDocument<IncomingInvoiceItem> oldDocument) {
        IncomingInvoice savedInvoice = (IncomingInvoice) oldDocument;

        return super.areDocumentHeadersEqual(oldDocument)
                && Objects.equals(getDefaultStore(), savedInvoice.getDefaultStore())
                && Objects.equals(getEmployeePassToAccount(), savedInvoice.getEmployeePassToAccount())
                && Objects.equals(getSupplier(), savedInvoice.getSupplier())
                ;
    }

    // Two items count as unchanged only if quantity, sums, VAT rate, expense shares, store,
    // product and the service flag all match, so a change to any of them makes the item be
    // reprocessed.
    @Override
    protected boolean areItemsEquivalent(IncomingInvoiceItem item, IncomingInvoiceItem oldItem) {
        return DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount())
                && DecimalUtils.areEqual(item.getSum(), oldItem.getSum())
                && DecimalUtils.areEqual(item.getNdsPercent(), oldItem.getNdsPercent())
                && DecimalUtils.areEqual(item.getSumWithoutNds(), oldItem.getSumWithoutNds())
                && DecimalUtils.areEqual(item.getAdditionalExpenses(), oldItem.getAdditionalExpenses())
                && DecimalUtils.areEqual(item.getAdditionalExpensesNds(), oldItem.getAdditionalExpensesNds())
                && Objects.equals(item.getStore(), oldItem.getStore())
                && Objects.equals(item.getProduct(), oldItem.getProduct())
                && Objects.equals(item.isAdditionalExpense(), oldItem.isAdditionalExpense());
    }

    @Override
    protected void doProcess() {
        super.doProcess();
    }

    @Override
    public void doUndoProcessPartially(Collection<IncomingInvoiceItem> itemsToUnprocess) {
        super.doUndoProcessPartially(itemsToUnprocess);
    }

    // Processing needs a supplier, so it fails early with a displayable error rather than creating
    // transactions with no counterparty.
    @Override
    protected void doProcessPartially(Collection<IncomingInvoiceItem> itemsToProcess) {
        if (getSupplier() == null)
            throw DisplayableException.error(RestoServerErrors.Document_supplier_is_missed);

        for (IncomingInvoiceItem item : itemsToProcess) {
            // Service lines create no income of their own; their cost reaches stock through the
            // expense shares of the other items.
            if (item.isAdditionalExpense()){
                continue;
            }
            // Zero and negative quantities are skipped, so they post no income.
            if (item.getAmount().signum() <= 0) {
                continue;
            }

            // A VAT account on the item's store means VAT is deductible there, and the posting is
            // split into a VAT transaction and an income transaction excluding VAT.
            Account ndsAccount = StoreUtil.getNdsAccount(item.getStore());
            // Корректируем сумму услуг в зависимости от распределения
            BigDecimal additionalExpenses = item.getAdditionalExpenses();

            if (ndsAccount != null) {
                ProductIncomeTransaction transaction =
                        ProductIncomeTransaction.newNdsInstance(this, item, ndsAccount);
                transaction.save();

                // Example: sumWithoutNds 500, additionalExpenses 50, sumNds 100,
                // additionalExpensesNds 10 posts income of 550 with VAT 110.
                BigDecimal sum = item.getSumWithoutNds().add(DecimalUtils.guardNulls(additionalExpenses));
                BigDecimal sumNds = item.getSumNds().add(DecimalUtils.guardNulls(item.getAdditionalExpensesNds()));
                transaction = ProductIncomeTransaction.newIncomeInstance(this, item, sum, sumNds);
                transaction.save();
            } else {
                // Without a VAT account, VAT stays inside the cost: income is the discounted sum
                // plus the expense share, and no VAT amount is passed.
                BigDecimal sum = item.getSumAfterDiscount().add(DecimalUtils.guardNulls(additionalExpenses));
                ProductIncomeTransaction transaction = ProductIncomeTransaction.newIncomeInstance(this,
                        item, sum, null);
                transaction.save();
            }
        }
        // Payment transactions are rebuilt after the items are posted, once per partial processing
        // run.
        updatePaymentTransactions();
    }

    // Looks up the linked outgoing invoice; if none is found, checkAutoPaymentEnabled returns
    // false and nothing is paid.
    @Override
    public void onPayment(AccountingTransaction at) {
        onPayment(at, DocumentHelper.findLinkedInvoice(this));
    }

    // Mirrors a payment of this invoice as a payment of the linked outgoing invoice, using the
    // same category, sum, source account and date. This happens only for processed internal
    // transfers with autopay enabled, and only between different legal entities; same-entity
    // transfers are paid by createInternalTransferPayments.
    @Override
    public void onPayment(AccountingTransaction payment, AbstractInvoiceDocument<?> linkedOutgoingInvoice) {
        if (!checkAutoPaymentEnabled(this, linkedOutgoingInvoice)) {
            return;
        }
        if (DocumentHelper.isSameJurPerson(
                getSingleDepartment(), linkedOutgoingInvoice.getSingleDepartment())) {
            return;
        }
        AccountingTransaction outgoingPayment = DocumentHelper.createOutgoingPayment(
                linkedOutgoingInvoice,
                payment.getCashFlowCategory(),
                payment.getSum(),
                payment.getAccountFrom(),
                payment.getDate(),
                linkedOutgoingInvoice.getManualPaymentTransactionsTypeStrict());
        outgoingPayment.save();
    }

    // Checks run in order and stop at the first error: stocked items marked as not in store
    // movement, then a mismatch in service-cost distribution, then price-list deviation. The base
    // validation runs last.
    @org.jetbrains.annotations.NotNull
    @Override
    protected ValidationInfo validateItemsBeforeProcessing() {
        boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
        ValidationInfo validationInfo = new SimpleValidationInfo();

        // A non-empty result lists the offending product names, which are appended to the error
        // text.
        String services = validateAdditionalExpensesItems();
        if (!services.isEmpty()) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.Is_not_in_store_movement_changed)
                    + services);

            return validationInfo;
        }

        if (!validateAdditionalExpenses()) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.Incorrect_distribution_of_services_costs));

            return validationInfo;
        }

        // A user who suppressed the deviation warning and holds the deviated-price permission
        // skips the price-list check entirely.
        if (ServiceMethodCaller.getValidationContext().getSuppressWarnings()
                .contains(ValidationWarning.SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED)
                && TerminalSessionImpl.checkPermission(Permission.CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE)) {
            return super.validateItemsBeforeProcessing();
        }

        User supplier = getSupplier();
        // With no supplier there is no supplier price list to compare against, so only the base
        // checks apply.
        if (supplier == null) {
            return super.validateItemsBeforeProcessing();
        }

        SupplierPriceListTable supplierPriceListTable =
                RestoServiceLocator.get(SupplierPriceListTable.class);
        SupplierPriceList supplierPriceList = supplierPriceListTable.getByDate(supplier, getDateIncoming());

        IndependentPriceListTable independentPriceListTable = RestoServiceLocator.get(IndependentPriceListTable.class);
        // The independent list is looked up under its empty key for the invoice date and acts as a
        // fallback for prices the supplier list lacks.
        IndependentPriceList independentPriceList = independentPriceListTable
                .getByDate(IndependentPriceList.KEY_EMPTY, getDateIncoming());

        // throwWarnings is true here, so a NOTIFY or permitted DISABLE deviation surfaces as a
        // thrown warning exception while warnings are enabled.
        validationInfo =
                validateInvoiceByPriceList(supplierPriceList, independentPriceList, enableWarnings, true);

        if (validationInfo.isError()) {
            return validationInfo;
        }

        return super.validateItemsBeforeProcessing();
    }

    // Runs before a user save with the status the user asks for; each rule throws a displayable
    // error or warning and the save is stopped.
    @Override
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // The stored copy is read by id to learn the status before this save; it is null for an
        // invoice that has not been saved yet.
        IncomingInvoice oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(IncomingInvoice.class, getId());

        // Moving a processed invoice out of PROCESSED while processed returns still refer to it
        // raises a warning listing them. With warnings disabled the save goes on, and
        // doPostSaveActions deletes the open-period returns.
        if ((oldDocument != null) &&
                oldDocument.getStatus() == DocumentStatus.PROCESSED &&
                newStatus != DocumentStatus.PROCESSED) {
            Collection<ReturnedInvoice> returnedInvoices =
                    RestoServiceLocator.get(DocumentsDao.class)
                            .getProcessedReturnedInvoicesByIncomingInvoice(getId());
            boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            if (!returnedInvoices.isEmpty() && enableWarnings) {
                throw formLinkedDocsWarningException(returnedInvoices);
            }
        }
        // When the cafe setup requires supplier invoice details, processing needs both the invoice
        // number and the incoming document date.
        if (newStatus == DocumentStatus.PROCESSED &&
                CafeSetup.getCafe().isIncomingInvoiceIsInvoiceRequired()
                && (StringUtils.isEmpty(invoice)
                        || getIncomingDate() == null)) {
            throw DisplayableException.error(RestoServerErrors.IncomingInvoice_invoice_num_or_incoming_document_date_not_set);
        }

        // Internal transfers are paid between departments, so passing the sum to an employee's
        // account is rejected for them.
        if (isInternalTransfer() && getEmployeePassToAccount() != null) {
            throw DisplayableException.error(RestoServerErrors.IncomingInvoice_internal_transfer_with_employee_pass_to_account);
        }

        super.validateOnUserSave(newStatus);
    }


    // After an invoice leaves PROCESSED, processed returns against it are deleted if they lie in
    // an open period; returns in a closed period are left in place.
    @Override
    protected void doPostSaveActions(DocumentStatus oldStatus) {
        super.doPostSaveActions(oldStatus);
        if (oldStatus == DocumentStatus.PROCESSED
                && this.getStatus() != DocumentStatus.PROCESSED) {
            Collection<ReturnedInvoice> returnedInvoices =
                    RestoServiceLocator.get(DocumentsDao.class)
                            .getProcessedReturnedInvoicesByIncomingInvoice(getId());
            for (ReturnedInvoice returnedInvoice : returnedInvoices) {
                if (returnedInvoice.isInOpenPeriod()) {
                    DocumentService
                            .deleteIncomingDocument(returnedInvoice.getId(), returnedInvoice.getType());
                }
            }
        }
    }

    // Actual amounts are filled first, so the linked outgoing invoice copies complete values from
    // this invoice.
    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();

        autofillActualAmounts();
        fillActualAmountsInOutgoingInvoice();
    }

    // Collects stocked (non-service) items whose product reports checkIsNotInStoreMovement and
    // returns their names joined by ", "; an empty string means none were found.
    public String validateAdditionalExpensesItems() {
        Collection<String> services = items.stream()
                .filter(item -> !item.isAdditionalExpense() && item.getProduct().checkIsNotInStoreMovement())
                .map(item -> item.getProduct().getName())
                .collect(Collectors.toList());

        return String.join(", ", services);
    }

    // Service totals must equal the sum of the expense shares on the stocked items, both without
    // VAT and for VAT. Example: a VAT-deductible service line of 100 plus 20 VAT, with shares of
    // 40+8 and 60+12 on two goods, gives 100=100 and 20=20, so it passes. Without expense lines it
    // always returns true.
    public boolean validateAdditionalExpenses(){
        if (!hasAdditionalExpenses()) {
            return true;
        }

        BigDecimal servicesPriceSum = BigDecimal.ZERO;
        BigDecimal servicesNdsSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesNdsSum = BigDecimal.ZERO;
        for (IncomingInvoiceItem item : getItems()) {
            // Each service line is counted without VAT when its store has a VAT account, and at
            // its discounted sum with zero VAT otherwise, matching how doProcessPartially posts
            // it.
            boolean isVatDeductible = StoreUtil.getNdsAccount(item.getStore()) != null;
            if (item.isAdditionalExpense()) {
                servicesPriceSum = servicesPriceSum.add(isVatDeductible ? item.getSumWithoutNds() : item.getSumAfterDiscount());
                servicesNdsSum = servicesNdsSum.add(isVatDeductible ? item.getSumNds() : BigDecimal.ZERO);
            } else {
                additionalExpensesSum = additionalExpensesSum.add(DecimalUtils.guardNulls(item.getAdditionalExpenses()));
                additionalExpensesNdsSum = additionalExpensesNdsSum.add(DecimalUtils.guardNulls(item.getAdditionalExpensesNds()));
            }
        }

        return DecimalUtils.areEqual(servicesPriceSum, additionalExpensesSum)
                && DecimalUtils.areEqual(servicesNdsSum, additionalExpensesNdsSum);
    }

    // Recomputes every item's expense shares from scratch: all shares are zeroed, the service
    // lines are totalled, and those totals are spread over the stocked items. With no items or no
    // service lines it leaves every share at zero.
    public void updateAdditionalExpenses(boolean isVatDeductible) {
        resetAdditionalExpenses();
        if (getItems().isEmpty() || !this.hasAdditionalExpenses()) {
            return;
        }

        // partitioningBy always yields both keys, so expenses and costAffectedItems are lists even
        // when one of them is empty.
        Map<Boolean, List<IncomingInvoiceItem>> expensesByTrueMap =
                getItems().stream().collect(Collectors.partitioningBy(IncomingInvoiceItem::isAdditionalExpense));
        List<IncomingInvoiceItem> expenses = expensesByTrueMap.get(true);
        List<IncomingInvoiceItem> costAffectedItems = expensesByTrueMap.get(false);

        BigDecimal[] weights = new BigDecimal[costAffectedItems.size()];
        BigDecimal[] weightsByNds = new BigDecimal[costAffectedItems.size()];
        BigDecimal additionalExpensesSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesNdsSum = BigDecimal.ZERO;

        for (int i = 0; i < costAffectedItems.size(); i++) {
            IncomingInvoiceItem item = costAffectedItems.get(i);
            // Example: with isAdditionalExpensesBySum false, items of amount 2 and 3 get weights 2
            // and 3. With it true and VAT deductible, the weights are their sums without VAT.
            weights[i] = isAdditionalExpensesBySum()
                    ? isVatDeductible ? item.getSumWithoutNds() : item.getSumAfterDiscount()
                    : item.getAmount();
            // VAT shares are weighted by each item's own VAT, so items with zero VAT are given
            // weight zero in the VAT split.
            weightsByNds[i] = isVatDeductible ? item.getSumNds() : BigDecimal.ZERO;
        }

        for (IncomingInvoiceItem expense : expenses) {
            additionalExpensesSum = additionalExpensesSum.add(isVatDeductible ? expense.getSumWithoutNds() : expense.getSumAfterDiscount());
            additionalExpensesNdsSum = additionalExpensesNdsSum.add(isVatDeductible ? expense.getSumNds() : BigDecimal.ZERO);
        }

        // The results are indexed like costAffectedItems, so position i of each array belongs to
        // item i.
        BigDecimal[] distributions = DecimalUtils.distributeUniformly(weights, additionalExpensesSum);
        BigDecimal[] ndsDistributions = DecimalUtils.distributeUniformly(weightsByNds, additionalExpensesNdsSum);
        // Service lines never carry a share themselves; their cost is moved entirely onto the
        // stocked items.
        for (IncomingInvoiceItem item : expenses) {
            item.setAdditionalExpenses(BigDecimal.ZERO);
            item.setAdditionalExpensesNds(BigDecimal.ZERO);
        }

        for (int i = 0; i < costAffectedItems.size(); i++) {
            IncomingInvoiceItem item = costAffectedItems.get(i);
            item.setAdditionalExpenses(distributions[i]);
            item.setAdditionalExpensesNds(ndsDistributions[i]);
        }
    }

    // Zeroes the shares on every item, service lines included; updateAdditionalExpenses calls it
    // first so that old shares never survive a recalculation.
    public void resetAdditionalExpenses() {
        for (IncomingInvoiceItem item : getItems()) {
            item.setAdditionalExpenses(BigDecimal.ZERO);
            item.setAdditionalExpensesNds(BigDecimal.ZERO);
        }
    }

    public boolean hasAdditionalExpenses() {
        for (IncomingInvoiceItem item : getItems()) {
            if (item.isAdditionalExpense()) {
                return true;
            }
        }

        return false;
    }

    // Automatic mirror payments need the autopay property, two non-null invoices that are both
    // internal transfers, and both already processed; failing any of these returns false.
    public static boolean checkAutoPaymentEnabled(
            AbstractInvoiceDocument<?> invoice, AbstractInvoiceDocument<?> linkedInvoice) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (!restoProperties.getAutopayInternalTransfer()) {
            return false;
        }
        if (invoice == null || linkedInvoice == null){
            return false;
        }
        if ((!invoice.isInternalTransfer() || !linkedInvoice.isInternalTransfer())) {
            return false;
        }
        if (!DocumentHelper.isProcessed(linkedInvoice) || !DocumentHelper.isProcessed(invoice)) {
            return false;
        }
        return true;
    }

    // An invoice that has both flags only logs a warning and still runs both branches, so each
    // payment kind is created independently.
    private void updatePaymentTransactions() {
        if (isInternalTransfer() && getEmployeePassToAccount() != null) {
            LOG.warn.format("Internal transfer invoice cannot have employeePassToAccount set. Document: %s" , this);
        }
        if (isInternalTransfer()) {
            createInternalTransferPayments();
        }
        if (getEmployeePassToAccount() != null) {
            createToEmployeeAccountPayment();
        }
    }

    // Payments are created only when a linked outgoing invoice exists. Legal entities are compared
    // through each side's single department, and requireNonNull throws if either side has none.
    private void createInternalTransferPayments() {
        if (!isInternalTransfer()) {
            return;
        }
        // The current time is passed as the payment date for same-entity transfers.
        Date now = new Date();
        OutgoingInvoice linkedOutgoingInvoice = DocumentHelper.findLinkedInvoice(this);

        if (linkedOutgoingInvoice != null) {
            if (DocumentHelper.isSameJurPerson(Objects.requireNonNull(linkedOutgoingInvoice.getSingleDepartment()),
                    Objects.requireNonNull(getSingleDepartment()))) {
                DocumentHelper.autoPayInternalTransferSameJurPerson(this, linkedOutgoingInvoice, now);
            } else {
                DocumentHelper.autoPayInternalTransferDiffJurPerson(linkedOutgoingInvoice, this);
            }
        }
    }

    // Earlier automatic payments from the money-given-on-account account are deleted first, so
    // reprocessing replaces the employee payment rather than adding a second one.
    private void createToEmployeeAccountPayment() {
        List<AccountingTransaction> transactionsToDelete =
                Lists.newArrayList(DocumentHelper.getAutoPaymentTransactions(this))
                        .stream()
                        .filter(IncomingInvoice::isEmployeeAccountPayment)
                        .collect(Collectors.toList());
        RestoServiceLocator.get(EntityManager.class).deleteAll(transactionsToDelete);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Moves the item total, dated at the incoming date, from the money given to the employee
        // on account to the supplier's account. It is attached to this invoice, the single
        // department and the invoices cash-flow category.
        AccountingTransaction transaction = new AccountingTransaction(
                new TransactionSettings(
                        getDateIncoming(),
                        TransactionType.INVOICE_PAYMENT_AUTO,
                        new AccountingTransactionPart(
                                CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount(),
                                getEmployeePassToAccount()),
                        new AccountingTransactionPart(
                                CafeSetup.getCafe().getAccounts().getSuppliersAccount(),
                                getSupplier()),
                        DocumentHelper.calcItemSum(this)),
                this);
        transaction.setDepartment(getSingleDepartment());
        CashFlowCategory cashFlowCategory = em
                .get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES);
        transaction.setCashFlowCategory(cashFlowCategory);
        transaction.save();
    }

    // Recognises the automatic payments made from the money-given-on-account account, which are
    // the ones createToEmployeeAccountPayment owns and replaces.
    private static boolean isEmployeeAccountPayment(@org.jetbrains.annotations.NotNull AccountingTransaction at) {
        return at.getAccountFrom().equals(
                CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount());
    }

    // Appends a line numbered one past the current count, in the product's main unit for both
    // units. The price is derived from amount and sum, the VAT rate comes from the product, and
    // the sum without VAT is derived from the discounted sum.
    public IncomingInvoiceItem addItem(Product product, Store store, BigDecimal amount, BigDecimal sum) {
        BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);

        IncomingInvoiceItem item = new IncomingInvoiceItem(this, items.size() + 1, product, store, price, amount, sum, product.getMainUnit(),
                product.getMainUnit());

        item.setNdsPercent(ProductHelper.getVatPercent(product));

        item.setSumWithoutNds(StoreUtil.getSumWithoutNds(item.getSumAfterDiscount(), item.getNdsPercent()));
        item.recomputeAndUpdatePriceWithoutNds();

        items.add(item);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVOICE;
    }

    // Returns the validation result with flags telling why it failed: the price list itself is
    // invalid, a price is missing from the list, or a price deviates too far. Depending on action,
    // permission and the two warning flags, a deviation can instead be thrown as
    // CostPriceItemValidationException or ignored.
    public IncomingInvoicePricesValidationInfo validateInvoiceByPriceList(
            @Nullable SupplierPriceList supplierPriceList,
            @Nullable IndependentPriceList independentPriceList, boolean enableWarnings,
            boolean throwWarnings) {
        IncomingInvoicePricesValidationInfo validationInfo = new IncomingInvoicePricesValidationInfo();

        User supplier = getSupplier();

        if (supplierPriceList != null) {
            supplierPriceList.validate(validationInfo);
        }
        if (independentPriceList != null) {
            independentPriceList.validate(validationInfo);
        }

        // An invalid price list stops the check before any item is compared.
        if (validationInfo.isError()) {
            validationInfo.setPriceListValidationError(true);

            return validationInfo;
        }

        Corporation corporation = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
        // Prices are compared with VAT when the corporation includes VAT in prices, and without
        // VAT otherwise.
        boolean validateByPriceWithNds = corporation.getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE;

        // Each item reduces to (product, supplier product or product, container, price). The set
        // merges items whose four values are equal, so each distinct price is checked once.
        Collection<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices = getItems()
                .stream().map(item ->
                        Quartet.with(item.getProduct(),
                                item.getSupplierProduct() != null ? item.getSupplierProduct() : item.getProduct(),
                                item.getContainerId(),
                                validateByPriceWithNds ? item.getPrice() : item.getPriceWithoutNds()))
                .collect(Collectors.toSet());

        Map<Pair<Product, Product>, AbstractIncomingPriceListItem> productsPrices = Maps.newHashMap();
        Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> containerPrices = Maps.newHashMap();

        // A supplier entry for the native product in a real container is keyed by (product,
        // container); all others are keyed by (product, supplier product).
        if (supplierPriceList != null) {
            for (SupplierPriceListItem item : supplierPriceList.getItems()) {
                if (Objects.equals(item.getNativeProduct(), item.getSupplierProduct())
                        && !Objects.equals(item.getContainerId(), Guid.EMPTY)) {
                    containerPrices.put(Pair.with(item.getNativeProduct(), item.getContainerId()), item);
                } else {
                    productsPrices.put(Pair.with(item.getNativeProduct(), item.getSupplierProduct()), item);
                }
            }
        }

        // The presence check uses supplier entries only, because independent entries are merged
        // afterwards. It applies only when a supplier list exists and the supplier does not allow
        // goods outside it.
        if (supplierPriceList != null && supplier != null && !supplier.isAllowInvoiceIncomeNotInPriceList()
                && !isCostPriceExistInPriceListForItems(invoiceItemPrices, productsPrices, containerPrices)) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_price_not_in_pricelist));
            validationInfo.setPriceIsNotInPriceList(true);

            return validationInfo;
        }

        // putIfAbsent keeps supplier entries ahead of independent ones. An independent entry
        // without a container is keyed (product, product), which matches invoice items that have
        // no supplier product.
        if (independentPriceList != null) {
            for (IndependentPriceListItem item : independentPriceList.getItems()) {
                if (Objects.equals(item.getContainerId(), Guid.EMPTY)) {
                    Pair<Product, Product> productKey = Pair.with(item.getNativeProduct(), item.getNativeProduct());
                    productsPrices.putIfAbsent(productKey, item);
                } else {
                    Pair<Product, Guid> productContainerKey = Pair.with(item.getNativeProduct(), item.getContainerId());
                    containerPrices.putIfAbsent(productContainerKey, item);
                }
            }
        }

        // The deviation policy is the supplier's effective one for this list, or the corporation
        // default when there is no supplier.
        AllowableDeviationAction action = supplier == null
                ? CorporationService.getCorporation().getDefaultDeviationAction() :
                supplier.getDeviationActionEffective(supplierPriceList);

        Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> allNativeProductsPrices = Maps.newHashMap();
        allNativeProductsPrices.putAll(containerPrices);
        if (isCostPriceItemsValid(action, invoiceItemPrices, productsPrices, allNativeProductsPrices)) {
            return validationInfo;
        }

        // With a blocking policy, a permitted user gets a thrown warning when throwWarnings is
        // set, a flagged error when only warnings are enabled, and no error when warnings are
        // disabled. A user without the permission always gets the flagged error.
        if (action == AllowableDeviationAction.DISABLE || action == AllowableDeviationAction.DISABLE_GREATER) {
            if (TerminalSessionImpl.checkPermission(Permission.CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE)) {
                if (enableWarnings && throwWarnings) {
                    throw new CostPriceItemValidationException(RestoServerErrors.IncomingInvoice_deviated_price);
                } else if (enableWarnings) {
                    validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                    validationInfo.setPriceListDeviationExceed(true);
                }
                return validationInfo;
            } else {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                validationInfo.setPriceListDeviationExceed(true);
                return validationInfo;
            }
        }

        // NOTIFY only reports the deviation while warnings are enabled; with warnings disabled, or
        // under any other action, the invoice passes.
        if (action == AllowableDeviationAction.NOTIFY && enableWarnings) {
            if (throwWarnings) {
                throw new CostPriceItemValidationException(RestoServerErrors.IncomingInvoice_deviated_price);
            } else {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                validationInfo.setPriceListDeviationExceed(true);
                return validationInfo;
            }
        }

        return validationInfo;
    }

    // Returns false at the first item whose key is absent, and true when all are found or the
    // collection is empty. Keys follow the same container-or-supplier-product rule used to build
    // the maps.
    private static boolean isCostPriceExistInPriceListForItems(
            @org.jetbrains.annotations.NotNull Iterable<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices,
            @org.jetbrains.annotations.NotNull Map<Pair<Product, Product>, AbstractIncomingPriceListItem> supplierProductsPrices,
            @org.jetbrains.annotations.NotNull Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> nativeProductsPrices) {
        for (Quartet<Product, Product, Guid, BigDecimal> priceItem : invoiceItemPrices) {
            Product product = priceItem.getValue0();
            Product supplierProduct = priceItem.getValue1();
            Guid container = priceItem.getValue2();

            // Items of the native product in a container are looked up by container
            if (Objects.equals(product, supplierProduct) && !Objects.equals(container, Guid.EMPTY)) {
                if (!nativeProductsPrices.containsKey(Pair.with(product, container))) {
                    return false;
                }
            } else if (!supplierProductsPrices.containsKey(Pair.with(product, supplierProduct))) {
                return false;
            }
        }
        return true;
    }

    // Items without a matching price-list entry are not treated as deviations here; the result is
    // false at the first entry whose isDeviatedPrice reports the price as outside the allowed
    // range for action.
    private static boolean isCostPriceItemsValid(
            @org.jetbrains.annotations.NotNull AllowableDeviationAction action,
            @org.jetbrains.annotations.NotNull Collection<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices,
            @org.jetbrains.annotations.NotNull Map<Pair<Product, Product>, AbstractIncomingPriceListItem> productPrices,
            @org.jetbrains.annotations.NotNull Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> nativeProductsPrices) {
        for (Quartet<Product, Product, Guid, BigDecimal> priceItem : invoiceItemPrices) {
            Product product = priceItem.getValue0();
            Product supplierProduct = priceItem.getValue1();
            Guid container = priceItem.getValue2();
            BigDecimal price = priceItem.getValue3();

            AbstractIncomingPriceListItem item = Objects.equals(product, supplierProduct)
                    && !Objects.equals(container, Guid.EMPTY)
                    ? nativeProductsPrices.get(Pair.with(product, container))
                    : productPrices.get(Pair.with(product, supplierProduct));
            if (item != null && item.isDeviatedPrice(price, action)) {
                return false;
            }
        }
        return true;
    }

    // Splits the returns into closed-period and open-period ones by removing the closed ones from
    // the passed collection itself. Each group gets its own message line, the closed-period ones
    // first.
    @org.jetbrains.annotations.NotNull
    private static DisplayableException formLinkedDocsWarningException(
            @org.jetbrains.annotations.NotNull Collection<ReturnedInvoice> returnedInvoices) {

        Collection<ReturnedInvoice> docsInClosedPeriod = Lists.newArrayList();

        for (ReturnedInvoice returnedInvoice : returnedInvoices) {
            if (returnedInvoice != null && !returnedInvoice.isInOpenPeriod()) {
                docsInClosedPeriod.add(returnedInvoice);
            }
        }
        returnedInvoices.removeAll(docsInClosedPeriod);

        String warning = "";
        if (!docsInClosedPeriod.isEmpty()) {
            warning += LocalizationUtil.getMessage(
                    RestoServerErrors.IncomingInvoice_related_returns_are_in_closed_period,
                    toString(docsInClosedPeriod));
        }
        if (!returnedInvoices.isEmpty()) {
            if (!warning.isEmpty()) {
                warning += "\n";
            }
            warning += LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_related_returns_will_be_deleted,
                    toString(returnedInvoices));
        }

        return DisplayableException.build(null, true, warning, RestoServerErrors.IncomingInvoice_has_related_returns);
    }

    // Each document becomes a line starting with a newline, giving its number and its date in
    // DateUtils.DATE_FORMAT; an empty collection gives an empty string.
    private static String toString(Collection<? extends AbstractDocument> docs) {
        String result = "";
        for (AbstractDocument<?> doc : docs) {
            result += '\n'
                    + LocalizationUtil.getMessage(RestoServerResources.Document_n_from_date,
                            doc.getDocumentNumber(), DateUtils.DATE_FORMAT.format(doc.getDateIncoming()));
        }
        return result;
    }

    // The stored id wins. An internal transfer without it is looked up by
    // DocumentHelper.findLinkedInvoice and a warning is logged; other invoices return null.
    @Nullable
    public OutgoingInvoice getLinkedOutgoingInvoice() {
        if (internalOutgoingInvoiceId != null) {
            return (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, internalOutgoingInvoiceId);
        }

        if (isInternalTransfer()) {
            LOG.warn.format("Linked internalOutgoingInvoiceId is not set in %s", this);
            return DocumentHelper.findLinkedInvoice(this);
        }
        return null;
    }

    // Prefers the outgoing invoice instance the accessor currently holds for that id, so changes
    // are made to the copy being saved rather than a freshly loaded one.
    @Nullable
    private OutgoingInvoice getCurrentlyUpdatedLinkedOutgoingInvoice() {
        OutgoingInvoice linkedOutgoingInvoice = getLinkedOutgoingInvoice();
        if (linkedOutgoingInvoice == null) {
            return null;
        }
        CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor =
                RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
        return Util.guardNull(currentlyUpdatedInvoiceAccessor
                .tryGetOutgoingInvoice(linkedOutgoingInvoice.getId()), linkedOutgoingInvoice);
    }

    // In a chain, deleting this invoice sets a processed linked outgoing invoice back to NEW. This
    // invoice is registered with the accessor first, so that save can see which incoming invoice
    // is being changed.
    @Override
    protected void processDeletion() {
        super.processDeletion();
        if (ServerInstance.isChain()) {
            // deactivate in linked invoice
            OutgoingInvoice outgoingInvoice = getCurrentlyUpdatedLinkedOutgoingInvoice();
            if (outgoingInvoice != null && outgoingInvoice.getStatus() == DocumentStatus.PROCESSED) {
                CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor =
                        RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
                currentlyUpdatedInvoiceAccessor.setIncomingInvoice(this);

                LOG.info(String.format("Saving linked document with status NEW: %s", outgoingInvoice));
                outgoingInvoice.saveWithStatus(DocumentStatus.NEW);
            }
        }
    }

    private void fillActualAmountsInOutgoingInvoice() {
        // автоматически заполняем количество исходящей накладной по данным входящей
        if (EditionManager.INSTANCE.current().isChain() && isInternalTransfer()) {
            OutgoingInvoice linkedOutgoingInvoice = DocumentHelper.findLinkedInvoice(this);
            if (linkedOutgoingInvoice != null) {
                linkedOutgoingInvoice.fillActualAmountsFromIncomingInvoice(this);
            }
        }
    }

    /**
     * Заполняет поле actualAmount, равное полю amount, если оно было равно null.
     */
    public void autofillActualAmounts(){
        // Service lines are skipped, so their actual amount stays as it was.
        for (IncomingInvoiceItem item : items) {
            if (item.isAdditionalExpense()) {
                continue;
            }
            if (item.getActualAmount() == null) {
                item.setActualAmount(item.getAmount());
            }
        }
    }

    // After the base rounding, the actual amount is rounded with the amount strategy so it matches
    // the precision of amount; a null actual amount is left null.
    @Override
    protected void roundItem(IncomingInvoiceItem item) {
        super.roundItem(item);

        BigDecimal actualAmount = item.getActualAmount();
        if (actualAmount != null){
            item.setActualAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.round(actualAmount));
        }
    }

    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    public void setTransportInvoiceNumber(String transportInvoiceNumber) {
        this.transportInvoiceNumber = transportInvoiceNumber;
    }

    @Deprecated
    @Nullable
    public Guid getInternalOutgoingInvoiceId() {
        return internalOutgoingInvoiceId;
    }

    // Wrapped in updating/update so the change is tracked for persistence.
    @Deprecated
    public void setInternalOutgoingInvoiceId(@Nullable Guid internalOutgoingInvoiceId) {
        this.updating();
        this.internalOutgoingInvoiceId = internalOutgoingInvoiceId;
        this.update();
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    // Builds a new header from the incoming date, session, supplier and default store each time it
    // is called.
    @Override
    public IncomingInvoiceHeader getHeader() {
        return new IncomingInvoiceHeader(new DateTime(getDateIncoming()),
                getSessionId(),
                getSupplier(),
                getDefaultStore());
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    public boolean isAutomatic() {
        return automatic;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.automatic = automatic;
        update();
    }

    // The invoice is dated by its incoming date and not tied to an operational day.
    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    @Override
    protected boolean isStoreRequired() {
        return true;
    }

    public boolean isBoughtAtFront() {
        return this.boughtAtFront;
    }

    // Wrapped in updating/update like the other updatable flags.
    public void setBoughtAtFront(boolean boughtAtFront) {
        this.updating();
        this.boughtAtFront = boughtAtFront;
        this.update();
    }

    // Copies the producers of the old version's items onto this document, for items that keep
    // their identity.
    @Override
    public void restoreProducers(@Nullable IncomingInvoice oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        return DocumentProducerHelper.getItemsWithProducer(this);
    }

    public boolean isAdditionalExpensesBySum() {
        return isAdditionalExpensesBySum;
    }

    public void setIsAdditionalExpensesBySum(boolean isAdditionalExpensesBySum) {
        this.isAdditionalExpensesBySum = isAdditionalExpensesBySum;
    }
}
