/*
 * A stock-count document entity for one store, with a first-step and a second-step list of count
 * lines, surplus and shortage accounts, a current step number and a map of disassembled product
 * amounts. Processing groups the processable second-step lines by product and sums their amounts.
 * For each product it replaces any inventory event for the same store, product and date with a new
 * saved ProductInventoryEvent, then runs that event's rules. Undoing deletes this document's
 * events and, on full undo, cancels and deletes its penalty or bonus transactions. Validation
 * checks the accounts, the step range, the item types and ownership, and before processing also
 * checks amounts and requires at least one SAVE line.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.MapKeyType;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountTypeGroup;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentReprocessItemSet;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.InventoryDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.back.documents.UnableToProcessIncomingInventoryException;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.OperationInfoCommented;
import resto.back.employees.PenaltyOrBonusCancelEvent;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.store.dao.StoreEventsDao;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.event.BackEvents;
import resto.front.processing.IncomingInventoryHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

/**
 * Инвентаризация
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class IncomingInventory extends AbstractStoreDocument<IncomingInventoryItem>
        implements PartiallyProcessableDocument<IncomingInventoryItem, IncomingInventoryHeader>, ProducerDocument<IncomingInventory, IncomingInventoryItem> {

    /**
     * Used to log replaced duplicate events during processing and documents whose step is the
     * INVALID step.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Property descriptor whose name matches the store field below.
     */
    public static final Property<Store> STORE = new Property<Store>("store");

    /**
     * Second-step lines. They are kept in item-number order, and a line removed from this list is
     * deleted as an orphan when the document is saved.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "inventory")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type=SortType.COMPARATOR, comparator= DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<IncomingInventoryItem> items;

    /**
     * First-step lines, mapped and ordered the same way as items. They are never processed into
     * events here; only duplication and validation touch them.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "inventory")
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type=SortType.COMPARATOR, comparator= DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<IncomingInventoryFirstStepItem> itemsFirstStep;

    /**
     * Amount per product, stored in its own table keyed by product id. This class only exposes the
     * map through its getter.
     */
    @NotNull
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "IncomingInventory_DisassembledProduct",
            joinColumns = @JoinColumn(name = "inventory_id")
    )
    @MapKeyType(@Type(type = "resto.db.hibernate.type.ReferenceEntityType"))
    @MapKeyColumn(name = "product_id")
    @Column(name = "amount")
    @Fetch(FetchMode.SUBSELECT)
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> disassembledProducts = new HashMap<>();

    /**
     * May be null. createRecord and getAllStores both check for that before using it.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    /**
     * validate requires both accounts to be non-null and to belong to the INCOME_EXPENSES
     * account-type group.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;

    /**
     * Stored as the int from IncomingInventoryStep.getStep(). validate reports an error when it
     * lies outside 0 through values().length - 1, but only logs a warning when it equals the
     * INVALID step.
     */
    private int currentStep;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    protected Guid sessionId;

    /**
     * Only read by isBoundToOperationalDay.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Deprecated
    private Guid operationalDayId;

    /**
     * Boxed, so a loaded row may hold null. isAutomatic() treats null as false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    /**
     * When true, validateItemsBeforeProcessing replaces the base item checks with per-product
     * total and per-line actual-amount checks.
     */
    @DefaultBool(false)
    private boolean registerTurnover;

    /**
     * Boxed. isEditable() writes true into it when it is null.
     */
    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInventory() {
        itemsFirstStep = new ArrayList<IncomingInventoryFirstStepItem>();
        items = new ArrayList<IncomingInventoryItem>();
    }

    public IncomingInventory(@org.jetbrains.annotations.NotNull String documentNumber,
                             @org.jetbrains.annotations.NotNull Date dateIncoming,
                             @org.jetbrains.annotations.NotNull IncomingInventoryStep currentStep,
                             Store store,
                             Account accountSurplus,
                             Account accountShortage) {
        super(documentNumber, dateIncoming);
        this.store = store;
        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
        itemsFirstStep = new ArrayList<IncomingInventoryFirstStepItem>();
        items = new ArrayList<IncomingInventoryItem>();
        // Only the step's int value is kept, not the enum.
        this.currentStep = currentStep.getStep();
    }

    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(itemsFirstStep, items);
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    @org.jetbrains.annotations.NotNull
    public List<IncomingInventoryFirstStepItem> getItemsFirstStep() {

        return this.itemsFirstStep;
    }

    @Override
    public AbstractDocument<IncomingInventoryItem> duplicate(String newDocumentNumber) {
        // The base duplicate is cast back, which relies on it returning an IncomingInventory. The
        // step is then reset and the first-step lines are cleaned before the shared duplication
        // fill runs.
        final IncomingInventory inventory = (IncomingInventory) super.duplicate(newDocumentNumber);

        // Для дублированной инвентаризации делаем перерасчет первого шага
        inventory.setCurrentStep(0);
        // Drops RECALC and disassembled first-step lines from the copy and renumbers the rest from
        // 1 with their counts cleared.
        resetFirstStepItemsSettings(inventory.getItemsFirstStep());

        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(inventory);
    }

    private void resetFirstStepItemsSettings(List<IncomingInventoryFirstStepItem> firstStepItems) {
        if (!firstStepItems.isEmpty()) {
            int itemNumber = 1;
            final List<IncomingInventoryFirstStepItem> firstStepItemsCopy = Lists.newArrayList(firstStepItems);
            firstStepItemsCopy.sort(DocumentItem.NUM_COMPARATOR);
            for (IncomingInventoryFirstStepItem item : firstStepItemsCopy) {
                if (updateDuplicatedAbstractItem(item, itemNumber)) {
                    itemNumber++;
                } else {
                    firstStepItems.remove(item);
                }
            }
        }
    }

    @Override
    protected List<IncomingInventoryItem> getModifiableItems() {
        return items;
    }

    /**
     * Добавить позицию в документ инвентаризации
     * @param item позиция в документе
     */
    public void addItem(@org.jetbrains.annotations.NotNull IncomingInventoryItem item) {
        // Attaches an unowned line to this document. The assert only runs with assertions enabled,
        // and it rejects a line owned by another inventory. The line's number is left as it is.
        if (item.getInventory() == null) {
            item.setInventory(this);
        }
        assert item.getInventory() == this;
        items.add(item);
    }

    /**
     * Удалить позицию из документа
     * @param item позиция
     */
    public void deleteItem(IncomingInventoryItem item) {
        // Removing a line leaves a gap in the numbering, and the orphan-delete cascade removes the
        // row on save.
        assert item.getInventory() == this;
        items.remove(item);
    }

    /**
     * createItem numbers the line size + 1, so appending it keeps numbers matching list positions.
     */
    public IncomingInventoryItem addItem(Product product, BigDecimal amount) {
        IncomingInventoryItem item = createItem(product, amount);
        items.add(item);
        return item;
    }

    /**
     * Numbered size + 1 and appended, with status NEW, whereas second-step lines from createItem
     * start as SAVE.
     */
    public IncomingInventoryFirstStepItem addFirstStepItem(Product product, BigDecimal amount) {
        IncomingInventoryFirstStepItem newItem = new IncomingInventoryFirstStepItem(
                this,
                itemsFirstStep.size() + 1,
                0,
                product,
                product.getMainUnit(),
                BigDecimal.ZERO,
                amount,
                InventoryItemStatus.NEW,
                "");
        itemsFirstStep.add(newItem);
        return newItem;
    }

    /**
     * Добавить позицию документа инвентаризации в конец списка уже существующих позиций
     * такого же товара или, если таких позиций нет, то просто в конец списка
     * @param product товар
     * @param amount кол-во
     * @return только что добавленная позиция
     */
    public IncomingInventoryItem addOrderedItem(Product product, BigDecimal amount) {
        IncomingInventoryItem item = createItem(product, amount);
        addOrderedItem(item);
        return item;
    }

    /**
     * Inserts the line right after the first run of lines of the same product and renumbers
     * everything after it, assuming each num equals index + 1. Example: [A1, A2, B3] plus A finds
     * prev = A and cur = B at i = 2, so the new line becomes num 3 at index 2 and B becomes 4. If
     * the product's run ends the list, as in [B, A, A], or the list has fewer than two lines,
     * nothing matches and the line is appended.
     */
    public void addOrderedItem(IncomingInventoryItem item) {
        if (item.getInventory() == null) {
            item.setInventory(this);
        }
        assert item.getInventory() == this;
        final Product product = item.getProduct();
        for (int i = 1; i < items.size(); i++) {
            final Product prevProduct = items.get(i - 1).getProduct();
            final Product curProduct = items.get(i).getProduct();
            if (product.equals(prevProduct) && !product.equals(curProduct)) {
                // i is a 0-based index, so the inserted line takes number i + 1.
                item.setNum(i + 1);
                items.add(i, item);
                for (int j = i + 1; j < items.size(); j++) {
                    items.get(j).setNum(j + 1);
                }
                return;
            }
        }
        // таких позиций нет
        item.setNum(items.size() + 1);
        // Overwrites the size + 1 number createItem gave, because the line may have been created
        // before other lines were added.
        items.add(item);
    }

    /**
     * Builds a line without adding it to the list. Its number assumes the caller will append it.
     */
    public IncomingInventoryItem createItem(Product product, BigDecimal amount) {
        return new IncomingInventoryItem(this,
                items.size() + 1, 0, product, product.getMainUnit(), BigDecimal.ZERO, amount, InventoryItemStatus.SAVE, "");
    }

    @org.jetbrains.annotations.NotNull
    public Iterable<IncomingInventoryItem> getItemsToBeProcessed() {
        // Only lines accepted by SHOULD_BE_PROCESSED_PREDICATE take part in processing, totals,
        // the date-conflict check and comment items.
        return Functions.filter(items, AbstractIncomingInventoryItem.SHOULD_BE_PROCESSED_PREDICATE);
    }

    public Store getStore() {
        return store;
    }

    public Map<Product, BigDecimal> getDisassembledProducts() {
        return disassembledProducts;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    @Override
    protected void doProcessPartially(Collection itemsToProcess) {
        // itemsToProcess is first reduced to a product set, and the map is then rebuilt from every
        // processable line of those products. So a product's event always carries the total over
        // all its lines, not only the changed ones.
        Map<Product, Pair<BigDecimal, IncomingInventoryItem>> prodMap = getProductToAmountMap(getItemProducts(itemsToProcess));

        for (Map.Entry<Product, Pair<BigDecimal, IncomingInventoryItem>> entry : prodMap.entrySet()) {
            Product product = entry.getKey();
            BigDecimal requiredBalance = entry.getValue().getLeft();
            IncomingInventoryItem item = entry.getValue().getRight();

            // удаляем все существующие события для данного склада, товара и даты:
            Collection<ProductInventoryEvent> existingEvents = RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(
                    product, store, IntervalCriteria.point(getDateIncoming())
            );
            // Loops over a copy so that deleting events cannot disturb the collection the DAO
            // returned. Any event for the same store, product and date is replaced, even one
            // created by another inventory.
            for (ProductInventoryEvent existingEvent : Lists.newArrayList(existingEvents)) {
                LOG.warn.format("When processing %s: deleting duplicate ProductInventoryEvent for same store/product/date: %s, created by %s[%s]{%s}",
                        this,
                        existingEvent,
                        IncomingInventory.class.getSimpleName(),
                        existingEvent.getInventoryId(),
                        existingEvent.getInventoryNumber());
                // The old event's effects are undone before the row is deleted.
                existingEvent.undoProcess();
                existingEvent.delete();
            }

            // создаем новое:
            ProductInventoryEvent event = new ProductInventoryEvent(this, item, product, requiredBalance);
            // The event is saved before its rules are processed.
            event.save();
            event.processRules();
        }
    }

    /**
     * Duplicate products collapse, so each product is handled once however many lines it has.
     */
    private static Set<Product> getItemProducts(Collection<IncomingInventoryItem> itemsToProcess) {
        final Set<Product> products = Sets.newHashSetWithExpectedSize(itemsToProcess.size());
        for (IncomingInventoryItem item : itemsToProcess) {
            products.add(item.getProduct());
        }
        return products;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, Pair<BigDecimal, IncomingInventoryItem>> getProductToAmountMap(@Nullable Set<Product> includedProducts) {
        final Map<Product, Pair<BigDecimal, IncomingInventoryItem>> prodMap
                = Maps.newHashMapWithExpectedSize(items.size());
        for (IncomingInventoryItem item : getItemsToBeProcessed()) {
            final Product product = item.getProduct();

            if (includedProducts != null && !includedProducts.contains(product)) continue;

            final BigDecimal amount = item.getAmount();
            if (prodMap.containsKey(product)) {
                final Pair<BigDecimal, IncomingInventoryItem> pair = prodMap.get(product);
                final BigDecimal totalAmount = pair.getLeft().add(amount);
                final IncomingInventoryItem chosenItem = item.getNum() < pair.getRight().getNum() ? item : pair.getRight();
                prodMap.put(product, Pair.of(totalAmount, chosenItem));
            } else {
                prodMap.put(product, Pair.of(amount, item));
            }
        }
        return prodMap;
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        final IncomingInventory inventory = (IncomingInventory) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument)
                && Objects.equals(getStore(), inventory.getStore())
                && Objects.equals(getAccountSurplus(), inventory.getAccountSurplus())
                && Objects.equals(getAccountShortage(), inventory.getAccountShortage())
                && Objects.equals(getSessionId(), inventory.getSessionId());
    }

    /**
     * Lines count as the same when product, producer, status and amount match. Amounts are
     * compared with DecimalUtils.areEqual rather than BigDecimal.equals.
     */
    protected boolean areItemsEquivalent(IncomingInventoryItem item, IncomingInventoryItem oldItem) {
        return Objects.equals(item.getProduct(), oldItem.getProduct())
                && Objects.equals(item.getProducer(), oldItem.getProducer())
                && item.getStatus() == oldItem.getStatus()
                && DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount());
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        if (newStatus != DocumentStatus.PROCESSED) return;

        // Builds the window [rounded date, rounded date + 1 minute), which includes its lower end.
        DateTime dateTime = EmployeeAttendanceEntry.roundDate(new DateTime(getDateIncoming()));
        IntervalCriteria<Date> intervalCriteria = IntervalCriteria.betweenIncludingLower(
                dateTime.toDate(), dateTime.plusMinutes(1).toDate()
        );
        // For each processable line, finding an inventory event for the same product and store in
        // the window that belongs to another inventory throws at once, naming the other document.
        // Events of this document are allowed.
        for (IncomingInventoryItem item : getItemsToBeProcessed()) {
            Collection<ProductInventoryEvent> events = RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(
                    item.getProduct(), store, intervalCriteria
            );
            for (ProductInventoryEvent event : events) {
                if (!getId().equals(event.getInventoryId())) {
                    IncomingInventory inventory = RestoServiceLocator.get(EntityManager.class).get(
                            IncomingInventory.class, event.getInventoryId()
                    );
                    throw UnableToProcessIncomingInventoryException.build(
                        item.getProduct(), store, intervalCriteria, this, inventory
                    );
                }
            }
        }
    }

    @Override
    protected DocumentReprocessItemSet getPartiallyReprocessItemSet(ProcessableDocument oldDocument) {
        final DocumentReprocessItemSet<IncomingInventoryItem> itemSet = super.getPartiallyReprocessItemSet(oldDocument);
        Set<IncomingInventoryItem> allItems = Sets.newHashSetWithExpectedSize(
                itemSet.getItemsToProcess().size() + itemSet.getItemsToUnprocess().size()
        );
        allItems.addAll(itemSet.getItemsToProcess());
        allItems.addAll(itemSet.getItemsToUnprocess());

        return DocumentReprocessItemSet.newInstance(allItems, allItems);
    }

    @Override
    protected void doUndoProcessPartially(Collection itemsToUnprocess) {
        final Set<Product> products = getItemProducts(itemsToUnprocess);
        for (ProductInventoryEvent event : getInventoryEvents()
                .toArray(new ProductInventoryEvent[getInventoryEvents().size()]))
        {
            if (products.contains(event.getProduct())) {
                event.undoProcess();
                event.delete();
            }
        }
    }

    @Override
    protected void doUndoProcess() {
        undoPenalties();

        for ( ProductInventoryEvent event : getInventoryEvents()
                .toArray(new ProductInventoryEvent[getInventoryEvents().size()])) {
            event.undoProcess();
            event.delete();
        }
    }

    /**
     * Отменяет транзакции начисления/списания баллов, созданные при обработке данной инвентаризации
     */
    protected void undoPenalties() {
        Collection<PenaltyOrBonusTransaction> penalties = new HashSet<>();
        for (AccountingTransaction transaction
                : RestoServiceLocator.get(TransactionsDao.class).getByDocument(this)) {
            if (transaction instanceof PenaltyOrBonusTransaction) {
                PenaltyOrBonusTransaction penaltyTransaction = (PenaltyOrBonusTransaction) transaction;
                OperationInfoCommented operationInfoCommented = new OperationInfoCommented(
                        TerminalSessionImpl.getOperationInfo(),
                        LocalizationUtil.getMessage(RestoServerErrors.IncomingInventory_unprocessing)
                );
                BackEvents.firePenaltyOrBonusCanceled(penaltyTransaction, operationInfoCommented);
                new PenaltyOrBonusCancelEvent(penaltyTransaction, operationInfoCommented).save();
                penalties.add(penaltyTransaction);
            }
        }
        RestoServiceLocator.get(EntityManager.class).deleteAll(penalties);
    }

    /**
     * Events linked to this document, as opposed to the product, store and date lookups used
     * elsewhere.
     */
    private Collection<ProductInventoryEvent> getInventoryEvents() {
        return RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(this);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVENTORY;
    }

    /**
     * Same effect as deleteItem but without the ownership assert.
     */
    public void removeItem(IncomingInventoryItem item) {
        items.remove(item);
    }

    @Override
    public InventoryDocumentListRecord createRecord() {
        final InventoryDocumentListRecord aRecord = new InventoryDocumentListRecord();
        // Copies the common document fields first, then adds the inventory fields. The store is
        // skipped when it is null.
        aRecord.copyFrom(super.createRecord());
        if (getStore() != null) {
            aRecord.setStoreFrom(getStore());
        }
        aRecord.setAccountShortage(accountShortage);
        aRecord.setAccountSurplus(accountSurplus);
        aRecord.setAutomatic(isAutomatic());
        return aRecord;
    }

    /**
     * Thin wrapper that gives second-step lines the same duplication reset as first-step lines.
     */
    protected boolean updateDuplicatedItem(IncomingInventoryItem item, int itemNumber) {
        return updateDuplicatedAbstractItem(item, itemNumber);
    }

    /**
     * Returns false, meaning the caller should drop the line, for RECALC or disassembled lines.
     * Any other line is renumbered, has its recalculation number, quantities, turnover and
     * recalculation date cleared, and is set to NEW.
     */
    private boolean updateDuplicatedAbstractItem(AbstractIncomingInventoryItem item, int itemNumber) {
        if (item.getStatus() == InventoryItemStatus.RECALC) {
            return false;
        }

        if (item.isDisassembled()) {
            return false;
        }

        item.setNum(itemNumber);
        item.setRecalculationNumber(0);
        item.setCount(BigDecimal.ZERO);
        item.setAmount(BigDecimal.ZERO);
        item.setCurrentActualAmount(BigDecimal.ZERO);
        item.setTurnover(null);
        item.setRecalculationDate(null);
        item.setStatus(InventoryItemStatus.NEW);

        return true;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) throws RestoException {
        validateAccount(info, accountSurplus);
        validateAccount(info, getAccountShortage());
        // Only logs a warning and adds no error, so the document stays processable.
        if (currentStep == IncomingInventoryStep.INVALID.getStep()) {
            // незаполненный текущий шаг: только предупреждение, документ остаётся обрабатываемым
            LOG.warn.format("Current step should not be 0: %s", this);
        } else if (currentStep < 0 || currentStep > IncomingInventoryStep.values().length - 1) {
            info.error(String.format(
                    "Invalid current step %d: must be between %d and %d inclusive",
                    currentStep, 1, IncomingInventoryStep.values().length - 1));
        }

        for (AbstractIncomingInventoryItem item : items) {
            // Uses exact class equality, so a subclass instance in either list is reported as the
            // wrong step type.
            if (item.getClass().equals(IncomingInventoryItem.class)) {
                IncomingInventoryItem secondStepItem = (IncomingInventoryItem) item;
                if (!Objects.equals(secondStepItem.getInventory(), this)) {
                    info.error("Illegal inventory in item " + item.getId() + ": "
                            + secondStepItem.getInventory(), null);
                }
            } else {
                info.error("Not second step item: " + item, null);
            }
        }

        for (AbstractIncomingInventoryItem item : itemsFirstStep) {
            if (item.getClass().equals(IncomingInventoryFirstStepItem.class)) {
                IncomingInventoryFirstStepItem firstStepItem = (IncomingInventoryFirstStepItem) item;
                if (!Objects.equals(firstStepItem.getInventory(), this)) {
                    info.error("Illegal inventory in item " + item.getId() + ": "
                            + firstStepItem.getInventory(), null);
                }
            } else {
                info.error("Not first step item: " + item, null);
            }
        }

        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    protected List<IncomingInventoryItem> getCommentItems() {
        return Lists.newArrayList(getItemsToBeProcessed());
    }

    /**
     * A null account, or one whose type is outside the INCOME_EXPENSES group, adds an error to
     * info.
     */
    private static void validateAccount(ValidationInfo info, Account account) {
        if (account == null) {
            info.error("accountShortage == null", null);
        } else if (account.getType().getGroup() != AccountTypeGroup.INCOME_EXPENSES) {
            info.error("Only income/expenses account can be used as inventory shortage/surplus accounts: "
                    + account, null);
        }
    }

    /**
     * Возвращает текущий шаг обработки документа инвентаризации
     * @return шаг
     */
    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Действительные корректировки по этому документу.
     * @return полученные корректировки
     */
    public Collection<ProductInventoryCorrection> getInventoryCorrections() {
        // Must be called inside the executor context, which this line asserts. It gathers the
        // correction transactions of every event of this document.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        List<ProductInventoryCorrection> result = Lists.newArrayList();
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        for (ProductInventoryEvent e : getInventoryEvents()) {
            result.addAll(transactionsDao.getByInventoryEvent(e));
        }
        return result;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setAccountSurplus(Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    public void setAccountShortage(Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // Replaces the store with its mapped counterpart.
        store = storesMapping.getNewStore(store);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
        // Returns an empty set when no store is set.
        final Set<Store> stores = Sets.newHashSet();
        if (store != null) {
            stores.add(store);
        }
        return stores;
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public IncomingInventoryHeader getHeader(){
        return new IncomingInventoryHeader(this);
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
        // The change is wrapped in updating() and update(), as in setEditable.
        updating();
        isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        // A null flag is written back as true through setEditable, so this getter can change the
        // entity.
        if (editable == null) {
            setEditable(true);
        }
        return editable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        updating();
        editable = isEditable;
        update();
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // Bound exactly when the deprecated operational-day id is set.
        return operationalDayId != null;
    }

    public boolean isRegisterTurnover() {
        return registerTurnover;
    }

    public void setRegisterTurnover(boolean registerTurnover) {
        this.registerTurnover = registerTurnover;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    protected ValidationInfo validateItemsBeforeProcessing() {
        ValidationInfo validationInfo;
        // With registerTurnover, the base check is replaced by a per-product check that totals are
        // not negative and a per-line check of the current actual amount. In either branch, a
        // document with no SAVE line gets an error.
        if (registerTurnover) {
            validationInfo = validateTotalAmountsNotNegative();
            Iterable<IncomingInventoryItem> itemsToBeProcessed = getItemsToBeProcessed();
            for (IncomingInventoryItem incomingInventoryItem : itemsToBeProcessed) {
                incomingInventoryItem.validateCurrentActualAmountNotNegative(validationInfo);
            }
        } else {
            validationInfo = super.validateItemsBeforeProcessing();
        }

        if (!hasSavedItems()) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInventory_hasno_saved_items));
        }

        return validationInfo;
    }

    private boolean hasSavedItems() {
        return items.stream().anyMatch(item -> item.getStatus() == InventoryItemStatus.SAVE);
    }

    /**
     * Проверяет, что общая сумма <b>по каждому из товар</b> не отрицательная
     * @return результат валидации
     */
    @org.jetbrains.annotations.NotNull
    private SimpleValidationInfo validateTotalAmountsNotNegative() {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        // Passing null covers all products. One localized error is added per product whose summed
        // amount is negative.
        getProductToAmountMap(null).entrySet().stream()
                .filter(entry -> DecimalUtils.isNotNullAndNegative(entry.getValue().getLeft()))
                .forEach(entry -> validationInfo.error((LocalizationUtil.getMessage(
                        RestoServerErrors.IncomingInventory_negative_product_amount, entry.getKey().getName()))
                ));
        return validationInfo;
    }

    protected void roundItem(IncomingInventoryItem item) {
        // Automatic documents keep 9 decimal places and round away from zero. For example
        // 1.0000000001 becomes 1.000000001. Other documents use the base rounding.
        if (isAutomatic()) {
            final BigDecimal amount = item.getAmount();
            item.setAmount(amount.setScale(9, BigDecimal.ROUND_UP));
        } else {
            super.roundItem(item);
        }
    }

    /**
     * Восстановить информацию по производителям в позициях документа
     *
     * @param oldDocument старый документ
     */
    public void restoreProducers(@Nullable IncomingInventory oldDocument) throws IllegalArgumentException {
        // Delegates to DocumentProducerHelper to carry producer data over from the old document,
        // which may be null.
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Map<Guid, WithProducer> getItemsWithProducer() {
        // Delegates to DocumentProducerHelper, which builds the map of lines with producer data
        // keyed by Guid.
        return DocumentProducerHelper.getItemsWithProducer(this);
    }
}
