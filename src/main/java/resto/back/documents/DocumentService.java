package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.numbering.DocumentNumberingAutoincrementValues;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.back.documents.stub.StubDocument;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.FactCostPriceBuilder;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.pricing.VatValueSource;
import resto.back.reports.StoreProductPair;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.AbstractAssemblyWriteoffOutgoingDocument;
import resto.back.store.AbstractAssemblyWriteoffOutgoingItem;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.DocumentSettings;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReportOfQualitySettings;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.StoreTransactionInfo;
import resto.back.store.WriteoffDocument;
import resto.back.store.recompute.ProductValue;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationWarning;

@RemoteService(name = "document")
public class DocumentService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static void updateReportOfQualitySettings(@Arg("setting") ReportOfQualitySettings settings) {
        // The settings object is set and saved on the cafe right away.
        CafeSetup.getCafe().setReportOfQualitySettings(settings);
        CafeSetup.getCafe().update();
    }

    @Op
    public static void updateDefaultInvoiceAccounts(@NotNull @Arg("revenueAccount") Account revenueAccount,
                                                    @NotNull @Arg("accountTo") Account accountTo) {
        // These two accounts are set and saved on the cafe.
        CafeSetup.getCafe().setDefaultInvoiceRevenueAccount(revenueAccount);
        CafeSetup.getCafe().setDefaultInvoiceAccountTo(accountTo);
        CafeSetup.getCafe().update();
    }

    /**
     * Получить список документов указанного типа, загруженных за указанный период
     *
     * @param dateFrom Начальная дата
     * @param dateTo   Конечная дата
     * @param docType  Тип документа (см DocumentType)
     * @return список записей AbstractDocumentListRecord (документов указанного типа)
     */
    @Op
    @UsesDB
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecords(@Arg("dateFrom") Date dateFrom,
                                                                               @Arg("dateTo") Date dateTo, @Arg("docType") DocumentType docType) {
        return getIncomingDocumentsRecordsByDepartments(dateFrom, dateTo, docType, null);
    }

    /**
     * Получить список документов указанного типа, загруженных за указанный период
     *
     * @param dateFrom    Начальная дата
     * @param dateTo      Конечная дата
     * @param docType     Тип документа (см DocumentType)
     * @param departments набор подразделений, по которым надо отфильтровать документы
     * @return List записей AbstractDocumentListRecord (документов указанного типа)
     */
    @Op
    @UsesDB(requiresSync = false)
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecordsByDepartments(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                            @Arg("dateTo") @NotNull Date dateTo,
                                                                                            @Arg("docType") @NotNull DocumentType docType,
                                                                                            @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departments) {
        Map<DocumentType, List<AbstractDocumentListRecord>> byType = getIncomingDocumentsRecordsByParams(dateFrom, dateTo,
                Collections.singleton(docType), departments, Sets.newHashSet(DocumentStatus.values()), false);
        // getOrDefault is needed because a type with no documents has no entry.
        return byType.getOrDefault(docType, Collections.emptyList());
    }

    /**
     * Получение списка каждого документа из набора типов, загруженных за указанный период
     * для заданных отделений и с указанными статусами
     *
     * @param dateFrom           начальная дата
     * @param dateTo             конечная дата
     * @param docTypes           типы документов (см DocumentType)
     * @param departments        набор отделений, по которым надо отфильтровать документы
     * @param statuses           требуемые статусы документов
     * @param withAlcoholClassOnly только документы с алкогольной продукцией, если true
     * @return списки записей документов по типам
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Map<DocumentType, List<AbstractDocumentListRecord>> getIncomingDocumentsRecordsByParams(@NotNull @Arg("dateFrom") Date dateFrom,
            @NotNull @Arg("dateTo") Date dateTo,
            @NotNull @Arg("docType") Set<DocumentType> docTypes,@Nullable @Arg("departments") Set<DepartmentEntity> departments,
            @NotNull @Arg("statuses") Set<DocumentStatus> statuses,
            @Arg("withAlcoholClassOnly") boolean withAlcoholClassOnly)
         {
        Map<DocumentType, List<AbstractDocumentListRecord>> result = new EnumMap<DocumentType, List<AbstractDocumentListRecord>>(DocumentType.class);
        // Dates are widened to business day bounds by getBizDaysCriteria.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        for (DocumentType docType : docTypes) {
            Collection<? extends AbstractDocument<?>> daoDocuments =
                    departments == null ?
                            documentsDao.getDocumentsReadOnly(docType.getDocumentClass(), dateCriteria) :
                            documentsDao.getDocumentsByDepartmentsAndStatus(docType.getDocumentClass(), dateCriteria, departments, statuses);
            List<AbstractDocument<?>> documents = new ArrayList<AbstractDocument<?>>(daoDocuments);

            // Documents with no departments are kept by this filter.
            documents = filterByDepartments(documents, departments);
            documents = filterIncomingInventoriesIfNecessary(documents, docType);
            if (withAlcoholClassOnly) documents = filterByAlcoholClassPresent(documents);
            // Types with no documents get no key in the result.
            if (!documents.isEmpty()) {
                // The record builder must exist for every requested type or requireNonNull throws.
                List<AbstractDocumentListRecord> documentRecords = Objects.requireNonNull(docType.getRecordBuilder())
                        .build(documents, dateCriteria);
                result.put(docType, documentRecords);
            }
        }
        return result;
    }

    private static List<AbstractDocument<?>> filterByDepartments(@NotNull List<AbstractDocument<?>> documents,
                                                                 @Nullable Set<DepartmentEntity> departments) {
        if (departments != null) {
            Iterator<AbstractDocument<?>> it = documents.iterator();
            while (it.hasNext()) {
                AbstractDocument<?> document = it.next();
                Collection<? extends DepartmentEntity> documentDepartments = document.getDepartments();
                // A null department set on a document means it is kept; an empty set means it is
                // dropped.
                if (documentDepartments != null && !CollectionUtils.containsAny(documentDepartments, departments)) {
                    it.remove();
                }
            }
        }
        return documents;
    }

//оставляет только свои новые инвентаризации, если у пользователя есть лишь право на их редактирование
    private static List<AbstractDocument<?>> filterIncomingInventoriesIfNecessary(@NotNull List<AbstractDocument<?>> documents,
                                                                                  @NotNull DocumentType docType) {
        User user = TerminalSessionImpl.getUserSafe();
        // && binds tighter than ||, so this is "no user, or (may edit and may neither view nor
        // process)". With no session user the filter always applies.
        boolean onlyOwnAndNotProcessed = user == null || user.hasPermission(Permission.CAN_EDIT_INVENTORY)
                    && !user.hasPermission(Permission.CAN_VIEW_INVENTORY)
                    && !user.hasPermission(Permission.CAN_PROCESS_INVENTORY);
        if (docType == DocumentType.INCOMING_INVENTORY && onlyOwnAndNotProcessed) {
            Iterator<AbstractDocument<?>> it = documents.iterator();
            while (it.hasNext()) {
                AbstractDocument<?> doc = it.next(); //удаляем из списка все чужие и не NEW - если есть право только на редактирование
                // Only documents created by this same user and still in NEW status are kept; with
                // a null user, only documents whose creator is also null pass.
                if (!Objects.equals(user, doc.getUserCreated()) || doc.getStatus() != DocumentStatus.NEW) {
                    it.remove();
                }
            }
        }
        return documents;
    }

    private static List<AbstractDocument<?>> filterByAlcoholClassPresent(@NotNull List<AbstractDocument<?>> documents) {
        List<AbstractDocument<?>> result = new ArrayList<AbstractDocument<?>>();
        for (AbstractDocument<?> document : documents) {
            for (DocumentItem item : document.getItems()) {
                if (item instanceof ProductDocumentItem) {
                    if (((ProductDocumentItem) item).getProduct().getAlcoholClass() != null) {
                        result.add(document);
                        break; //если хоть одна, то переходим к следующему документу, поэтому break
                    }
                } else break;
            }
        }
        return result;
    }

    /**
     * Получить список документов указанного типа, загруженных за указанный период
     * (в виде краткого списка - только основные поля)
     *
     * @param dateFrom     начальная дата
     * @param dateTo       конечная дата
     * @param documentType тип документа (см DocumentType)
     * @return список записей InvoiceDocumentSimpleListRecord (документов указанного типа)
     */
    @Op
    @UsesDB
    public static List<InvoiceDocumentSimpleListRecord> getInvoiceDocumentSimpleRecords(
            @NotNull @Arg("dateFrom") final Date dateFrom, @NotNull @Arg("dateTo") final Date dateTo,
            @NotNull @Arg("documentType") final DocumentType documentType,
            @Nullable @Arg("statuses") final Collection<DocumentStatus> statuses,
            @Nullable @Arg("departments") Set<DepartmentEntity> departments,
            @Arg("onlyWithSupplier") boolean onlyWithSupplier) {
        // Only invoice document types carry the supplier and default store used below.
        if (!AbstractInvoiceDocument.class.isAssignableFrom(documentType.getDocumentClass())) {
            throw Exceptions.illegalArgument(
                    String.format("Wrong argument documentType. %s is not inherited from %s.",
                            documentType.getDocumentClass(), AbstractInvoiceDocument.class),
                    documentType);
        }
        final ProjectionBuilder builder = new ProjectionBuilder().
                append(Entity.ID.typedValue()).
                append(AbstractDocument.DATE_INCOMING.typedValue()).
                append(AbstractDocument.DOCUMENT_NUMBER.typedValue()).
                append(AbstractInvoiceDocument.SUPPLIER.typedValue());

        // Null departments is passed on as is to CorporationService.getStores.
        Collection<Store> stores = CorporationService.getStores(departments, true);

        // Stores are queried in parts; each part also matches invoices with no default store, so
        // the same invoice can come back from more than one part.
        List<CriteriaResult> criteriaResults = PropertyUtil.split1(stores, storesPart -> {
            Criteria criteria = HibernateSession.get().createCriteria(documentType.getDocumentClass()).
                    add(AbstractDocument.DATE_INCOMING.betweenIncludingLower(dateFrom, dateTo)).
                    add(AbstractDocument.STATUS.isIn(statuses)).
                    add(Restrictions.or(
                            AbstractInvoiceDocument.DEFAULT_STORE.isIn(storesPart),
                            AbstractInvoiceDocument.DEFAULT_STORE.isNull()));
            if (onlyWithSupplier)
                criteria.add(AbstractInvoiceDocument.SUPPLIER.isNotNull());
            return builder.buildAndList(criteria);
        });

        List<InvoiceDocumentSimpleListRecord> result = new ArrayList<InvoiceDocumentSimpleListRecord>();
        for (CriteriaResult row : criteriaResults) {
            result.add(new InvoiceDocumentSimpleListRecord(
                    Objects.requireNonNull(row.get(Entity.ID.typedValue())),
                    Objects.requireNonNull(row.get(AbstractDocument.DATE_INCOMING.typedValue())),
                    Objects.requireNonNull(row.get(AbstractDocument.DOCUMENT_NUMBER.typedValue())),
                    onlyWithSupplier? Objects.requireNonNull(row.get(AbstractInvoiceDocument.SUPPLIER.typedValue())) : row.get(AbstractInvoiceDocument.SUPPLIER.typedValue())
            ));
        }
        return result;
    }

    /**
     * Получить фиксированный список документов указанного типа по переданным ids
     * Документы, которых нет в БД, не попадут в результат.
     *
     * @param docType тип документов (см DocumentType)
     * @param ids     идентификаторы документов
     * @return список записей AbstractDocumentListRecord
     */
    @NotNull
    @Op
    @UsesDB
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecordsByIds(
            @NotNull @Arg("docType") DocumentType docType,
            @NotNull @Arg("ids") List<Guid> ids) {
        List<AbstractDocument<?>> documents = getDocuments(docType, ids);
        // Unknown ids are dropped; if none is found, the record builder is not called.
        if (documents.isEmpty()) return Collections.emptyList();

        // The date range is taken from the documents found, inclusive at both ends, so the record
        // builder sees exactly their span.
        Date minDate = documents.get(0).getDateIncoming();
        Date maxDate = documents.get(0).getDateIncoming();
        for (AbstractDocument<?> document : documents) {
            if (minDate.after(document.getDateIncoming())) {
                minDate = document.getDateIncoming();
            }
            if (maxDate.before(document.getDateIncoming())) {
                maxDate = document.getDateIncoming();
            }
        }

        IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenInclusive(minDate, maxDate);
        return Objects.requireNonNull(docType.getRecordBuilder())
                .build(documents, dateCriteria);
    }

    /**
     * Получить идентификатор исходящей накладной, связанной с указанной входящей накладной
     *
     * @param incomingInvoiceId Идентификатор входящей накладной
     * @return Идентификатор связанной исходящей накладной или null
     */
    @Op
    @UsesDB
    @Nullable
    public static Guid getLinkedOutgoingInvoiceIdByIncoming(@Arg("incomingInvoiceId") Guid incomingInvoiceId)  {
        // A null id returns null without querying.
        if (incomingInvoiceId == null)
            return null;
        final List<?> tmp = HibernateSession.get()
                .createCriteria(OutgoingInvoice.class)
                .add(Restrictions.eq("internalIncomingInvoiceId", incomingInvoiceId))
                .setProjection(OutgoingInvoice.ID.value())
                .setMaxResults(1).list();
        // Only the first linked outgoing invoice is returned if several exist.
        if (!CollectionUtils.isEmpty(tmp))
            return (Guid)tmp.get(0);
        else
            return null;
    }
    /**
     * Получить данные по себестоимости позиций указанных исходящих документов
     *
     * @param documentIds Идентификаторы исходящих документов (чеков, накладных)
     * @return стоимость позиции с id = ProductDocumentItem.ID.
     */
    @Op
    @UsesDB
    public static Map<Guid, BigDecimal> getDocumentsItemsCosts(@Arg("documentsIds") final List<Guid> documentIds) {
        final Map<Guid, BigDecimal> resultMap = new HashMap<Guid, BigDecimal>();
        for (Guid documentId : documentIds) {
            // Items of later documents replace earlier entries with the same item id.
            resultMap.putAll(getDocumentItemsCosts(documentId));
        }
        return resultMap;
    }
    /**
     * Получить данные по себестоимости позиций указанного исходящего документа
     *
     * @param documentId идентификатор исходящего документа (чека, накладной)
     * @return стоимость позиции с id = ProductDocumentItem.ID.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Map<Guid, BigDecimal> getDocumentItemsCosts(@Arg("documentId") final Guid documentId) {
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        return documentsDao.getDocumentItemsCosts(documentId);
    }
    /**
     * Получить цены позиций указанного исходящего документа
     *
     * @param documentId        идентификатор исходящего документа (чека, накладной)
     * @param pricingParameters параметры для расчета цен
     * @return цена позиции с id = ProductDocumentItem.ID.
     */

    @Op
    @UsesDB
    public static Map<Guid, PricingInfo> getDocumentItemsPricing(@Arg("documentId") final Guid documentId,
                                                                 @Arg("pricingParameters") final PricingParameters pricingParameters) {
        final AbstractAssemblyWriteoffOutgoingDocument<?, ?> document =
                RestoServiceLocator.get(DocumentsDao.class).getDocument(AbstractAssemblyWriteoffOutgoingDocument.class, documentId);
        if (document != null) {
            return getDocumentItemsPricing(document, pricingParameters);
        } else {
            throw DisplayableException.error(RestoServerErrors.Document_is_not_saved);
        }
    }

    public static Map<Guid, PricingInfo> getDocumentItemsPricing(@NotNull final AbstractAssemblyWriteoffOutgoingDocument<?, ?> document,
                                                                 @NotNull final PricingParameters parameters) {
        final Map<Guid, BigDecimal> itemsCosts = getDocumentItemsCosts(document.getId());
        return getDocumentItemsPricing(document, parameters, itemsCosts);
    }

    public static Map<Guid, PricingInfo> getDocumentItemsPricing(@NotNull final AbstractAssemblyWriteoffOutgoingDocument<?, ?> document,
                                                                 @NotNull final PricingParameters parameters,
                                                                 @NotNull final Map<Guid, BigDecimal> itemsCosts) {
        final PricingParameters pricingParameters;
        // The parameters are cloned because the loop overwrites products and VAT on each item; the
        // caller's object stays as it was.
        pricingParameters = EntityUtil.deepClone(parameters);
        final Map<Guid, PricingInfo> result = Maps.newHashMap();
        for (final AbstractAssemblyWriteoffOutgoingItem<?> item : document.getItems()) {
            final Product product = item.getProduct();
            pricingParameters.setProducts(Collections.singleton(product));
            // VAT is taken from the document item when no source is set or the source is ORIGINAL.
            if (pricingParameters.getNdsSource() == null || pricingParameters.getNdsSource() == VatValueSource.ORIGINAL) {
                pricingParameters.setNdsPercentsByDocument(Collections.singletonMap(product, item.getNdsPercent()));
            }
            // A document without a supplier is priced with no client price category.
            final ClientPriceCategory category = document.getSupplier() == null ? null : document.getSupplier().getPriceCategory();

            final FactCostPriceBuilder priceBuilder = new FactCostPriceBuilder(
                    pricingParameters, Collections.singletonMap(
                    new StoreProductPair(item.getStore(), product),
                    itemsCosts.get(item.getId())), category);

            final Map<Product, PricingInfo> prices = priceBuilder.buildPrices();
            // An item with no computed price is left out of the result.
            if (!prices.isEmpty()) {
                result.put(item.getId(), prices.get(product));
            }
        }
        return result;
    }

    /**
     * Получить информацию о складских транзакциях документа
     * по указанным позициям документа
     *
     * @param documentId идентификатор документа
     * @param documentItemIds идентификаторы позиций документа, null - все позиции
     * @return список StoreTransactionInfo по парам склад-продукт
     */
    @Op
    @UsesDB
    public static List<StoreTransactionInfo> getDocumentTransactions(@NotNull @Arg("documentId") Guid documentId,
                                                                     @Nullable @Arg("documentItemIds") Set<Guid> documentItemIds) {
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        final DocumentTransactionsInfo info =
                transactionsDao.getDocumentTransactionsInfo(documentId, documentItemIds == null ?
                        Collections.<Guid>emptySet() : documentItemIds);
        final List<StoreTransactionInfo> result = Lists.newArrayList();
        for (Map.Entry<StoreProductPair, ProductValue> entry : info.getProductValuesByStoreProduct().entrySet()) {
            final ProductValue value = entry.getValue();
            final Store store = entry.getKey().getStore();
            final Product product = entry.getKey().getProduct();
            // The store total is read at the document date for each store and product pair, one
            // query per pair.
            BigDecimal totalAmountBefore = RestoServiceLocator.get(TransactionsDao.class).getTotalAmount(info.getDate().toDate(), store, product);
            result.add(new StoreTransactionInfo(store, product, value.getAmount(), value.getSum(), totalAmountBefore));
        }
        return result;
    }

    @Op
    @UsesDB
    public static Map<Guid, List<StoreTransactionInfo>> getDocumentsTransactions(@NotNull @Arg("documentIds") Collection<Guid> documentIds) {
        final Map<Guid, List<StoreTransactionInfo>> result = Maps.newHashMap();
        for (Guid id : documentIds) {
            // Each document is read with all its items.
            result.put(id, getDocumentTransactions(id, null));
        }
        return result;
    }

    /**
     * Получить документы указанных типов по соответствующим указанным ids
     *
     * @param typeIds Карта: тип документов-список идентификаторов документов данного типа
     * @return Массив списков запрашиваемых документов
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Map<DocumentType, List<AbstractDocument<?>>> getDocumentsByTypes(
            @Arg("typeIds") final Map<DocumentType, List<Guid>> typeIds) {
        final Map<DocumentType, List<AbstractDocument<?>>> result = Maps.newHashMapWithExpectedSize(typeIds.size());
        for (final Map.Entry<DocumentType, List<Guid>> data : typeIds.entrySet()) {
            // Each type keeps its own list; missing documents are left out.
            result.put(data.getKey(), getDocuments(data.getKey(), data.getValue()));
        }
        return result;
    }

    /**
     * Получение по идентификатору документа указанного типа.
     *
     * @param docType тип документа
     * @param id      идентификатор документа
     * @return документ или null
     */
    @Op
    @UsesDB(requiresSync = false)
    @Nullable
    public static AbstractDocument<?> getDocument(@Arg("docType") DocumentType docType, @Arg("id") final Guid id) {
        return RestoServiceLocator.get(DocumentsDao.class).getDocument(docType.getDocumentClass(), id);
    }

    /**
     * Получение по идентификатору документа
     *
     * @param id идентификатор документа
     * @return документ или null
     */
    @Op
    @UsesDB(requiresSync = false)
    @Nullable
    public static AbstractDocument<?> getAbstractDocument( @Arg("id") final Guid id) {
        return RestoServiceLocator.get(DocumentsDao.class).getDocument(AbstractDocument.class, id);
    }

    /**
     * Получение по идентификаторам документов
     *
     * @param documentIds идентификаторы документов
     * @return коллекция документов
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<AbstractDocument<?>> getAbstractDocuments(@NotNull @Arg("documentIds") final Collection<Guid> documentIds) {
        Collection<AbstractDocument<?>> documents = new ArrayList<AbstractDocument<?>>(documentIds.size());
        for (Guid id : documentIds) {
            AbstractDocument<?> document = getAbstractDocument(id);
            // Ids with no document are skipped, so the result can be shorter than the input.
            if (document != null) documents.add(document);
        }
        return documents;
    }

    /**
     * Получает из БД документы с указанными ids указанного типа
     *
     * @param docType тип документа
     * @param ids     идентификаторы документов
     * @return Список документов, ненайденные документы исключены
     */
    @NotNull
    @Op
    @UsesDB(requiresSync = false)
    public static List<AbstractDocument<?>> getDocuments(@NotNull @Arg("docType") final DocumentType docType,
                                                         @NotNull @Arg("ids") final List<Guid> ids) {
        final List<AbstractDocument<?>> documents = Lists.newArrayList();
        for (Guid id : ids) {
            AbstractDocument<?> document = getDocument(docType, id);
            if (document != null) documents.add(document);
        }
        return documents;
    }

    /**
     * Получение документов списка типов по указанным идентификаторам
     *
     * @param docTypes типы документов
     * @param ids      идентификаторы документов
     * @return коллекции документов
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static List<AbstractDocument<?>> getDocumentsByTypeList(@NotNull @Arg("docTypes") final List<DocumentType> docTypes,
                                                                   @NotNull @Arg("ids") final List<Guid> ids) {
        List<AbstractDocument<?>> documents = Lists.newArrayList();
        for (DocumentType type : docTypes) {
            // The same ids are looked up for every type, so an id found under several types adds
            // one document per type.
            documents.addAll(getDocuments(type, ids));
        }
        return documents;
    }

    @Op
    public static Boolean deleteIncomingDocument(@Arg("documentId") final Guid documentId, @Arg("docType") final DocumentType docType  ) {
        AbstractDocument<?> document  = RestoServiceLocator.get(EntityManager.class).getStrict(docType.getDocumentClass(), documentId);
        if (document.getStatus() != DocumentStatus.DELETED) {
            // A deep copy goes through the full save path, including backdate and closed period
            // checks.
            document = EntityUtil.deepClone(document);
            saveDocumentWithStatus(document, DocumentStatus.DELETED);
        }
        return document.getStatus() == DocumentStatus.DELETED;
    }

    @Op
    public static void unDeleteIncomingDocument(@Arg("documentId") final Guid documentId, @Arg("docType") final DocumentType docType  ) {
        unDeleteIncomingDocumentWithStatus(documentId, docType, DocumentStatus.NEW);
    }

    public static void unDeleteIncomingDocumentWithStatus(Guid documentId, DocumentType docType, DocumentStatus docStatus ) {
        AbstractDocument<?> document  = RestoServiceLocator.get(EntityManager.class).getStrict(docType.getDocumentClass(), documentId);
        // Only a DELETED document is restored; for other statuses nothing happens.
        if (document.getStatus() == DocumentStatus.DELETED) {
            saveDocumentWithStatus(EntityUtil.deepClone(document), docStatus);
        }
    }

    /**
     * Сохранить документ
     *
     * @param document          Сохраняемый документ
     * @param suppressWarnings  подавляемые предупреждения валидации
     * @return Результат сохранения
     */
    @Op
    @Nullable
    public static DocumentValidationResult saveOrUpdateDocument(
            @Arg("document") AbstractDocument<?> document, @Arg("suppressWarnings") @Nullable Collection<ValidationWarning> suppressWarnings) {
        if (suppressWarnings != null) {
            ServiceMethodCaller.getValidationContext().addSuppressWarnings(suppressWarnings);
        }
        return saveDocumentWithStatus(document, document.getStatus());
    }

    @Op
    @Nullable
    public static DocumentValidationResult saveOrUpdateDocumentWithValidation(
            @Arg("document") AbstractDocument<?> document, @Arg("suppressWarnings") @Nullable Collection<ValidationWarning> suppressWarnings) {
        if (suppressWarnings != null) {
            ServiceMethodCaller.getValidationContext().addSuppressWarnings(suppressWarnings);
        }
        return saveDocumentWithStatus(document, document.getStatus(), true);
    }

    @Nullable
    public static DocumentValidationResult saveDocumentWithStatus(
            AbstractDocument<?> document, DocumentStatus newStatus) {
        return saveDocumentWithStatus(document, newStatus, false);
    }

    @Nullable
    public static DocumentValidationResult saveDocumentWithStatus(
            AbstractDocument<?> document, @Nullable DocumentStatus newStatus, boolean validateNumber) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("saveDocumentWithStatus(%s, %s, %s)%n%s", document, newStatus, validateNumber, XMLConverter.INSTANCE.getXml(document)));
        }

        // The new date and departments are checked first; a stored older version is checked below,
        // so a document cannot be moved out of, or into, a protected day.
        assertBackDatePermission(document.getDateIncoming());
        assertClosingPeriodPermission(document);

        DocumentValidationResult result = null;

        AbstractDocument oldDocument = RestoServiceLocator.get(EntityManager.class).get(document.getClass(), document.getId());
        if (oldDocument != null) {
            //при редактировании старых документов необходимо проверять, что у пользователя есть право backdate документов старого бизнес дня
            assertBackDatePermission(oldDocument.getDateIncoming());
            assertClosingPeriodPermission(oldDocument);
        }
        if (validateNumber) {
            // проверка номера перед сохранением
            result = validateDocumentNumber(document, oldDocument);
            // An invalid number returns before onBeforeUserSave and the save, so nothing is
            // written in that case.
            if (!result.isValid()) {
                return result;
            }
        }
        document.onBeforeUserSave(oldDocument, newStatus);
        if (oldDocument != null) {
            // This runs before saveWithStatus, so the department change is recorded while the old
            // department is still known.
            processDepartmentChange(oldDocument, document);
        }
        document.saveWithStatus(newStatus, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
        // Without number validation the result simply reports the number the document holds after
        // saving.
        if (result == null) {
            result = new DocumentValidationResult(document.getDocumentNumber(), true);
        } else {
            // переопределяем номер, на случай если его автоматически изменили
            result.setDocumentNumber(document.getDocumentNumber());
        }
        return result;
    }

    /**
     * При переносе документа между отделениями или смене принадлежности с "Сети" на отделение,
     * <p>необходимо наложить ограничение на удаление в предыдущем отделении</p>
     *
     * @param oldDocument сохранённая ранее версия документа
     * @param document    новая версия документа
     */
    private static void processDepartmentChange(@NotNull AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> document) {
        if (EditionManager.getInstance().current().isChain()) {
            DepartmentEntity oldDocDepartment = oldDocument.getSingleDepartment();
            DepartmentEntity docDepartment = document.getSingleDepartment();
            // Only the chain edition records this, and only when the old document had a single
            // department that differs from the new one. Moving from no single department to one
            // records nothing.
            if (oldDocDepartment != null && !oldDocDepartment.equals(docDepartment)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Document %s will be deleted from department %s", oldDocument, oldDocDepartment));
                }
                // A DeletedEntity tied to the old department marks the document as removed there.
                DeletedEntity deletedEntity = new DeletedEntity(oldDocument, oldDocDepartment.getId());
                deletedEntity.save();
            }
        }
    }

    /**
     * Проверка введенной даты на бек-дату. Если пользователь не имеет права редактировать бек-дату - генерируется исключение.
     *
     * @param itemDate Введённая дата
     */
    public static void assertBackDatePermission(@NotNull Date itemDate) {
        User user = TerminalSessionImpl.getUserSafe();
        // Without a session user there is no backdate check at all.
        if (user != null) {
            // Any date before midnight today counts as backdated. For example, at 10:00 today a
            // document dated 23:59 yesterday needs CAN_EDIT_BACKDATE_DOCUMENTS, while one dated
            // 00:00 today does not.
            final Date todayStart = DateUtils.truncateToDay(new Date());
            if (!checkBackDatePermission(itemDate, todayStart, Permission.CAN_EDIT_BACKDATE_DOCUMENTS)) {
                LOG.info(MessageFormat.format("User {0} not allowed to edit backdate documents. Date checked: {1}. Restriction date: {2}", user,
                        DateUtils.DATETIME_ISO_FORMAT.format(itemDate), DateUtils.DATETIME_ISO_FORMAT.format(todayStart)));
                throw DisplayableException.error(RestoServerErrors.Document_backdate_edit_permission_denied);
            }
        }
    }

    /**
     * Проверка на запрет редактирования документа в закрытый период
     *
     * @param document документ
     */
    public static void assertClosingPeriodPermission(AbstractDocument<?> document) {
        if (document instanceof TreeMenuChangeDocument) {
            assertClosingPeriodPermissionForTreeMenuChangeDocument((TreeMenuChangeDocument) document);
        } else {
            assertClosingPeriodPermission(document.getDateIncoming(), document.getDepartments());
        }
    }

    /**
     * Проверка на запрет редактирования документа в закрытый период
     *
     * @param itemDate      Введённая дата документа
     * @param departments   Отделения, к которым относится документ
     */
    public static void assertClosingPeriodPermission(@NotNull Date itemDate, @Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            // Null departments means every department that is not deleted is checked.
            departments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        }
        // Closed periods allow no exception; for periods still closing,
        // CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD lets the user through.
        Map<String, Date> closedDepartments = getClosedDepartments(departments, itemDate, new Function<DepartmentEntity, Date>() {
            @Override
            public Date apply(DepartmentEntity department) {
                return department.getPeriodCloseDate();
            }
        }, null);
        Map<String, Date> closingDepartments = getClosedDepartments(departments, itemDate, new Function<DepartmentEntity, Date>() {
            @Override
            public Date apply(DepartmentEntity department) {
                return department.getPeriodClosingDate();
            }
        }, Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD);

        // The call returns only when no department is closed or closing for this date; otherwise
        // one message lists both groups.
        if (closedDepartments.isEmpty() && closingDepartments.isEmpty()) return;

        // skipNulls drops the part for a group with no departments, so the message never contains
        // an empty section.
        String message = Joiner.on('\n').skipNulls()
                .join(formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closed_denied, closedDepartments),
                        formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closing_period_permission_denied, closingDepartments));

        throw new DisplayableException(message);
    }

    /**
     * Возвращает отделения, для которых указанная дата попадает в закрытый период
     *
     * @param departments       Коллекция отделений для проверки, null - все отделения
     * @param restrictionDate   Дата, для которой надо проверить отделения
     * @param dateFunction      Функция, которая возвращает дату отделения, относительно которой нужно проверить
     * @param permission        Если не-null, то при наличии у пользователя этого права отделение не считается закрытым
     * @return                  Названия отделений и их даты закрытия
     */
    private static Map<String, Date> getClosedDepartments(@Nullable Iterable<DepartmentEntity> departments, @NotNull Date restrictionDate, @NotNull Function<DepartmentEntity, Date> dateFunction, @Nullable Permission permission) {
        if (departments == null) {
            departments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        }
        // A linked map keeps departments in the order they were iterated, so the message lists
        // them in that order.
        Map<String, Date> result = Maps.newLinkedHashMap();
        for (DepartmentEntity department : departments) {
            Date closeDate = dateFunction.apply(department);
            // A department with no close date passes because checkBackDatePermission accepts a
            // null restriction date.
            if (!checkBackDatePermission(restrictionDate, closeDate, permission)) {
                result.put(department.getName(), closeDate);
            }
        }
        return result;
    }

    private static void assertClosingPeriodPermissionForTreeMenuChangeDocument(TreeMenuChangeDocument document) {

        //Запрет на создание документа, если период блокировки переходит частично на закрытый период
        assertClosingPeriodPermission(document.getDateTo(), document.getDepartments());

        //Проверка наличия доступа к редактированию документа внутри периода блокировки
        Map<String, Date> closingDepartments = getClosedDepartments(document.getDepartments(), document.getDateIncoming(), new Function<DepartmentEntity, Date>() {
            @Nullable
            @Override
            public Date apply(DepartmentEntity input) {
                return input.getPeriodClosingDate();
            }
        }, Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD);

        String message = formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closing_period_permission_denied, closingDepartments);
        if (message != null) {
            throw new DisplayableException(message);
        }
    }

    @Nullable
    private static String formatPeriodClosedMessage(LocalizedMessages resEnum, final Map<String, Date> closedDepartments) {
        // Null here means "no departments", which callers read as "no error".
        if (closedDepartments.isEmpty()) return null;
        // The message shows the earliest close date among the listed departments, followed by each
        // department name with its own date.
        Date date = Collections.min(closedDepartments.values());
        String departments = Joiner.on('\n').join(Iterables.transform(closedDepartments.entrySet(),
                new Function<Map.Entry<String, Date>, String>() {
                    @Override
                    public String apply(Map.Entry<String, Date> entry) {
                        return entry.getKey() + " (" + DateUtils.DATE_FORMAT.format(entry.getValue()) + ")";
                    }
                }));
        return LocalizationUtil.getMessage(resEnum, date, '\n' + departments);
    }

    /**
     * Проверка бек-даты.
     *
     * @param itemDate        Проверяемая дата
     * @param restrictionDate Дата, относительно которой надо проверить
     * @param permission      Если не-null, то будет использоваться для получения прав запрета.
     * @return true, если дата не нарушает условия бек-даты. В противном случае - false.
     */
    private static boolean checkBackDatePermission(@NotNull Date itemDate, @Nullable Date restrictionDate, @Nullable Permission permission) {
        // A date passes when there is no restriction date, when it is on or after the restriction
        // date, or when a non-null permission is held. A null permission never grants a pass.
        return restrictionDate == null || itemDate.compareTo(restrictionDate) >= 0 || (permission != null && TerminalSessionImpl.checkPermission(permission));
    }

    /**
     * Сохраняет номер документа.
     * Предназначено для использования в заготовках документов, когда надо сохранить номер до сохранения самого документа.
     *
     * @param stubDocument Документ, номер которого сохраняем
     * @return результат проверки номера
     */
    @Op
    public static DocumentValidationResult saveDocumentNumberWithValidation(
            @Arg("stubDocument") StubDocument stubDocument) {
        DocumentValidationResult validationResult =  validateDocumentNumber(stubDocument);
        if (validationResult.isValid()) {
            // The number is saved only if validation passed.
            stubDocument.saveNumber();
        }
        return validationResult;
    }

    /**
     * проверяет, что документ с таким номером может быть сохранен
     *
     * @param document Документ, номер которого проверяем
     * @return результат проверки номера
     */
    @Op
    public static DocumentValidationResult validateDocumentNumber(
            @Arg("document") AbstractDocument document) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The stored version is looked up by id as AbstractDocument, whatever the concrete type.
        AbstractDocument<?> oldDocument = entityManager.get(AbstractDocument.class, document.getId());
        return validateDocumentNumber(document, oldDocument);
    }

    /**
     * проверяет, что документ с таким номером может быть сохранен
     *
     * @param document Документ, номер которого проверяем
     * @return результат проверки номера
     */
    public static DocumentValidationResult validateDocumentNumber(
            @NotNull @Arg("document") AbstractDocument<?> document,
            @Nullable @Arg("oldDocument") AbstractDocument<?> oldDocument) {
        DocumentNumberManager documentNumberManager = getDocumentNumberManager();

        String oldDocumentNumber = oldDocument != null ? oldDocument.getDocumentNumber() : null;
        String documentNumber = document.getDocumentNumber();

        // An empty number is always rejected; the result carries the stored number (null for a new
        // document) and a freshly generated suggestion.
        if (StringUtils.isEmpty(documentNumber)) {
            DocumentValidationResult result = new DocumentValidationResult(
                    oldDocumentNumber,
                    LocalizationUtil.getMessage(RestoServerErrors.Document_number_must_not_be_empty));
            // The suggestion is generated but not reserved; it is only a proposal to the caller.
            result.setOtherSuggestedNumber(documentNumberManager.generateNew(document));
            return result;
        }

        Collection<String> errorMessages = Lists.newArrayList();
        // номер поменяли
        if (oldDocumentNumber == null || !oldDocumentNumber.equals(documentNumber)) {
            // Uniqueness is checked per document type and per document year.
            boolean isUsed = documentNumberManager.isUsed(document.getType(), DocumentNumberManager.documentYear(document), documentNumber);
            if (isUsed) {
                errorMessages.add(LocalizationUtil.getMessage(RestoServerErrors.Document_number_conflict));
            }
        }

        //проверка специфичных для типа документа полей, от которых может зависеть нумерация
        if (documentNumberManager.shouldNumberBeChanged(oldDocument, document)) {
            errorMessages.add(LocalizationUtil.getMessage(RestoServerErrors.Document_number_specific_information_changed));
        }

        if (errorMessages.isEmpty()) {
            return new DocumentValidationResult(oldDocumentNumber, true);
        }

        DocumentValidationResult result = new DocumentValidationResult(oldDocumentNumber, false);
        // A failed check is reported as a warning carrying all messages joined by newlines, plus a
        // new suggested number.
        result.setWarning(true);
        result.setErrorMessage(Joiner.on("\n").join(errorMessages));
        result.setOtherSuggestedNumber(documentNumberManager.generateNew(document));
        return result;
    }

    public static DocumentNumberManager getDocumentNumberManager() {
        return RestoServiceLocator.get(DocumentNumberManager.class);
    }

    /**
     * Возвращает следующий уникальный номер документа
     * @param documentType тип документа
     * @return номер документа
     */
    @Op
    public static String getNextDocumentNumber(@Arg("documentType") DocumentType documentType) {
        // One number is generated for the type.
        return getDocumentNumberManager().generateNew(documentType, 1).get(0);
    }

    /**
     * Возвращает указанное количество уникальных номеров документов
     * @param documentType тип документа
     * @param documentCount количество номеров
     * @return список строк - номеров документов
     */
    @Op
    public static List<String> getNextDocumentNumbers(@Arg("documentType") DocumentType documentType,
                                                      @Arg("documentCount") int documentCount) {
        return getDocumentNumberManager().generateNew(documentType, documentCount);
    }

    /**
     * Возвращает новый номер для указанного документа
     *
     * @param document новый документ
     * @return номер документа
     */

    @Op
    public static String getNewDocumentNumber(@Arg("document") AbstractDocument<?> document) {
        return getDocumentNumberManager().generateNew(document);
    }
    /**
     * Операция для отмены обработки документа на бэке
     * (сброс статуса из «Обработан» в «Новый»).
     */
    @Op
    public static void undoProcessDocument(@Arg("documentId") final Guid documentId, @Arg("documentType") final DocumentType documentType) {
        final AbstractDocument oldDocument = RestoServiceLocator.get(DocumentsDao.class).getDocument(documentType.getDocumentClass(), documentId);
        // Only PROCESSED documents are reset; for other statuses, or a missing document, this does
        // nothing.
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            // A deep copy is saved, so the loaded instance is not changed by the save.
            saveDocumentWithStatus(EntityUtil.<AbstractDocument>deepClone(oldDocument), DocumentStatus.NEW);
        }
    }

    /**
     * Дублирование документа.
     *
     * @param type         тип документа
     * @param documentId   идентификатор документа
     * @return дубликат документа или null, если исходный документ не найден
     */
    @Op
    @UsesDB
    @Nullable
    public static AbstractDocument duplicateDocument(@Arg("type") DocumentType type, @Arg("documentId") Guid documentId)
    {
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        AbstractDocument<?> oldDocument = dao.getDocument(type.getDocumentClass(), documentId);
        if (oldDocument == null) return null;
        // The number is taken through execNow on the executor rather than inline in this call.
        String newDocumentNumber = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> getNextDocumentNumber(type));
        // The duplicate is returned unsaved with its new number; null means the source was not
        // found.
        return oldDocument.duplicate(newDocumentNumber);
    }

    /**
     * Дублирует и проводит набор документов
     */
    private static void duplicateAndProcessDocuments(Collection<AbstractStoreDocument<?>> oldDocuments, Map<Store, Store> storesMapping) {
        if (oldDocuments == null || oldDocuments.isEmpty()) return;
        final DocumentNumberManager docNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        for (AbstractStoreDocument<?> oldDocument : oldDocuments) {
            if (oldDocument == null) continue;
            // Stores of the copy are replaced through storesMapping.
            final AbstractStoreDocument<?> copy = oldDocument.duplicateAndUpdateStores(storesMapping);
            // generateNewAndIncrement advances the counter for each copy, so copies in one call do
            // not get the same number.
            copy.setDocumentNumber(docNumberManager.generateNewAndIncrement(copy));
            // Each copy keeps the status of its source and is saved with number validation; the
            // first invalid copy throws and stops the loop.
            DocumentValidationResult validationResult = saveDocumentWithStatus(copy, oldDocument.getStatus(), true);
            if (validationResult !=null && !validationResult.isValid()) throw new DisplayableException(validationResult.getErrorMessage());
        }
    }

    /**
     * Дублирует и проводит набор документов
     *
     * @param oldDocuments исходные документы
     * @param storesMapping словарь складов для новых документов
     */
    private static void duplicateAndProcessDocumentsByIds(Collection<Guid> oldDocuments, Map<Store, Store> storesMapping) {
        if (oldDocuments == null || oldDocuments.isEmpty()) return;
        Collection<AbstractStoreDocument<?>> documentsToCopy = getDocumentsByIds(oldDocuments);
        duplicateAndProcessDocuments(documentsToCopy, storesMapping);
    }

    /**
     * Дублирует и проводит набор документов
     *
     * @param oldDocuments исходные документы
     * @param storesMapping словарь складов новых документов
     */
    @Op
    public static void duplicateAndProcessNontypedDocumentsByIds(@Arg("oldDocuments") Collection<Guid> oldDocuments, @Arg("storesMapping") Map<Store, Store> storesMapping) {
        if (oldDocuments == null || oldDocuments.isEmpty()) return;
        duplicateAndProcessDocuments(getDocumentsByIds(oldDocuments), storesMapping);
    }

    /**
     * @param oldDocuments идентификаторы документов
     * @return массив документов на основе массива их id
     */
    @Op
    public static Collection<AbstractStoreDocument<?>> getDocumentsByIds(@Arg("oldDocuments")
                                                                         Collection<Guid> oldDocuments)
    {
        // A set, so duplicate ids load each document only once; ids with no document are skipped.
        Collection<AbstractStoreDocument<?>> documentsToCopy = Sets.newHashSet();
        for (Guid id : oldDocuments) {
            AbstractStoreDocument<?> document = RestoServiceLocator.get(EntityManager.class).get(AbstractStoreDocument.class, id);
            if (document != null) documentsToCopy.add(document);
        }
        return documentsToCopy;
    }

    private static Collection<Store> getDocumentsStores(Collection<AbstractStoreDocument<?>> documents) {
        // A new mutable set is returned for empty input, and null documents are skipped.
        if (documents == null || documents.isEmpty()) return Sets.newHashSet();
        Set<Store> result = Sets.newHashSet();
        for (AbstractStoreDocument<?> document : documents) {
            if (document == null) continue;
            result.addAll(document.getAllStores());
        }
        return result;
    }

    /**
     * Получение кешированных инстансов складов по id документов
     *
     * @param documents  массив идентификаторов документов
     * @return массив Store
     */
    @Op
    public static Collection<Store> getDocumentsStoresByIds(@Arg("documents") Collection<Guid> documents) {
        if (documents == null || documents.isEmpty()) return Sets.newHashSet();
        Collection<AbstractStoreDocument<?>> documentsToCopy = getDocumentsByIds(documents);
        return getDocumentsStores(documentsToCopy);
    }

    /**
     * Сгенерировать документы продаж и списаний для указанных сессий с целью
     * последующего использования для сохранения
     *
     * @param sessionIds идентификаторы сессий
     * @return документы, сгенерированные по сессиям
     */
    @Op
    @UsesDB
    public static Collection<PartiallyProcessableDocument<?, ?>> generateDocumentsForSessions(@Arg("sessionIds") Collection<Guid> sessionIds) {
        final Collection<OrderPaymentEvent> sessionOrders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getBySessionIds(sessionIds);
        // uniqueIndex throws if two payment events carry the same order id, so each order must be
        // paid by one event across these sessions.
        final Map<Guid, OrderPaymentEvent> orderIdIndex = Maps.uniqueIndex(sessionOrders, new Function<OrderPaymentEvent, Guid>() {
            @Override
            public Guid apply(OrderPaymentEvent orderPayment) {
                return orderPayment.getOrderId();
            }
        });
        // Events are grouped by business day, and documents are generated for each day separately.
        Map<LocalDate, Multimap<OrderPaymentEvent, ItemSaleEvent>> salesData = new HashMap<>();
        for (ItemSaleEvent event : RestoServiceLocator.get(DbSaleEventsDao.class).getBySessionIds(sessionIds)) {
            Multimap<OrderPaymentEvent, ItemSaleEvent> multimap = salesData.get(event.getDay());
            if (multimap == null) {
                multimap = ArrayListMultimap.create();
                salesData.put(event.getDay(), multimap);
            }
            // Every sale event must belong to an order found among the payments of the same
            // sessions, or requireNonNull throws.
            multimap.put(Objects.requireNonNull(orderIdIndex.get(event.getOrderId())), event);
        }
        Collection<PartiallyProcessableDocument<?, ?>> result = Sets.newHashSet();
        for (Multimap<OrderPaymentEvent, ItemSaleEvent> data : salesData.values()) {
            DocumentProcessingState processingState = new DocumentProcessingState();
            processingState.sessionWriteoff().addOrders(data.keySet());
            processingState.sessionWriteoff().addEvents(data.values());
            result.addAll(processingState.sessionWriteoff().generateUnsavedDocuments());
        }
        for (PartiallyProcessableDocument<?, ?> doc : result) {
            doc.setEditable(true);
            // The session id is set only when exactly one session was requested; with several
            // sessions it is left unset.
            if (sessionIds.size() == 1) {
                doc.setSessionId(sessionIds.iterator().next());
            }
        }
        // Numbers are assigned after generation, so no number is taken for a day that produced no
        // documents.
        setNumbers(result);
        return result;
    }

    private static void setNumbers(Collection<PartiallyProcessableDocument<?, ?>> documents) {
        final List<SalesDocument> salesDocuments = Lists.newArrayList();
        final List<WriteoffDocument> writeoffDocuments = Lists.newArrayList();
        for (PartiallyProcessableDocument<?, ?> doc : documents) {
            if (doc instanceof SalesDocument) {
                salesDocuments.add((SalesDocument) doc);
            } else if (doc instanceof WriteoffDocument) {
                writeoffDocuments.add((WriteoffDocument) doc);
            }
        }
        final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        // Both number series are taken inside one transaction.
        RestoServiceLocator.get(EntityManager.class).runTransacted(new Runnable() {
            @Override
            public void run() {
                final List<String> salDocNumbers = numberManager.generateNew(DocumentType.SALES_DOCUMENT, salesDocuments.size());
                setNumbers(salesDocuments, salDocNumbers);
                final List<String> woffDocNumbers = numberManager.generateNew(DocumentType.WRITEOFF_DOCUMENT, writeoffDocuments.size());
                setNumbers(writeoffDocuments, woffDocNumbers);
            }
        });
    }

    private static void setNumbers(@NotNull Iterable<? extends AbstractStoreDocument> documents, @NotNull Iterable<String> numbers) {
        Iterator<? extends AbstractStoreDocument> documentIterator = documents.iterator();
        Iterator<String> numbersIterator = numbers.iterator();
        // Pairing stops at the shorter list, so extra documents keep their number and extra
        // numbers stay unused.
        while (documentIterator.hasNext() && numbersIterator.hasNext()) {
            AbstractStoreDocument<?> document = documentIterator.next();
            document.setDocumentNumber(numbersIterator.next());
        }
    }

    /**
     * Проверяет на наличие НЕ(not) обработанных продаж для заданных складов за указанный период
     *
     * @param dateFrom начальная дата
     * @param dateTo   конечная дата
     * @param stores   склады по которым проверять. null - если проверять по всем
     * @return true, если есть не обработанные продажи, false иначе
     */
    @Op
    @UsesDB
    public static boolean existUnprocessedSalesDocuments(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
                                                         @Arg("stores") @Nullable Set<Store> stores) {
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        return documentsDao.existNotProcessedSalesDocuments(DateUtils.getBizDaysCriteria(dateFrom, dateTo), stores);
    }

    /**
     * Создание/обновление сохраненных объектов DocumentNumberingSettings, на реплицируемом RMS запрещено
     *
     * @param settingsByValue настройки для сохранения
     */
    @Op
    public static void saveOrUpdateNumberingSettings(@Arg("settings") final Collection<ByValue<DocumentNumberingSettings>> settingsByValue) {
        // A replicating RMS refuses the change; the settings must be edited in the chain.
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            throw DisplayableException.error(RestoServerErrors.Document_numbering_settings_must_be_changed_in_chain, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);
        }
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (final ByValue<DocumentNumberingSettings> byValue : settingsByValue) {
            // mergeSaveOrUpdate means both new and existing settings go through this one call.
            entityManager.mergeSaveOrUpdate(byValue.value());
        }
    }

    /**
     * Получить значения стартового и текущего автонумератора для всей сети и для каждого департамента
     *
     * @return значения автонумератора для сети/отделений
     */
    @Op
    public static Collection<DocumentNumberingAutoincrementValues> getNumberingAutoIncrementValues() {
        final DocumentNumberManager numberManager = getDocumentNumberManager();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<DocumentNumberingAutoincrementValues> result = Lists.newArrayList();
        // Null asks for the corporation level values; departments follow, one entry each,
        // non-deleted only.
        result.add(numberManager.getAutoIncrementValues(null)); //корпоративные значения
        for (final DepartmentEntity departmentEntity : entityManager.getAllNotDeletedCopy(DepartmentEntity.class)) {
            result.add(numberManager.getAutoIncrementValues(departmentEntity)); //отдельно по каждому отделению
        }
        return result;
    }

    /**
     * Задать новые значения стартового и текущего автонумератора для сети и для каждого департамента
     *
     * @param values значения автонумератора для сети/отделений
     */
    @Op
    public static void setNumberingAutoIncrementValues(@Arg("Values") @NotNull Collection<DocumentNumberingAutoincrementValues> values) {
        DocumentNumberManager numberManager = getDocumentNumberManager();
        for (final DocumentNumberingAutoincrementValues autoincrementValues : values) {
            numberManager.setAutoIncrementValues(autoincrementValues);
        }
    }

    /**
     * @return true, если учёт ведётся только в сети
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean isAccountingOnlyInChain() {
        return RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain();
    }

    /**
     * Получить дату обработки документа с учётом настроек времени документа по умолчанию для его типа.
     * Если настройки не заданы, возвращается переданная текущая дата/время.
     */
    @NotNull
    public static LocalDateTime getDocumentProcessingDate(@NotNull DocumentType documentType,
                                                          @NotNull LocalDate dayIncoming,
                                                          @NotNull LocalDateTime currDateTimeIncoming) {
        DefaultDocumentTime timeSettings = getDefaultDocumentTime(documentType);

        // Without settings for the type, the given current date and time is used unchanged.
        if (timeSettings == null)
            return currDateTimeIncoming;

        switch (timeSettings.getTimeType()) {
            case SPECIFIC_TIME:
                // The day comes from dayIncoming and the time from the settings, which must be set
                // or requireNonNull throws.
                return dayIncoming.toLocalDateTime(Objects.requireNonNull(timeSettings.getDefaultDocumentTime()));
            case CURRENT_TIME:
                // Sales documents must not use the current time; they need a fixed time or the
                // session end time.
                if (documentType == DocumentType.SALES_DOCUMENT) {
                    throw RestoException.format("Document processing with dateIncoming == CURRENT_TIME (%s) for SalesDocument is forbidden since 3.9." +
                            "Please set SalesDocument processing time by SPECIFIC_TIME (fixed time) or SESSION_END_TIME (session close time)",
                            currDateTimeIncoming);
                }
                return currDateTimeIncoming;
            case SESSION_END_TIME:
                // Like SPECIFIC_TIME, the time of day comes from the settings.
                return dayIncoming.toLocalDateTime(Objects.requireNonNull(timeSettings.getDefaultDocumentTime()));
            default:
                throw RestoException.format("Unknown document time type %s when calculating processing date for document type %s",
                        timeSettings.getTimeType(), documentType);
        }
    }

    @NotNull
    public static Date getDocumentProcessingDate(@NotNull DocumentType documentType,
                                                 @NotNull Date dayIncoming,
                                                 @NotNull Date currDateTimeIncoming) {
        // Converts to Joda types and back, using the default time zone both ways.
        return getDocumentProcessingDate(documentType, new LocalDate(dayIncoming), new LocalDateTime(currDateTimeIncoming)).toDate();
    }

    /**
     * Получить настройки времени документа по умолчанию для типа документа (из настроек сети или заведения)
     * @param documentType тип документа
     *
     * @return null - если для типа документа время не определено
     */
    @Nullable
    public static DefaultDocumentTime getDefaultDocumentTime(@NotNull DocumentType documentType) {
        boolean isChain = EditionManager.getInstance().current().isChain();
        DocumentSettings documentSettings;
        if (isChain) {
            Corporation corporation = CorporationService.getCorporation();
            documentSettings = corporation.getDocumentSettings();
            // In the chain, missing corporation settings fall back to default DocumentSettings.
            if (documentSettings == null) documentSettings = new DocumentSettings(); // настройки по умолчанию
            return documentSettings.getDefaultDocumentTimes().get(documentType);
        } else {
            // In a single restaurant the cafe settings are used as they are.
            documentSettings = CafeSetup.getCafe().getDocSettings();
            return documentSettings.getDefaultDocumentTimes().get(documentType);
        }
    }

    /**
     * Проверка отсутствия необработанных автоматических документов.
     *
     * @param dateFrom начальная дата
     * @return результат проверки
     */
    @Op
    @NotNull
    public static DocumentValidationResult validateAutomaticNotProcessedDocumentsAbsence(@Arg("dateFrom") final Date dateFrom) {
        // Only a non-chain server may call this, since it validates its own RMS department.
        if (ServerInstance.isChain()) {
            throw Exceptions.illegalState("Method validateAutomaticNotProcessedDocumentsAbsence must not be called from Chain.");
        }

        DepartmentEntity department = RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment();
        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        new DocumentsValidator(department, RestoServiceLocator.get(DocumentsDao.class),false)
                .validateNotProcessedAutomaticDocuments(validationInfo, dateFrom);
        // Any error gives an invalid result carrying the errors; otherwise it is valid with no
        // number.
        return validationInfo.isError() ?
                new DocumentValidationResult(null, validationInfo.getErrors()) :
                new DocumentValidationResult(null, true);
    }

    /**
     * Возвращает список документов за период с хотя бы одной строкой для указанного product
     *
     * @param docType  тип документа
     * @param product  продукт, по которому отбираются документы
     * @param dateFrom начальная граница <b>дата документа</b> дата создания для {@link IncomingInvoice}
     * @param dateTo   конечная граница <b>дата документа</b> дата создания для {@link IncomingInvoice}
     * @return список таких документов
     */
    @NotNull
    public static Collection<AbstractDocument<?>> getDocumentsWithProduct(@NotNull @Arg("docType") DocumentType docType,
                                                                          @NotNull @Arg("product") Product product,
                                                                          @NotNull @Arg("dateFrom") Date dateFrom,
                                                                          @NotNull @Arg("dateTo") Date dateTo) {
        final List<AbstractDocument<?>> documents = new ArrayList<AbstractDocument<?>>(RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(
                docType.getDocumentClass(), DateUtils.getBizDaysCriteria(dateFrom, dateTo)
        ));
        final List<AbstractDocument<?>> result = Lists.newArrayList();
        for (AbstractDocument<?> document : documents) {

            if (document instanceof IncomingInvoice) {
                IncomingInvoice invoice = (IncomingInvoice) document;
                // учет только тех документов, дата документа которых входит в интересующий период
                if (invoice.getIncomingDate() != null &&
                        (invoice.getIncomingDate().before(dateFrom) || invoice.getIncomingDate().after(dateTo))) {
                    continue;
                }
            }

            // Only ProductDocumentItem rows are compared to the product.
            for (DocumentItem item : document.getItems()) {
                if (item instanceof ProductDocumentItem && ((ProductDocumentItem) item).getProduct().equals(product)) {
                    result.add(document);
                    break; //достаточно увидеть 1 item с искомым продуктом в документе, чтобы считать документ интересующим нас
                }
            }
        }
        return result;
    }

    /**
     * По списку идентификаторов исходящих документов возвращает адреса их доставки
     *
     * @param ids идентификаторы исходящих документов
     * @return адреса доставки
     */
    @Op(waitFlush = false)
    @UsesDB(requiresSync = false)
    public static Map<Guid, String> getDeliveryAddresses(@Arg("outgoingInvoices") @Nullable Collection<Guid> ids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Map<Guid, Guid> invoiceIdByOrderIdMap = new HashMap<>();
        if (ids != null) {
            getDocumentsByIds(ids).stream()
                    .filter(document -> document instanceof OutgoingInvoice)
                    .map(document -> (OutgoingInvoice) document)
                    .filter(d -> d.getDeliveryOrderId() != null)
                    .forEach(d -> {
                        // Keyed by delivery order id, so if two invoices share one order, the
                        // later one replaces the earlier and only that invoice gets an address.
                        final Guid guid = invoiceIdByOrderIdMap.put(d.getDeliveryOrderId(), d.getId());
                    });

        } else {
            // если не прислали ids, то берём все исходящие накладные текущего периода
            em.runTransacted(() -> {
                RestoServiceLocator.get(LoadedDocuments.class)
                        .getDocumentsReadOnly(OutgoingInvoice.class, em.getCurrentPeriod(true))
                        .stream()
                        .filter(d -> d.getDeliveryOrderId() != null)
                        .forEach(d -> {
                            // As above, a second invoice for the same delivery order replaces the
                            // first in the map, so only one invoice per order gets an address.
                            final Guid guid = invoiceIdByOrderIdMap.put(d.getDeliveryOrderId(), d.getId());
                        });
            });
        }

        final DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        final Collection<Delivery> deliveries = deliveryDao.getByOrderIds(invoiceIdByOrderIdMap.keySet());

        final Map<Guid, String> result = new HashMap<>();
        if (deliveries != null) {
            deliveries.forEach(delivery -> {
                // A delivery with no address still yields an entry, with an empty string, so every
                // invoice whose delivery was found appears in the result.
                String deliveryAddress = delivery.getAddress() != null ? delivery.getAddress().asString() : "";
                // The result is keyed by invoice id, looked up back through the order id the
                // delivery belongs to.
                final Guid invoiceId = invoiceIdByOrderIdMap.get(delivery.getOrderId());
                result.put(invoiceId, deliveryAddress);
            });
        }
        return result;
    }
}
