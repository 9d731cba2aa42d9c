/*
 * Provides the remote "menu" service operations. They compute which menu entries a set of edits
 * would add, change or delete against the current price list, manage menu templates, and turn a
 * template into processed menu change documents. Templates are checked for repeated product/size
 * rows before they are saved, restored or expanded into documents. createMenuChangeDocuments reads
 * processed documents starting on the new start date and on the new end date, then trims or
 * removes their items that the template overrides and copies the sizes the template lacks. It also
 * builds extra documents that carry older prices past the new document's end, saves the corrected
 * old documents, saves the new document as processed, and finally numbers and saves the extra
 * documents.
 */
package resto.chain.menu;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductsService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;

/**
 * Верхнеуровневый интерфейс сервиса меню.
 */
@RemoteService(name = "menu")
public class MenuService {

    /**
     * Used only in createMenuChangeDocuments, and each call there is guarded by isDebugEnabled so
     * message strings are formatted only when debug logging is on.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Вычисление списка изменений
     *
     * @return Список изменений, сгруппированных по типу изменения и подразделению
     */
    @Op
    @UsesDB
    public static Map<MenuOrder, Collection<MenuOrderItem>> getMenuOrders(@Arg("changed") @NotNull Collection<MenuChangeField> changed,
                                                                          @Arg("date") @NotNull Date date,
                                                                          @Arg("category") @Nullable ClientPriceCategory category) {
        // Rejects repeated department/product/size keys before any lookup, because each field is
        // matched to the price list on its own and two fields for one key would produce
        // conflicting orders.
        validateChangedItems(changed);

        // Groups order items under a MenuOrder made of the change type and department; asMap at
        // the end turns this into one collection per group.
        Multimap<MenuOrder, MenuOrderItem> result = ArrayListMultimap.create();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        // Подразделения, для которых берется прайслист
        List<DepartmentEntity> departments = new ArrayList<>();
        // A chain edition compares prices across every non-deleted department; any other edition
        // uses only the department returned by getRmsDepartment.
        if (EditionManager.INSTANCE.current().isChain()) {
            Collection<Department> allDepartments = em.getAllNotDeletedCopy(Department.class);
            departments.addAll(allDepartments);
        } else {
            DepartmentEntity rmDepartment = replicationDao.getRmsDepartment();
            departments.add(rmDepartment);
        }

        // Текущий прайслист
        Map<PriceListItemKey, List<PriceListItem>> priceListItems =
                ProductsService.getPriceListItems(date, date, departments, false);

        // Each field is matched by department, product and size with a null last key part, the
        // same key shape that validateChangedItems checks for duplicates.
        for (MenuChangeField field : changed) {
            List<PriceListItem> priceList = priceListItems.get(new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null));

            boolean wasIncluded;
            BigDecimal originalPrice = null;
            // A null list means the product had no price list entry on that date, so it counts as
            // not included before.
            if (priceList != null) {
                // More than one price list entry for a product, size and department on one date is
                // treated as an inconsistent price list and aborts the whole calculation.
                if (priceList.size() != 1) {
                    throw RestoException.format("Size of price list for [date=%s, product=%s, department=%s] must be 1 but was %d",
                            DateUtils.DATETIME_FORMAT.format(date), field.getProduct(), field.getDepartment(), priceList.size());
                }
                PriceListItem originalListItem = priceList.get(0);
                // With no category the base price is compared; otherwise the category's price is
                // used, and a missing category price makes the item count as not included (see the
                // next check).
                if (category == null) {
                    originalPrice = originalListItem.getPrice();
                } else {
                    originalPrice = originalListItem.getPricesForCategories().get(category);
                }
                wasIncluded = originalListItem.isIncluded() && originalPrice != null;
            } else {
                wasIncluded = false;
            }

            // Decision table: now included with a price but not before gives ADDED; included both
            // times with different prices gives CHANGED; included before but now excluded or
            // without a price gives DELETED; anything else adds nothing. Example: original 100
            // included and field 120 included gives CHANGED with 120; field excluded gives DELETED
            // with 100.
            if (field.isIncluded() && field.getPrice() != null) {
                if (!wasIncluded) {
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.ADDED, field.getDepartment());
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                } else if (!DecimalUtils.areEqual(field.getPrice(), originalPrice)) {
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.CHANGED, field.getDepartment());
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                }
            } else {
                if (wasIncluded) {
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.DELETED, field.getDepartment());
                    // DELETED items carry the original price because the field itself may have no
                    // price.
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), originalPrice));
                }
            }
        }
        // Only groups that got at least one item appear, so an empty input or one with no
        // differences yields an empty map.
        return result.asMap();
    }

    /**
     * Throws on the first repeated key in iteration order. The set is sized to the input so it
     * does not grow while filling. Duplicate detection relies on PriceListItemKey equality.
     */
    private static void validateChangedItems(Collection<MenuChangeField> changed) {
        Set<PriceListItemKey> includedItems = Sets.newHashSetWithExpectedSize(changed.size());
        for (MenuChangeField field : changed) {
            PriceListItemKey key = new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null);
            if (includedItems.contains(key)) {
                throw RestoException.format("Duplicate items found for %s", key);
            }
            includedItems.add(key);
        }
    }

    /**
     * Признак того, ограничены ли права на редактирование меню по подразделениям
     *
     * @return true если ограничены
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean isLimitMenuRightsByDepartments() {
        // Reads a server property only, so the operation runs without a transaction and sends no
        // entity updates.
        return RestoServiceLocator.get(RestoProperties.class).isLimitMenuRightsByDepartments();
    }

    /**
     * Validation and the lookup of the existing template run outside a transaction, and only the
     * save and the user stamp run inside runTransacted. A template with duplicate rows therefore
     * throws before anything is written.
     */
    @Op
    @NotTransacted
    public static void saveOrUpdateMenuTemplate(@Arg("menuTemplate") @NotNull ByValue<MenuTemplate> menuTemplate) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        MenuTemplate menuTemplateToSave = menuTemplate.value();
        validateMenuTemplate(menuTemplateToSave);

        // A null result means the id is new, which decides below whether the creator or the
        // modifier is stamped.
        MenuTemplate oldMenuTemplate = em.get(MenuTemplate.class, menuTemplateToSave.getId());

        em.runTransacted(() -> {
            // The stamp goes on the entity returned by saveOrUpdateEntity, not on the value
            // unwrapped from the ByValue argument.
            MenuTemplate newMenuTemplate = EntityUtil.saveOrUpdateEntity(menuTemplate);
            if (oldMenuTemplate != null) {
                newMenuTemplate.setUserModified(TerminalSessionImpl.getUserSafe());
            } else {
                newMenuTemplate.setUserCreated(TerminalSessionImpl.getUserSafe());
            }
        });
    }

    @Op
    @NotTransacted
    @NotNull
    public static List<MenuTemplate> getMenuTemplates(@Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") @NotNull Date dateTo) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Filters every template in memory by creation time with inclusive bounds, so a template
        // created exactly at dateFrom or dateTo is returned.
        return em.getAll(MenuTemplate.class)
                .stream()
                .filter(mt -> !mt.getCreated().before(dateFrom) && !mt.getCreated().after(dateTo))
                .collect(Collectors.toList());
    }

    @Op
    @NotTransacted
    @NotNull
    public static MenuTemplate getMenuTemplate(@Arg("templateId") @NotNull Guid templateId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Throws instead of returning null, which keeps the @NotNull contract for callers.
        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate != null) {
            return menuTemplate;

        } else {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
    }

    @Op
    @NotTransacted
    public static void setMenuTemplateDeleted(@Arg("templateId") @NotNull Guid templateId, @Arg("deleted") boolean deleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        // An unknown id throws; a found template only has its deleted flag changed inside a
        // transaction.
        if (menuTemplate != null) {
            // Validation runs only when restoring, so a template with duplicate rows can still be
            // deleted but cannot be brought back until fixed.
            if (!deleted) {
                validateMenuTemplate(menuTemplate);
            }

            em.runTransacted(() -> menuTemplate.setDeleted(deleted));
        } else {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
    }

    private static void validateMenuTemplate(@NotNull MenuTemplate menuTemplate) {
        // Groups price table rows by product and size. Every key with more than one row is
        // collected and all of them are reported in one displayable error. Example: two rows for
        // size S and one for size M give duplicates {S}.
        Map<ProductSizeKey, List<MenuTemplateItem>> menuTemplateItemsMap = menuTemplate.getPriceTable().stream()
                .collect(Collectors.groupingBy(menuTemplateItem -> ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize())));

        Collection<ProductSizeKey> duplicates = new HashSet<>();
        menuTemplateItemsMap.forEach((productSizeKey, menuTemplateItems) -> {
            if (menuTemplateItems.size() > 1) {
                duplicates.add(productSizeKey);
            }
        });

        if (!duplicates.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.MenuTemplate_error_duplicateProductSizeKey, duplicates);
        }
    }

    @Op
    public static void createMenuChangeDocuments(@Arg("templateId") @NotNull Guid templateId,
                                                 @Arg("departmentIds") @Nullable Collection<Guid> departmentIds,
                                                 @Arg("beginDate") @NotNull Date beginDate,
                                                 @Arg("endDate") @Nullable Date endDate,
                                                 @Arg("deletePreviousMenu") boolean deletePreviousMenu) {
        // departmentIds null means all non-deleted departments; ids that match none of them are
        // ignored.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Каталог категорий клиентов
        Collection<ClientPriceCategory> priceCategories = em.getAllNotDeletedCopy(ClientPriceCategory.class);

        // Шаблон меню
        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate == null) {
            throw RestoException.format("Menu template with id '%s' not found", templateId);
        }

        // Checked before any document is built, so a template with duplicate rows creates nothing.
        validateMenuTemplate(menuTemplate);

        // Все подразделения
        List<DepartmentEntity> allDepartments = em.getAllNotDeletedCopy(DepartmentEntity.class);

        // Подразделения, на которые распространяется документ
        Set<DepartmentEntity> selectedDepartments = departmentIds == null ? new HashSet<>(allDepartments) :
                allDepartments.stream().filter(departmentEntity -> departmentIds.contains(departmentEntity.getId()))
                        .collect(Collectors.toSet());

        // Если подразделений нет, то документ не создаем
        if (selectedDepartments.isEmpty()) {
            // When no department remains, the method returns with no document created and no old
            // document changed.
            return;
        }

        // Документ изменения меню
        TreeMenuChangeDocument menuChangeDocument = new TreeMenuChangeDocument("", beginDate);

        // Номер документа изменения меню генерируется автоматически
        DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        // The document is built with an empty number, and the number manager then assigns a
        // generated one before anything is saved.
        String documentNumber = numberManager.generateNew(menuChangeDocument);
        menuChangeDocument.setDocumentNumber(documentNumber);

        menuChangeDocument.setComment(LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_WITH_TEMPLATE_COMMENT, menuTemplate.getName()));

        // A scheduled template always gets deletePreviousMenu false on the document. The
        // deletePreviousMenu argument itself still drives the filtering and trimming below.
        if (menuTemplate.getPeriodSchedule() != null) {
            menuChangeDocument.setSchedule(new PeriodScheduleInfo(menuTemplate.getPeriodSchedule()));
            menuChangeDocument.setDeletePreviousMenu(false);
        } else {
            menuChangeDocument.setDeletePreviousMenu(deletePreviousMenu);
        }

        // Extra documents are keyed by the old document's end date and schedule, so items from old
        // documents that share both end up in one extra document.
        Map<Pair<Date, PeriodScheduleInfo>, TreeMenuChangeDocument> additionalDocuments = new HashMap<>();

        // The end is moved to the end of its day so the last day is fully covered.
        if (endDate != null) {
            endDate = DateUtils.toEndOfTheDay(endDate);
            menuChangeDocument.setDateTo(endDate);
        }

        // The new document's end date is where any extra document starts, and it also picks the
        // documents checked as already following the new one.
        final Date additionalStartDate = menuChangeDocument.getDateTo();

        // Collects every old document whose items were trimmed or removed, so each is saved or
        // deleted once afterwards.
        Set<TreeMenuChangeDocument> correctedDocuments = new HashSet<>();

        // Список позиций документов изменений меню на дату старта действия нового меню
        Collection<TreeMenuChangeDocumentItem> startDateDocumentsItems = new ArrayList<>();
        // Picks processed documents other than the new one that start on the same business day
        // with an equal schedule (Objects.equals, so two null schedules match), and that either
        // share a department or are picked because deletePreviousMenu is set. The items are taken
        // after EntityUtil.deepClone, and the edits below act on those results.
        em.getAll(TreeMenuChangeDocument.class)
                .stream()
                .filter(oldDocument -> !oldDocument.getId().equals(menuChangeDocument.getId()))
                .filter(oldDocument -> oldDocument.getBizDay().equals(menuChangeDocument.getBizDay()))
                .filter(oldDocument -> Objects.equals(oldDocument.getSchedule(), menuChangeDocument.getSchedule()))
                .filter(oldDocument -> oldDocument.getStatus() == DocumentStatus.PROCESSED)
                .filter(oldDocument -> deletePreviousMenu || CollectionUtils.containsAny(oldDocument.getDepartments(), selectedDepartments))
                .map(EntityUtil::deepClone)
                .map(TreeMenuChangeDocument::getModifiableItems)
                .forEach(startDateDocumentsItems::addAll);

        // Список позиций документов изменений меню на дату окончания действия нового меню
        Collection<TreeMenuChangeDocumentItem> endDateDocumentsItems = new ArrayList<>();
        // Same filters, but the documents start on the day of the new end date. Their items are
        // used only to tell whether a later document already covers a product.
        em.getAll(TreeMenuChangeDocument.class)
                .stream()
                .filter(oldDocument -> !oldDocument.getId().equals(menuChangeDocument.getId()))
                .filter(oldDocument -> oldDocument.getBizDay().equals(LocalDate.fromDateFields(additionalStartDate)))
                .filter(oldDocument -> Objects.equals(oldDocument.getSchedule(), menuChangeDocument.getSchedule()))
                .filter(oldDocument -> oldDocument.getStatus() == DocumentStatus.PROCESSED)
                .filter(oldDocument -> deletePreviousMenu || CollectionUtils.containsAny(oldDocument.getDepartments(), selectedDepartments))
                .map(EntityUtil::deepClone)
                .map(TreeMenuChangeDocument::getModifiableItems)
                .forEach(endDateDocumentsItems::addAll);

        // Keys decide which old sizes the template overrides, while products decide which old
        // items are processed at all.
        Set<ProductSizeKey> menuTemplateProductSizeKeys = menuTemplate.getPriceTable().stream()
                .map(menuTemplateItem -> ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize()))
                .collect(Collectors.toSet());

        Set<Product> menuTemplateProducts = menuTemplate.getPriceTable().stream()
                .map(MenuTemplateItem::getProduct)
                .collect(Collectors.toSet());

        // Template rows are numbered 0..n-1 in table order and copied old items continue from
        // there. Example: three rows get 0, 1, 2 and the first copied item gets 3.
        AtomicInteger newItemNum = new AtomicInteger(0);

        menuTemplate.getPriceTable().forEach(menuTemplateItem -> menuChangeDocument.addItem(createMenuChangeDocumentItem(menuChangeDocument,
                menuTemplateItem,
                selectedDepartments, priceCategories, newItemNum.getAndIncrement())));

        // Only old items for products present in the template are processed; items for other
        // products stay untouched.
        startDateDocumentsItems.stream()
                .filter(docItem -> menuTemplateProducts.contains(docItem.getProduct()))
                .forEach(docItem -> {
                    TreeMenuChangeDocument document = docItem.getDocument();

                    // Copy is taken before departments are trimmed, so items copied below start
                    // from the old item's full department set.
                    TreeMenuChangeDocumentItem docItemCopy = EntityUtil.deepClone(docItem);

                    // если множества подразделений полностью совпадают, то старую позицию просто удаляем
                    if (selectedDepartments.equals(docItem.getDepartments())) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("%s removed from %s, overridden in new document %s",
                                    docItem, document, menuChangeDocument));
                        }

                        document.removeItem(docItem);
                    } else {
                        // With deletePreviousMenu the old item is removed even if it also covers
                        // departments outside the selection.
                        if (deletePreviousMenu) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format("%s moved from %s to new document %s", docItem, document, menuChangeDocument));
                            }

                            document.removeItem(docItem);
                        } else {
                            // если множества подразделений не пересекаются, позицию не трогаем
                            if (!CollectionsUtil.containsAny(selectedDepartments, docItem.getDepartments())) {
                                return;
                            }

                            // Intersection of the old item's and the selected departments.
                            // Example: old {A,B,C} and selected {B,D} give moved {B}, and the old
                            // item keeps {A,C}.
                            Set<DepartmentEntity> movedDepartments = new HashSet<>(docItem.getDepartments());
                            movedDepartments.retainAll(selectedDepartments);

                            // из старой позиции убираем подразделения, перенесенные в новый документ
                            docItem.getDepartments().removeAll(movedDepartments);
                            // если после вычитания множество пустое, то удаляем его полностью
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format("Prices for departments %s of %s moved from %s to new document %s",
                                        movedDepartments, docItem, document, menuChangeDocument));
                            }

                            // An item left with no departments is removed from its document.
                            if (docItem.getDepartments().isEmpty()) {
                                document.removeItem(docItem);
                            }
                        }
                    }

                    correctedDocuments.add(document);

                    ProductSizeKey productSizeKey = ProductSizeKey.of(docItem.getProduct(), docItem.getProductSize());

                    // если размера продукта нет в шаблоне, то копируем старую позицию в новый документ
                    if (!menuTemplateProductSizeKeys.contains(productSizeKey)) {
                        menuChangeDocument.addItem(copyMenuChangeDocumentItem(menuChangeDocument, docItemCopy, newItemNum.getAndIncrement(), deletePreviousMenu, selectedDepartments));
                    }

                    // если старый документ действует дольше нового и следующего документа на этот продукт нет - создаем
                    // дополнительный документ и добавляем туда этот продукт

                    boolean nextDocumentExists = endDateDocumentsItems.stream().anyMatch(item -> item.getProduct().equals(docItem.getProduct()));

                    // Applies when the old document runs past the new one and no document starting
                    // on the new end day covers the product. The old price then continues in an
                    // extra document that runs from the new end date to the old end date with the
                    // old schedule.
                    if (menuChangeDocument.getDateTo().before(document.getDateTo()) && !nextDocumentExists) {

                        Date additionalEndDate = document.getDateTo();

                        PeriodScheduleInfo periodScheduleInfo = document.getSchedule();
                        Pair<Date, PeriodScheduleInfo> dateScheduleKey = Pair.create(additionalEndDate, periodScheduleInfo);

                        TreeMenuChangeDocument additionalDocument = additionalDocuments.get(dateScheduleKey);
                        if (additionalDocument == null) {
                            additionalDocument = new TreeMenuChangeDocument("", additionalStartDate);
                            additionalDocument.setDateTo(additionalEndDate);
                            additionalDocument.setSchedule(periodScheduleInfo);

                            additionalDocuments.put(dateScheduleKey, additionalDocument);
                        }

                        // Next number is the highest existing one plus one, or 1 for an empty
                        // extra document. Example: items numbered 1 and 2 give 3.
                        int num = additionalDocument.getItems().stream()
                                .mapToInt(TreeMenuChangeDocumentItem::getNum)
                                .max()
                                .orElse(0) + 1;

                        additionalDocument.addItem(copyMenuChangeDocumentItem(additionalDocument,
                                docItemCopy,
                                num, deletePreviousMenu, selectedDepartments));
                    }
                });

        // Old documents are handled before the new one is saved. Those left with no items get a
        // comment naming the new document and template and are deleted; the rest are saved with
        // their trimmed items.
        correctedDocuments.forEach(document -> {
            if (document.getItems().isEmpty()) {
                String comment = LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_CONSUMED_BY_NEW_DOCUMENT,
                        menuChangeDocument.getDocumentNumber(), menuTemplate.getName());
                document.setComment(comment);
                DocumentService.deleteIncomingDocument(document.getId(), document.getType());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s consumed by new document %s", document, menuChangeDocument));
                }
            } else {
                DocumentService.saveOrUpdateDocument(document, null);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s changed by new document %s", document, menuChangeDocument));
                }
            }
        });
        // The new document is saved directly as processed, after the old documents it overrides
        // have been adjusted.
        DocumentService.saveDocumentWithStatus(menuChangeDocument, DocumentStatus.PROCESSED);

        // Extra documents get numbers only here, after the new document is saved. They never
        // delete the previous menu and carry a comment naming the new document and template.
        additionalDocuments.values().forEach(additionalDocument -> {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating additional document for overlapping products: %s", additionalDocument));
            }

            String additionalDocumentNumber = numberManager.generateNew(additionalDocument);
            additionalDocument.setDocumentNumber(additionalDocumentNumber);
            additionalDocument.setDeletePreviousMenu(false);

            additionalDocument.setComment(
                    LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_FOR_OVERLAPPED_PRODUCTS,
                            menuChangeDocument.getDocumentNumber(),
                            menuTemplate.getName()));

            DocumentService.saveDocumentWithStatus(additionalDocument, DocumentStatus.PROCESSED);
        });
    }

    /**
     * Builds an item for the given departments from a template row. The base price being present
     * sets inclusion. For each category in the given catalog, the price is kept if present and the
     * include flag is true exactly when it is. Categories the catalog lacks are ignored. Example:
     * categories X and Y with a price only for X give prices {X} and flags {X true, Y false}.
     */
    private static TreeMenuChangeDocumentItem createMenuChangeDocumentItem(@NotNull TreeMenuChangeDocument document,
                                                                           @NotNull MenuTemplateItem menuTemplateItem,
                                                                           @NotNull Set<DepartmentEntity> departments,
                                                                           @NotNull Collection<ClientPriceCategory> priceCategories,
                                                                           int num) {
        final Product product = menuTemplateItem.getProduct();
        final ProductSize productSize = menuTemplateItem.getProductSize();

        BigDecimal priceForBaseCategory = menuTemplateItem.getPriceForBaseCategory();
        boolean includedForBaseCategory = (priceForBaseCategory != null);

        Map<ClientPriceCategory, BigDecimal> pricesForCategories = new HashMap<>();
        Map<ClientPriceCategory, Boolean> includeForCategories = new HashMap<>();
        priceCategories.forEach(priceCategory -> {
            BigDecimal price = menuTemplateItem.getPricesForCategories().get(priceCategory);
            if (price != null) {
                pricesForCategories.put(priceCategory, price);
            }
            includeForCategories.put(priceCategory, (price != null));
        });

        TreeMenuChangeDocumentItem menuChangeDocumentItem = new TreeMenuChangeDocumentItem(document, num, departments, product, productSize);
        menuChangeDocumentItem.setIncluding(includedForBaseCategory);
        menuChangeDocumentItem.setNewPrice(priceForBaseCategory);
        menuChangeDocumentItem.setPricesForCategories(pricesForCategories);
        menuChangeDocumentItem.setIncludeForCategories(includeForCategories);

        return menuChangeDocumentItem;
    }

    /**
     * Copies an old item's product, size, inclusion, base price, tax category and category maps
     * into the given document. With deletePreviousMenu it keeps all the source item's departments;
     * otherwise it keeps only those also selected. Example: source {A,C} and selected {C,D} give
     * {C}.
     */
    private static TreeMenuChangeDocumentItem copyMenuChangeDocumentItem(@NotNull TreeMenuChangeDocument document,
                                                                         @NotNull TreeMenuChangeDocumentItem copyFromDocumentItem,
                                                                         int num,
                                                                         boolean deletePreviousMenu,
                                                                         Set<DepartmentEntity> selectedDepartments) {
        Set<DepartmentEntity> interceptedDepartments = new HashSet<>(selectedDepartments);
        // пересечение подразделений
        interceptedDepartments.retainAll(copyFromDocumentItem.getDepartments());

        Set<DepartmentEntity> affectedDepartments =
                deletePreviousMenu ? copyFromDocumentItem.getDepartments() : interceptedDepartments;

        TreeMenuChangeDocumentItem menuChangeDocumentItem = new TreeMenuChangeDocumentItem(document,
                num,
                affectedDepartments,
                copyFromDocumentItem.getProduct(),
                copyFromDocumentItem.getProductSize());
        menuChangeDocumentItem.setIncluding(copyFromDocumentItem.isIncluding());
        menuChangeDocumentItem.setNewPrice(copyFromDocumentItem.getNewPrice());
        menuChangeDocumentItem.setTaxCategory(copyFromDocumentItem.getTaxCategory());
        menuChangeDocumentItem.setPricesForCategories(copyFromDocumentItem.getPricesForCategories());
        menuChangeDocumentItem.setIncludeForCategories(copyFromDocumentItem.getIncludeForCategories());
        return menuChangeDocumentItem;
    }

}
