/*
 * A menu-change document whose items set product prices and menu inclusion per department,
 * starting at the document's date. Processing turns each item into one price-list entry per
 * department and inserts them into the shared PriceListTable. Undo deletes every entry the DAO
 * reports for this document. Reprocessing compares those entries with the new items by price-list
 * key. Before a user save, onBeforeUserSave runs period, schedule-overlap, same-day, backdating,
 * item-consistency and permission checks, then defers to the base document. The nested loader
 * decides how the cached entity is written, using delete plus save once the item count passes a
 * configured threshold.
 */
package resto.chain.menu;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.ProcessableDocument;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.TaxCategory;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTableItem;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.DateBeforePeriodStartException;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationContext;
import resto.validate.ValidationInfo;
import resto.validate.ValidationWarning;

/**
 * Acts as its own time-table key: getKey returns this, and the validity interval runs from
 * dateIncoming (exposed as dateFrom) to dateTo.
 */
@Entity
@RootCachedEntity(loader = TreeMenuChangeDocument.DocumentDateToLoader.class)
@AccessType("field")
public class TreeMenuChangeDocument extends ProcessableDocument<TreeMenuChangeDocumentItem> implements KeyedTimeTableItem<TreeMenuChangeDocument> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final int MAX_LINES_IN_LOG = 50;
    private static final int MAX_SPAM = 10;
    /**
     * Optional short label, read and written only through its accessors.
     */
    @DefaultNull
    @Nullable
    private String shortName;
    /**
     * Loaded eagerly and kept ordered by item number. With DELETE_ORPHAN, an item removed from
     * this list is deleted when the document is saved, so mergeItems and similar edits take effect
     * through this list alone.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<TreeMenuChangeDocumentItem> items;
    /**
     * Nullable in memory, with a database default of false. Every check uses Boolean.TRUE.equals,
     * so null behaves like false. When true, processing also cancels earlier unscheduled entries
     * for the document's departments, and doProcess rejects it on a scheduled document.
     */
    @DefaultBool(false)
    private Boolean deletePreviousMenu;
    /**
     * Stored as XML in a single column. Null means the document is unscheduled; a non-null value
     * turns on the schedule-intersection check and takes part in header equality and same-day
     * matching.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "TreeMenuChangeDocument"), @Parameter(name = "fieldName",
                    value = "schedule")}
    )
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;
    /**
     * End of validity. Every constructor starts it at DateUtils.MAX_DATE, which createRecord
     * treats as open-ended. Displayed values are one calendar day earlier than the stored one.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo;

    /**
     * No-argument constructor for the persistence layer; it sets up the same empty item list and
     * open-ended dateTo as the public constructors.
     */
    protected TreeMenuChangeDocument() {
        this.items = new ArrayList();
        this.dateTo = DateUtils.MAX_DATE;
    }

    /**
     * The base class stores the number and applied-from date; the document starts with no items
     * and no end date.
     */
    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull String documentNumber,
                                  @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(documentNumber, appliedFromDate);
        this.items = new ArrayList();
        this.dateTo = DateUtils.MAX_DATE;
    }

    /**
     * Same as the constructor above, but with a caller-supplied id.
     */
    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull Guid id,
                                  @org.jetbrains.annotations.NotNull String documentNumber,
                                  @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(id, documentNumber, appliedFromDate);
        this.items = new ArrayList();
        this.dateTo = DateUtils.MAX_DATE;
    }

    /**
     * Builds the list row: included departments, schedule name, and an end date shown one day
     * before dateTo (null when open-ended). For example, a dateTo at the start of day N is shown
     * as day N-1. The base row's fields are copied in after the departments are set.
     */
    public AbstractDocumentListRecord createRecord() {
        Date aRecordDateTo = DateUtils.MAX_DATE.equals(this.dateTo)
                ? null
                : DateUtils.toDate(DateUtils.toLocalDate(this.dateTo).minusDays(1L));
        MenuChangeDocumentListRecord aRecord =
                new MenuChangeDocumentListRecord(this.getIncludedDepartments(), aRecordDateTo,
                        this.getSchedule() == null ? null : this.getSchedule().getName());
        aRecord.copyFrom(super.createRecord());
        // LinkedHashSet drops repeated "name(num)" strings and keeps first-seen order. A product
        // listed twice, for example in two sizes, appears once in the summary.
        Set<String> products = new LinkedHashSet();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            String productInfo = String.format("%s(%s)", item.getProduct().getName(), item.getProduct().getNum());
            if (!products.contains(productInfo)) {
                products.add(productInfo);
            }
        }

        // Entries are joined with ", ", giving a summary such as "Soup(12), Tea(7)".
        aRecord.setDocumentSummary(Joiner.on(", ").join(products));
        return aRecord;
    }

    /**
     * The cast assumes oldDocument is null or another TreeMenuChangeDocument. Checks run in a
     * fixed order, and any failing check throws before the base class sees the save.
     */
    public void onBeforeUserSave(@Nullable AbstractDocument oldDocument, @Nullable DocumentStatus newStatus) {
        // The same-day and period/schedule checks apply only when the document is being processed
        // now.
        if (newStatus == DocumentStatus.PROCESSED) {
            this.assertNoDocumentWithSameDate();
            this.assertIsInPeriodAndHaveNoScheduleIntersections((TreeMenuChangeDocument) oldDocument);
        }

        // The backdating check is skipped only when an existing draft is saved and stays
        // unprocessed.
        if (newStatus == DocumentStatus.PROCESSED || oldDocument == null ||
                oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            this.assertNoChangesBeforeToday((TreeMenuChangeDocument) oldDocument);
        }

        this.assertItemsWithoutCategoryAndRoundingDownService();
        assertProcessTreeMenuChangeDocumentsPermission(oldDocument, newStatus);
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    /**
     * Rejects the two predefined rounding products outright. For every other item, the
     * include-for-category map must agree with the price map: an included category needs a price,
     * and an excluded one must have none. A category that appears only in the price map is not
     * looked at here.
     */
    private void assertItemsWithoutCategoryAndRoundingDownService() {
        for (TreeMenuChangeDocumentItem item : this.getItems()) {
            Product product = item.getProduct();
            if (Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()) ||
                    Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
                throw DisplayableException
                        .message(RestoServerErrors.TreeMenuChangeDocument_RoundingServiceFeeException, new Object[0])
                        .format("Rounding down service included in menu: %s", new Object[]{product});
            }

            // The exception is unchecked, so throwing inside the lambda aborts the whole loop and
            // the save.
            item.getIncludeForCategories().forEach((category, included) -> {
                String categoryName = category.getName();
                if (included) {
                    if (!item.getPricesForCategories().containsKey(category)) {
                        throw DisplayableException.message(
                                RestoServerErrors.TreeMenuChangeDocument_CategoryWithoutPriceException,
                                new Object[]{product, categoryName}).format(
                                "Item included in menu but price for category is not set: item %s, category %s",
                                new Object[]{product, categoryName});
                    }
                } else if (item.getPricesForCategories().containsKey(category)) {
                    throw DisplayableException.message(
                            RestoServerErrors.TreeMenuChangeDocument_PriceWithoutCategoryException,
                            new Object[]{product, categoryName}).format(
                            "Item is not included in menu but price for category is set: item %s, category %s",
                            new Object[]{product, categoryName});
                }

            });
        }

    }

    /**
     * The permission is needed when a document becomes processed or when a processed one is
     * changed. Calls made with no terminal user skip the check.
     */
    private static void assertProcessTreeMenuChangeDocumentsPermission(@Nullable Document<?> oldDocument,
                                                                       @Nullable DocumentStatus newStatus) {
        if ((newStatus == DocumentStatus.PROCESSED ||
                (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED)) &&
                TerminalSessionImpl.getUserSafe() != null) {
            PermissionHelper.checkPermission(Permission.CAN_PROCESS_MENU_ORDERS);
        }

    }

    /**
     * A dateFrom inside the open period only needs the schedule-overlap check. A new document
     * outside the period is rejected by assertDateInPeriod. An existing one outside the period may
     * be saved unchanged, but its dateTo is always checked against the period start.
     */
    private void assertIsInPeriodAndHaveNoScheduleIntersections(@Nullable TreeMenuChangeDocument oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.isInPeriod(this.getDateFrom())) {
            this.assertNoScheduleIntersections();
        } else if (oldDocument == null) {
            em.assertDateInPeriod(this.getDateFrom());
        } else {
            // The limit is the later of the two period starts, so the stricter one applies.
            Date periodStart = DateUtils.max(em.getPeriodStartDate(), em.getClientPeriodStartDate());
            // Both the old and the new start dates are checked only when the header or the items
            // actually changed.
            if (!this.areDocumentHeadersEqual(oldDocument) || !this.areItemCollectionsEquivalent(oldDocument)) {
                DateBeforePeriodStartException
                        .assertDate("client", periodStart, oldDocument.getDateFrom(), oldDocument,
                                RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                                new Object[]{oldDocument.getDocumentNumber(),
                                        DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom())});
                DateBeforePeriodStartException.assertDate("client", periodStart, this.getDateFrom(), this,
                        RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                        new Object[]{this.getDocumentNumber(), DateUtils.DATE_FORMAT.format(this.getDateFrom())});
            }

            DateBeforePeriodStartException
                    .assertDate("client", periodStart, this.getDateTo(), oldDocument,
                            RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                            new Object[]{oldDocument.getDocumentNumber(),
                                    DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom())});
        }
    }

    /**
     * Runs only for scheduled documents, and only when the current validation context has warnings
     * enabled. It asks the price-list table which existing entries conflict with this document's
     * would-be entries on dateFrom. Any conflict aborts the save with a single
     * TimeTableIntersectionException listing one line per conflicting pair.
     */
    private void assertNoScheduleIntersections() {
        ValidationContext validationContext = ServiceMethodCaller.getValidationContext();
        if (this.getSchedule() != null && validationContext.isEnableWarnings()) {
            Collection<PriceListItem> newPriceListItems = this.itemsToPriceListItems();
            Map<PriceListItem, Collection<PriceListItem>> conflicts =
                    PriceListTable.getInstance().findConflictingItems(
                            ConflictAwareTimeTable.SearchMode.CURRENT_EXCLUDING, this.getDateFrom(),
                            newPriceListItems);
            if (!conflicts.isEmpty()) {
                List<String> details = new ArrayList();
                // Counts new entries, not lines. The loop stops after the 101st new entry, but
                // each of those entries can still add several lines.
                int count = 0;

                for (Map.Entry<PriceListItem, Collection<PriceListItem>> conflictEntry : conflicts.entrySet()) {
                    PriceListItem newItem = conflictEntry.getKey();
                    for (PriceListItem existingItem : conflictEntry.getValue()) {
                        StringBuilder detail = new StringBuilder();
                        // Department names are prefixed only in the chain edition, where entries
                        // for several departments can conflict.
                        if (EditionManager.getInstance().current().isChain()) {
                            detail.append(newItem.getDepartment().getName());
                            detail.append(": ");
                        }

                        PeriodScheduleInfo oldSchedule = existingItem.getSchedule();
                        PeriodScheduleInfo newSchedule = newItem.getSchedule();
                        // A conflict involving an entry without a schedule is reported as an
                        // internal RestoException rather than a user message.
                        if (oldSchedule == null) {
                            throw RestoException
                                    .format("Document was not scheduled: %s, for item key %s",
                                            new Object[]{this, newItem.getKey()});
                        }

                        if (newSchedule == null) {
                            throw RestoException
                                    .format("Document was not scheduled: %s, for item key %s",
                                            new Object[]{this, newItem.getKey()});
                        }

                        detail.append(LocalizationUtil.getMessage(
                                RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionItem, new Object[]{
                                        newItem.getProduct().getName(), newItem.getProduct().getNum(),
                                        existingItem.getDocumentNumber(),
                                        DateUtils.DATE_FORMAT.format(existingItem.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(existingItem.getDateTo()),
                                        newSchedule.formatShort(), oldSchedule.formatShort()}));
                        details.add(detail.toString());
                    }

                    if (++count > 100) {
                        break;
                    }
                }

                // Sorting makes the order of the lines independent of the conflict map's iteration
                // order.
                Collections.sort(details);
                String message =
                        LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionDescription) +
                                '\n' + LocalizationUtil
                                .getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionHeader) +
                                '\n' + Joiner.on('\n').join(details);

                throw new TimeTableIntersectionException(
                        RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionCaption, true, message);
            }
        }
    }

    /**
     * Skipped when the caller suppresses the TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST warning.
     * Start dates are checked against the start of today, and end dates against the end of today.
     * The old document's start is checked only if something changed, the new start only for a new
     * or changed document, and both end dates whenever they exist.
     */
    private void assertNoChangesBeforeToday(@Nullable TreeMenuChangeDocument oldDocument) {
        if (!ServiceMethodCaller.getValidationContext().getSuppressWarnings()
                .contains(ValidationWarning.TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST)) {
            Date today = DateUtils.toStartOfTheDay(new Date());
            // Despite its name, this holds the end of the current day, computed from today's
            // start.
            Date tomorrow = DateUtils.toEndOfTheDay(today);
            boolean oldDocumentChanged = oldDocument != null && (
                    !this.areDocumentHeadersEqual(oldDocument) ||
                            !this.areItemCollectionsEquivalent(oldDocument));
            if (oldDocumentChanged) {
                DateBeforePeriodStartException
                        .assertDate("today", today, oldDocument.getDateFrom(), oldDocument,
                                RestoServerErrors.MenuChange_cannot_save_backdated,
                                new Object[]{getDocumentNumber(),
                                        DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(today)});
            }

            if (oldDocument == null || oldDocumentChanged) {
                DateBeforePeriodStartException
                        .assertDate("today", today, this.getDateFrom(), this,
                                RestoServerErrors.MenuChange_cannot_save_backdated,
                                new Object[]{this.getDocumentNumber(), DateUtils.DATE_FORMAT.format(this.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(this.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(today)});
            }

            if (oldDocument != null) {
                DateBeforePeriodStartException
                        .assertDate("tomorrow", tomorrow, oldDocument.getDateTo(), oldDocument,
                                RestoServerErrors.MenuChange_cannot_save_backdated,
                                new Object[]{oldDocument.getDocumentNumber(),
                                        DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                                        formatInclusiveDate(oldDocument.getDateTo()), formatInclusiveDate(tomorrow)});
            }

            DateBeforePeriodStartException
                    .assertDate("tomorrow", tomorrow, this.getDateTo(), this,
                            RestoServerErrors.MenuChange_cannot_save_backdated,
                            new Object[]{this.getDocumentNumber(),
                                    DateUtils.DATE_FORMAT.format(this.getDateFrom()),
                                    formatInclusiveDate(this.getDateTo()), formatInclusiveDate(tomorrow)});
        }
    }

    /**
     * Moves an exclusive end date back one calendar day before formatting, so it shows the last
     * day covered. The time of day is dropped by the conversion to LocalDate.
     */
    private static String formatInclusiveDate(@org.jetbrains.annotations.NotNull Date date) {
        Date inclusiveDate = DateUtils.toDate(DateUtils.toLocalDate(date).minusDays(1L));
        return DateUtils.DATE_FORMAT.format(inclusiveDate);
    }

    /**
     * Inserts one entry per item per department. When deletePreviousMenu is set, it then adds a
     * cancelling entry for each earlier menu entry that this document does not re-price itself.
     */
    protected void doProcess() {
        Collection<PriceListItem> newPriceListItems = this.itemsToPriceListItems();
        Iterator newItemIterator = newPriceListItems.iterator();

        while (newItemIterator.hasNext()) {
            PriceListItem newItem = (PriceListItem) newItemIterator.next();
            // New entries go in first, so the lookup below can already see them.
            PriceListTable.getInstance().insertItem(newItem, true);
        }

        if (Boolean.TRUE.equals(this.deletePreviousMenu)) {
            if (this.schedule != null) {
                throw RestoException
                        .format("Cannot delete previous menu for scheduled document: %s", new Object[]{this});
            }

            // Departments come from all items, including those that only exclude products.
            Set<DepartmentEntity> documentDepartments = this.getDepartments();
            Map<PriceListItemKey, PriceListItem> priceListItems =
                    PriceListTable.getInstance().getAllByDate(this.getDateIncoming());

            for (PriceListItem item : priceListItems.values()) {
                // The strict before() test leaves out entries dated on the document's own date,
                // including the ones just inserted. Scheduled entries and other departments are
                // never cancelled.
                if (item.getDateFrom().before(this.getDateIncoming()) && !item.isScheduled() &&
                        documentDepartments.contains(item.getDepartment())) {
                    PriceListItem cancellingItem = this.newCancellingPriceListItem(item);
                    PriceListTable.getInstance().insertItem(cancellingItem, true);
                }
            }
        }

    }

    /**
     * Reconciles the entries this document produced with its new items, keyed by PriceListItemKey.
     * A matching existing entry is rebuilt and updated, an entry whose key disappeared is deleted,
     * and each key left without an entry is inserted. Unless the class is being force-loaded,
     * dateTo must lie in the open period.
     */
    protected void doReprocess(ProcessableDocument oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (!AllEntityLoaders.isForceLoadClass(TreeMenuChangeDocument.class)) {
            em.assertDateInPeriod(this.dateTo);
        }

        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> oldDocumentItems =
                ((TreeMenuChangeDocument) oldDocument).itemsToPriceListItemKeysMap();
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> newDocumentItems = this.itemsToPriceListItemKeysMap();
        // The loop works on a copy of the DAO result, so table changes made inside it do not
        // affect the iteration.
        Collection<PriceListItem> existingItems = Lists.newArrayList(dao.getBy(this));
        Iterator iterator = existingItems.iterator();

        PriceListItemKey key;
        PriceListItem newItem;
        while (iterator.hasNext()) {
            PriceListItem existingItem = (PriceListItem) iterator.next();
            key = existingItem.getKey();
            if (newDocumentItems.containsKey(key)) {
                newItem = this.newPriceListItem(newDocumentItems.get(key),
                        key.getDepartment());
                // Reusing the id and created info makes the update overwrite the same row instead
                // of adding a second entry.
                newItem.setId(existingItem.getId());
                newItem.setCreatedInfo(existingItem.getCreatedInfo());
                // Removing the key leaves only keys that had no loaded entry for the second loop.
                newDocumentItems.remove(key);
                table.insertOrUpdateItem(newItem, true);
            } else {
                table.deleteItem(existingItem.getId(), false);
            }
        }

        iterator = newDocumentItems.keySet().iterator();

        while (iterator.hasNext()) {
            key = (PriceListItemKey) iterator.next();
            TreeMenuChangeDocumentItem newDocumentItem =
                    newDocumentItems.get(key);
            TreeMenuChangeDocumentItem oldDocumentItem =
                    oldDocumentItems.get(key);
            // A key the old document never had is simply new.
            if (oldDocumentItem == null) {
                newItem = this.newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            } else if (!this.areItemsEquivalent(newDocumentItem, oldDocumentItem)) {
                LOG.warn.format(
                        "Attempt to update document item may fail: no corresponding PriceListItem loaded. Period start: [%tF], document: %s, new item: %s, old item: %s",
                        new Object[]{em.getPeriodStartDate(), this, newDocumentItem, oldDocumentItem});
                newItem = this.newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            } else if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                        "Not updating PriceListItem for document's item before period start [%tF]: %s %s",
                        em.getPeriodStartDate(), this, newDocumentItem));
            }
        }

    }

    /**
     * Partial reprocessing is refused when either version uses deletePreviousMenu, because the
     * cancelling entries depend on the whole document, or when the headers differ.
     */
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        return !Boolean.TRUE.equals(this.getDeletePreviousMenu()) &&
                !Boolean.TRUE.equals(((TreeMenuChangeDocument) oldDocument).getDeletePreviousMenu()) &&
                this.areDocumentHeadersEqual(oldDocument);
    }

    /**
     * Extends the base header comparison with deletePreviousMenu and the schedule, so changing
     * either counts as a header change. Objects.equals treats two nulls as equal.
     */
    protected boolean areDocumentHeadersEqual(ProcessableDocument oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;
        return super.areDocumentHeadersEqual(that) &&
                Objects.equals(this.getDeletePreviousMenu(), that.getDeletePreviousMenu()) &&
                Objects.equals(this.getSchedule(), that.getSchedule());
    }

    /**
     * Compares every item field that feeds a price-list entry, plus departments and cooking place
     * type. The base price goes through DecimalUtils.areEqual rather than equals; the category
     * maps use map equality.
     */
    protected boolean areItemsEquivalent(TreeMenuChangeDocumentItem newItem, TreeMenuChangeDocumentItem oldItem) {
        return Objects.equals(newItem.getDepartments(), oldItem.getDepartments()) &&
                Objects.equals(newItem.getProduct(), oldItem.getProduct()) &&
                Objects.equals(newItem.getProductSize(), oldItem.getProductSize()) &&
                Objects.equals(newItem.isIncluding(), oldItem.isIncluding()) &&
                DecimalUtils.areEqual(newItem.getNewPrice(), oldItem.getNewPrice()) &&
                Objects.equals(newItem.getTaxCategory(), oldItem.getTaxCategory()) &&
                Objects.equals(newItem.getCookingPlaceType(), oldItem.getCookingPlaceType()) &&
                Objects.equals(newItem.isDishOfDay(), oldItem.isDishOfDay()) &&
                Objects.equals(newItem.isFlyerProgram(), oldItem.isFlyerProgram()) &&
                Objects.equals(newItem.getPricesForCategories(), oldItem.getPricesForCategories()) &&
                Objects.equals(newItem.getIncludeForCategories(), oldItem.getIncludeForCategories());
    }

    /**
     * Order-insensitive: items are matched by their item key and then compared pairwise. Differing
     * sizes or key sets return false early. Maps.uniqueIndex throws IllegalArgumentException if
     * two items in one document share a key.
     */
    protected boolean areItemCollectionsEquivalent(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;
        if (this.getItems().size() != that.getItems().size()) {
            return false;
        } else {
            Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> newItems =
                    Maps.uniqueIndex(this.getItems(), item -> {
                        return item.getKey();
                    });
            Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> oldItems =
                    Maps.uniqueIndex(that.getItems(), item -> {
                        return item.getKey();
                    });
            if (!newItems.keySet().equals(oldItems.keySet())) {
                return false;
            } else {
                return newItems.entrySet().stream().allMatch(newEntry -> {
                    return this.areItemsEquivalent(newEntry.getValue(),
                            oldItems.get(newEntry.getKey()));
                });
            }
        }
    }

    /**
     * Outside the chain edition there is a single department. Items without one receive it here
     * before the base save runs.
     */
    protected void processSaveOrUpdate() {
        if (!EditionManager.INSTANCE.current().isChain()) {
            DepartmentEntity rmsDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();
            Iterator itemIterator = this.getItems().iterator();

            while (itemIterator.hasNext()) {
                TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
                item.setDepartmentIfNull(rmsDepartment);
            }
        }

        super.processSaveOrUpdate();
    }

    /**
     * Snapshot of one item for one department, owned by this document and dated at its incoming
     * date. Reprocessing recreates entries through this same method.
     */
    private PriceListItem newPriceListItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item,
                                           @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        return new PriceListItem(this, this.getDateIncoming(), department, item.getProduct(),
                item.getProductSize(), item.getNewPrice(), item.isIncluding(), item.getPricesForCategories(),
                item.getIncludeForCategories(), item.getTaxCategory(), item.isDishOfDay(), item.isFlyerProgram());
    }

    /**
     * Copies an existing entry but with including set to false, dated at this document's date.
     * Like regular entries, it is created with this document as its owner.
     */
    private PriceListItem newCancellingPriceListItem(PriceListItem item) {
        return new PriceListItem(this, this.getDateIncoming(), item.getDepartment(),
                item.getProduct(), item.getProductSize(), item.getPrice(), false, item.getPricesForCategories(),
                item.getIncludeForCategories(), item.getTaxCategory(), item.isDishOfDay(), item.isFlyerProgram());
    }

    /**
     * Deletes every entry the DAO lists for this document, iterating over a copy while the table
     * is modified.
     */
    protected void doUndoProcess() {
        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);
        Iterator itemIterator = Lists.newArrayList(dao.getBy(this)).iterator();

        while (itemIterator.hasNext()) {
            PriceListItem item = (PriceListItem) itemIterator.next();
            table.deleteItem(item.getId(), false);
        }

    }

    public DocumentType getType() {
        return DocumentType.MENU_CHANGE;
    }

    /**
     * Returns the live list, so changes made by callers go straight into the persisted collection.
     */
    protected List<TreeMenuChangeDocumentItem> getModifiableItems() {
        return this.items;
    }

    /**
     * Appends the item as given, without assigning it a number.
     */
    public void addItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item) {
        this.items.add(item);
    }

    /**
     * Delegates with the default product size.
     */
    public TreeMenuChangeDocumentItem addItem(Set<DepartmentEntity> departments, Product product, BigDecimal newPrice,
                                              CookingPlaceType cookingPlaceType, boolean including) {
        return this.addItem(departments, product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, newPrice,
                cookingPlaceType, including);
    }

    /**
     * Delegates with the tax category switched off.
     */
    public TreeMenuChangeDocumentItem addItem(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments,
                                              @org.jetbrains.annotations.NotNull Product product,
                                              @Nullable ProductSize productSize,
                                              BigDecimal newPrice,
                                              CookingPlaceType cookingPlaceType, boolean including) {
        return this.addItem(departments, product, productSize, newPrice, CachedSwitchable.disabled(null),
                cookingPlaceType, including);
    }

    /**
     * The new item is numbered one past the current list size. For example, with two items in the
     * list it gets number 3.
     */
    public TreeMenuChangeDocumentItem addItem(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments,
                                              @org.jetbrains.annotations.NotNull Product product,
                                              @Nullable ProductSize productSize,
                                              BigDecimal newPrice,
                                              @org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory,
                                              CookingPlaceType cookingPlaceType, boolean including) {
        TreeMenuChangeDocumentItem item =
                new TreeMenuChangeDocumentItem(this, this.items.size() + 1, departments, product, productSize);
        item.setCookingPlaceType(cookingPlaceType);
        item.setNewPrice(newPrice);
        item.setTaxCategory(taxCategory);
        item.setIncluding(including);
        this.items.add(item);
        return item;
    }

    /**
     * Uses a key that compares every item field except departments, so items differing only by
     * department are merged.
     */
    public void mergeItems() {
        this.mergeItems(TreeMenuChangeDocumentItem.AllFieldsExcludeDepartmentKey::new);
    }

    /**
     * Groups items by classifier in ascending number order; the LinkedHashMap keeps groups in
     * order of first appearance. Groups are then renumbered from 0. Example: items 1 to 3 where
     * items 1 and 3 are identical, with departments {A} and {B}. Item 1 becomes number 0 with {A,
     * B}, item 2 becomes number 1, and item 3 is removed.
     */
    public <TKey extends TreeMenuChangeDocumentItemMerged> void mergeItems(
            Function<TreeMenuChangeDocumentItem, TKey> classifier) {
        Map<TKey, List<TreeMenuChangeDocumentItem>> identicalItemsMap = (Map) this.items.stream()
                .sorted(Comparator.comparingInt(TreeMenuChangeDocumentItem::getNum))
                .collect(Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.toList()));
        Set<TreeMenuChangeDocumentItem> itemsToRemove = new HashSet();
        int num = 0;

        // Identical items are collapsed into the first one, which collects the departments of all of them
        for (List<TreeMenuChangeDocumentItem> identicalItems : identicalItemsMap.values()) {
            if (identicalItems.size() > 1) {
                identicalItems.get(0).setNum(num++);
                identicalItems.get(0).setDepartments((Set) identicalItems.stream().flatMap((item) -> {
                    return item.getDepartments().stream();
                }).collect(Collectors.toSet()));
                itemsToRemove.addAll(identicalItems.subList(1, identicalItems.size()));
            } else {
                Iterables.getOnlyElement(identicalItems).setNum(num++);
            }
        }

        // Dropped items become orphans and are deleted on the next save.
        this.items.removeAll(itemsToRemove);
    }

    /**
     * Without the tax-category module licensed, the copy's items lose their tax categories.
     */
    public AbstractDocument<TreeMenuChangeDocumentItem> duplicate(String newDocumentNumber) {
        TreeMenuChangeDocument document = (TreeMenuChangeDocument) super.duplicate(newDocumentNumber);
        if (!LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue())) {
            Iterator itemIterator = document.getItems().iterator();

            while (itemIterator.hasNext()) {
                TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
                item.setTaxCategory(CachedSwitchable.disabled(null));
            }
        }

        return document;
    }

    /**
     * A new set holding the union of all items' departments, whether or not each item includes its
     * product.
     */
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments = (Set) this.items.stream().flatMap((item) -> {
            return item.getDepartments().stream();
        }).collect(Collectors.toSet());
        return departments;
    }

    @Nullable
    public String getShortName() {
        return this.shortName;
    }

    public void setShortName(@Nullable String shortName) {
        this.shortName = shortName;
    }

    public Boolean getDeletePreviousMenu() {
        return this.deletePreviousMenu;
    }

    public void setDeletePreviousMenu(Boolean deletePreviousMenu) {
        this.deletePreviousMenu = deletePreviousMenu;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return this.schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleInfo schedule) {
        this.schedule = schedule;
    }

    /**
     * The time-table start is stored in the base class's dateIncoming field.
     */
    @org.jetbrains.annotations.NotNull
    public Date getDateFrom() {
        return this.dateIncoming;
    }

    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        this.dateIncoming = DateUtils.copyDateNotNull(dateFrom);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return this.dateTo;
    }

    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    /**
     * Keeps the earlier of the current dateTo and the argument. From an open-ended MAX_DATE it
     * sets the new value; it never moves dateTo later.
     */
    public void extendDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        this.setDateTo(Ordering.natural().min(this.getDateToLimit(), newDateTo));
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    public DateInterval getDateInterval() {
        // Spans dateIncoming to the raw, stored dateTo.
        return new DateInterval(this.dateIncoming, this.dateTo);
    }

    @Deprecated
    public OperationInfo getCreatedInfo() {
        return new OperationInfo(this.getDateCreated(), this.getUserCreated());
    }

    @Deprecated
    public OperationInfo getModifiedInfo() {
        return new OperationInfo(this.getDateModified(), this.getUserModified());
    }

    /**
     * True exactly when a schedule is set.
     */
    public boolean isScheduled() {
        return this.getSchedule() != null;
    }

    @Deprecated
    public TreeMenuChangeDocument getKey() {
        return this;
    }

    /**
     * The limit is the document's own dateTo, so extendDateTo is bounded by it.
     */
    @org.jetbrains.annotations.NotNull
    public Date getDateToLimit() {
        return this.getDateTo();
    }

    /**
     * An item counts if it includes its product, or if both of its category maps are non-empty.
     * Since && binds tighter than ||, an item with including=false, one category entry and one
     * category price adds its departments.
     */
    public Set<DepartmentEntity> getIncludedDepartments() {
        Set<DepartmentEntity> result = new HashSet();
        Iterator itemIterator = this.getItems().iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            boolean isIncluded = item.isIncluding() || !item.getIncludeForCategories().isEmpty() &&
                    !item.getPricesForCategories().isEmpty();
            if (isIncluded) {
                result.addAll(item.getDepartments());
            }
        }

        return result;
    }

    /**
     * Runs the shared time-table date validation first. Then every item-and-department pair must
     * map to a distinct price-list key. The multiset records each repeat, so a key seen three
     * times appears twice in the single error. Each item is also validated by itself.
     */
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        TimeTableItem.validateDates(this, info);
        Set<PriceListItemKey> uniqueKeys = new HashSet(this.items.size());
        Multiset<PriceListItemKey> duplicates = HashMultiset.create();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            Iterator departmentIterator = item.getDepartments().iterator();

            while (departmentIterator.hasNext()) {
                DepartmentEntity department = (DepartmentEntity) departmentIterator.next();
                PriceListItemKey key = item.getPriceListItemKey(department);
                if (!uniqueKeys.add(key)) {
                    duplicates.add(key);
                }
            }

            item.validate(info);
        }

        if (!duplicates.isEmpty()) {
            info.error(String.format("Multiple items with the same key found: %s", duplicates));
        }

    }

    /**
     * Looks at cached documents other than this one that fall on the same business day, have an
     * equal schedule (two nulls match) and are already processed. If this document deletes the
     * previous menu, any such document is an immediate error. Otherwise only overlapping
     * department-and-product keys, ignoring size, are collected and reported in one error.
     */
    public void assertNoDocumentWithSameDate() {
        AsyncEntityManager entityManager = RestoServiceLocator.get(AsyncEntityManager.class);
        Collection<TreeMenuChangeDocument> documents = entityManager.getAllCached(TreeMenuChangeDocument.class);
        Map<DepartmentEntity, Set<Product>> departmentToProducts = new HashMap();
        Set<PriceListItemKey> newDocumentKeys = this.itemsToPriceListItemKeysIgnoringSize();
        Iterator documentIterator = documents.iterator();

        while (documentIterator.hasNext()) {
            TreeMenuChangeDocument oldDocument = (TreeMenuChangeDocument) documentIterator.next();
            if (!oldDocument.getId().equals(this.getId()) &&
                    oldDocument.getBizDay().equals(this.getBizDay()) &&
                    Objects.equals(oldDocument.getSchedule(), this.getSchedule()) &&
                    oldDocument.getStatus() == DocumentStatus.PROCESSED) {
                if (Boolean.TRUE.equals(this.deletePreviousMenu)) {
                    throw DisplayableException.message(RestoServerErrors.ErrorMenuChangeDocAlreadyExists, new Object[0])
                            .messageBody(oldDocument.getDocumentNumber()).cause(null);
                }

                Set<PriceListItemKey> oldDocumentKeys = oldDocument.itemsToPriceListItemKeysIgnoringSize();
                // retainAll works on the freshly built set, leaving the other document untouched.
                oldDocumentKeys.retainAll(newDocumentKeys);
                // At most 50 overlapping keys are taken from each conflicting document.
                oldDocumentKeys.stream().limit(50L).forEach((key) -> {
                    ((Set) ((Map) departmentToProducts).computeIfAbsent(key.getDepartment(), (unused) -> {
                        return new HashSet();
                    })).add(key.getProduct());
                });
            }
        }

        if (!departmentToProducts.isEmpty()) {
            // Builds one line per department in the form "Department: Product1, Product2".
            String errors = departmentToProducts.entrySet().stream().map((entry) -> {
                String prefix = entry.getKey().getName() + ": ";
                return entry.getValue().stream().map(LocalizableNamePersistedEntity::getName)
                        .collect(Collectors.joining(", ", prefix, ""));
            }).collect(Collectors.joining("\n"));
            List<String> departmentNames =
                    (List) departmentToProducts.keySet().stream().map(CorporatedEntity::getName)
                            .collect(Collectors.toList());
            throw DisplayableException.message(RestoServerErrors.MenuChange_exists_for_departmentdate,
                            new Object[]{departmentNames, DateUtils.DATE_FORMAT.format(this.getBizDay().toDate())})
                    .messageBody(errors).format(
                            "There are one or more another processed documents on %tF which define prices for: %s",
                            new Object[]{this.getBizDay().toDate(),
                                    CollectionsUtil.abbreviate(10, departmentToProducts.keySet())});
        }

    }

    /**
     * One entry per item per department. An item with no departments adds none.
     */
    @org.jetbrains.annotations.NotNull
    private Collection<PriceListItem> itemsToPriceListItems() {
        List<PriceListItem> result = new ArrayList();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            item.getDepartments().forEach((dep) -> {
                result.add(this.newPriceListItem(item, dep));
            });
        }

        return result;
    }

    /**
     * With size ignored, two sizes of one product in the same department collapse into a single
     * key.
     */
    @org.jetbrains.annotations.NotNull
    private Set<PriceListItemKey> itemsToPriceListItemKeysIgnoringSize() {
        Set<PriceListItemKey> result = new HashSet();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            item.getDepartments().forEach((dep) -> {
                result.add(item.getPriceListItemKeyIgnoringSize(dep));
            });
        }

        return result;
    }

    /**
     * Items are keyed per department. When two items share a key, the later one replaces the
     * earlier, which validate reports as a duplicate.
     */
    @org.jetbrains.annotations.NotNull
    public Map<PriceListItemKey, TreeMenuChangeDocumentItem> itemsToPriceListItemKeysMap() {
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> result = new HashMap();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            TreeMenuChangeDocumentItem item = (TreeMenuChangeDocumentItem) itemIterator.next();
            item.getDepartments().stream().map(item::getPriceListItemKey).forEach((key) -> {
                TreeMenuChangeDocumentItem previous = result.put(key, item);
            });
        }

        return result;
    }

    public static class DocumentDateToLoader extends TimestampedEntityLoader {
        public DocumentDateToLoader() {
            super(TimeTableItem.class,
                    TimeTableItem.DATE_TO, TimeTableItem.FUNCTION_DATE_TO,
                    true, false);
        }

        /**
         * Every change to this document asks for a revision update, whatever the backup or
         * revision maps hold.
         */
        @org.jetbrains.annotations.NotNull
        public RevisionIncrementMode getRevisionIncrementMode(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity,
                                                              ByValue<TreeMenuChangeDocument> backup,
                                                              @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                              @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            return RevisionIncrementMode.NEED_UPDATE;
        }

        /**
         * The threshold comes from RestoProperties. For example, with a threshold of 500, a
         * document with 501 items is deleted and saved again, while one with 500 items takes the
         * normal update.
         */
        public void update(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity) {
            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            int threshold = properties.getFlushDeleteAndSaveOnUpdateThreshold();
            // Large documents are rewritten via delete + save instead of an in-place update
            if (entity.getItemsCount() > threshold) {
                TreeMenuChangeDocument.LOG.debug
                        .format("TreeMenuChangeDocument will be updated via delete + save operation. Total number of items exceed threshold. Items: %d, threshold: %d, document: %s",
                                new Object[]{entity.getItemsCount(), threshold, entity});
                this.delete(entity);
                this.save(entity);
            } else {
                super.update(entity);
            }

        }

        /**
         * Bridge from the generic signature. Any entity that is not a TreeMenuChangeDocument fails
         * the cast.
         */
        @Override
        public void update(@org.jetbrains.annotations.NotNull CachedEntity entity) {
            this.update((TreeMenuChangeDocument) entity);
        }

        /**
         * Bridge for the generic revision callback; it casts the entity and forwards it with the
         * same maps.
         */
        @Override
        @org.jetbrains.annotations.NotNull
        public RevisionIncrementMode getRevisionIncrementMode(@org.jetbrains.annotations.NotNull CachedEntity entity,
                                                              ByValue backup,
                                                              @org.jetbrains.annotations.NotNull LoggingMultiMap revisionKeepOld,
                                                              @org.jetbrains.annotations.NotNull LoggingMultiMap revisionResetToZero) {
            return this.getRevisionIncrementMode((TreeMenuChangeDocument) entity, backup, revisionKeepOld,
                    revisionResetToZero);
        }

        /**
         * Overload for resto.db.Entity, with the same cast-and-forward behaviour.
         */
        public void update(@org.jetbrains.annotations.NotNull resto.db.Entity entity) {
            this.update((TreeMenuChangeDocument) entity);
        }
    }
}
