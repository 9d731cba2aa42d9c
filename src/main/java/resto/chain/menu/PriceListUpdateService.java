package resto.chain.menu;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.menu.dto.PriceListItemDto;
import resto.chain.menu.dto.PriceListUpdateDto;
import resto.chain.menu.dto.PriceListUpdateType;
import resto.chain.menu.dto.TreeMenuChangeDocumentHeaderDto;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityUtils;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;

@RemoteService(name = "priceLists")
public class PriceListUpdateService {

    private static final RestoLogger LOG = RestoLogger.getLogger();


    /**
     *
     * Возвращает обновления ценников для каждого дня из {@code knownRevisionsByDates}
     * по всем указанным {@code knownDepartments}, начиная с известной для этого дня ревизии.
     *
     * @param knownRevisionsByDates  выгруженные ранее на фронт ценники, ключ - день цен в ценнике, значение - ревизия, на которой клиент выгрузил ценник
     * @param knownDepartments    коллекция известных КОСТАМ.
     * @return      обновления по ценам.
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    public static @NotNull List<PriceListUpdateDto> getPriceListUpdateByKnownRevisions(@Arg("knownRevisionsByDates") Map<LocalDate, Integer> knownRevisionsByDates,
                                                                                       @Arg("knownDepartments") Set<DepartmentEntity> knownDepartments) {
        // Each known day is asked separately with its own revision, and one result is produced per
        // map entry, without products or schedule filters and without upcoming prices.
        return knownRevisionsByDates.entrySet().stream()
                .map(revisionByDate -> getPriceListUpdate(revisionByDate.getValue(),
                        /* knownDay= */ revisionByDate.getKey(),
                        revisionByDate.getKey(),
                        /* includeNextPrices= */ false,
                        knownDepartments,
                        null,
                        null))
                .collect(Collectors.toList());
    }

    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public static @NotNull PriceListUpdateDto getPriceListUpdateFlushed(@Arg("knownRevision") int knownRevision,
                                                           @Arg("knownDay") @Nullable LocalDate knownDay,
                                                           @Arg("targetDay") @NotNull LocalDate targetDay,
                                                           @Arg("includeNextPrices") boolean includeNextPrices,
                                                           @Arg("departments") @Nullable Set<DepartmentEntity> departments,
                                                           @Arg("products") @Nullable Set<Product> products,
                                                           @Arg("schedules") @Nullable Set<Guid> schedules) {
        // Pending entity changes are flushed to the database first so the read-only session below
        // sees them.
        EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        entitiesDatabaseSynchronizer.flushNow();
        return HibernateSession.execReadonly(() -> getPriceListUpdate(knownRevision, knownDay, targetDay, includeNextPrices, departments, products, schedules));
    }

    /**
     * Возвращает ценник.
     *
     * @param knownRevision         известная клиенту ревизия, поддерживающая только в паре с knownDay, тогда коллекция будет частичной
     * @param knownDay              известный клиенту день цен в ценнике, поддерживающая только с knownRevision, тогда коллекция будет частичной
     * @param targetDay             день цен в ценнике
     * @param includeNextPrices     true, если требуется включить в ценник и предстоящие цены
     * @param departments           список КОСТАМ для подбора цен, если {@code null}, то не фильтруется
     * @param products              список блюд для подбора цен, если {@code null}, то не фильтруется
     * @param schedules             список расписаний для подбора цен, если {@code null}, то не фильтруется
     * @return  обновления по ценам.
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @NotNull PriceListUpdateDto getPriceListUpdate(@Arg("knownRevision") int knownRevision,
                                                           @Arg("knownDay") @Nullable LocalDate knownDay,
                                                           @Arg("targetDay") @NotNull LocalDate targetDay,
                                                           @Arg("includeNextPrices") boolean includeNextPrices,
                                                           @Arg("departments") @Nullable Set<DepartmentEntity> departments,
                                                           @Arg("products") @Nullable Set<Product> products,
                                                           @Arg("schedules") @Nullable Set<Guid> schedules) {
        final int currentRevision;
        final int maxRevisionWithoutDeletedEntities;
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Inside a transaction the newest committed revision is one below the lowest uncommitted
        // one; the cleaned revision is set to 0, which disables the stale-client check below.
        if (em.isInsideTransaction()) {
            // В транзакции берём самую актуальную ревизию от журнала ревизий, маркер удалённых элементов не рассчитываем
            currentRevision = RestoServiceLocator.get(RevisionManager.class).getMinUncommittedRevision() - 1;
            maxRevisionWithoutDeletedEntities = 0;
        } else {
            currentRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            maxRevisionWithoutDeletedEntities = RestoServiceLocator.get(RevisionDao.class).getMaxCleanedRevision();
        }
        final boolean fullUpdate;
        // A negative revision with no known day means the client has nothing and wants everything.
        if (knownRevision < 0 && knownDay == null) {
            fullUpdate = true;
        } else if (knownRevision > currentRevision) {
            LOG.warn.format("Cannot fulfill update request for revision %d greater than current max exportable revision %d (Local DB was rolled back?). Returning full update instead", knownRevision, currentRevision);
            fullUpdate = true;
            knownRevision = -1;
            knownDay = null;
        } else if (maxRevisionWithoutDeletedEntities > knownRevision && maxRevisionWithoutDeletedEntities > 0) {
            LOG.warn.format("Cannot fulfill update request for revision %d less than current maxRevisionWithoutDeletedEntities %d (Client slept more than month?). Returning full update instead", knownRevision, maxRevisionWithoutDeletedEntities);
            fullUpdate = true;
            knownRevision = -1;
            knownDay = null;
        } else {
            fullUpdate = false;
        }
        final Date targetDayDate = DateUtils.toDate(targetDay);
        final Date knownDayDate = knownDay == null ? null : DateUtils.toDate(knownDay);
        // Runs after the fallbacks so it checks the possibly reset pair.
        PriceListTable.validateKnownRevisionDayParams(knownRevision, knownDayDate);

        final PriceListUpdateDto result = new PriceListUpdateDto(
                currentRevision,  targetDay,
                fullUpdate ? PriceListUpdateType.FULL : PriceListUpdateType.DIFF);

        final Map<PriceListItemKey, PriceListItemDto> pricesDiff =
                RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemDtosBy(targetDayDate, departments, products, false, knownRevision, knownDayDate);
        // Prices are split by whether targetDay lies in their date range, lower bound inclusive;
        // for example a price from day 1 to day 5 is current on day 1 and expired on day 5.
        final Map<PriceListItemKey, PriceListItemDto> currentPricesDiff = new HashMap<>(pricesDiff.size());
        final Map<PriceListItemKey, PriceListItemDto> expiredPricesDiff = new HashMap<>(pricesDiff.size());
        pricesDiff.forEach((k, v) -> {
            if (DateUtils.isBetweenIncludingLower(targetDay, v.getDateFrom(), v.getDateTo())) {
                currentPricesDiff.put(k, v);
            } else {
                expiredPricesDiff.put(k, v);
            }
        });
        // All three calls share result.getDocuments(), so each referenced document is loaded at
        // most once per request.
        result.getCurrentPrices().putAll(filterItemsAndLoadDocuments(currentPricesDiff, schedules, result.getDocuments()));
        result.getExpiredPrices().putAll(filterItemsAndLoadDocuments(expiredPricesDiff, schedules, result.getDocuments()));

        if (includeNextPrices) {
            final Map<PriceListItemKey, PriceListItemDto> nextPricesDiff =
                    RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemDtosBy(targetDayDate, departments, products, true, knownRevision, knownDayDate);
            result.getNextPrices().putAll(filterItemsAndLoadDocuments(nextPricesDiff, schedules, result.getDocuments()));
        }

        // Deleted ids are sent only for diffs; a full update replaces the client's data entirely.
        if (!fullUpdate) {
            result.getDeletedItemIds().addAll(listDeletedItemIds(knownRevision, departments));
        }

        return result;
    }

    /**
     * Фильтрует цены по расписаниям, при этом:
     *  - если расписание пустое в запросе а в цене есть, то она отбрасывается;
     *  - если расписание пустое в запросе а в цене нет, то она включается;
     *  - если в запросе не указано расписание а в цене нет, то она включается;
     *  - если в запросе не указано расписание а в цене есть, то она включается;
     *  - если расписание в запросе указано и такое же указано в цене, то она включается;
     *  - если расписание в запросе указано а в цене нет, то она отсеивается;
     *  - если расписание в запросе указано и в цене указано другое, то она отсеивается.
     * Так же дополняет {@code documents} документами, на которые ссылаются цены.
     *
     * @param items          сами цены
     * @param schedules      указанные расписания для фильтра цен
     * @param documents      контейнер документов, на основе которых созданы цены
     * @return  отфильтрованные цены
     */
    @NotNull
    public static Map<PriceListItemKey, PriceListItemDto> filterItemsAndLoadDocuments(@NotNull Map<PriceListItemKey, PriceListItemDto> items,
                                                                                      @Nullable Set<Guid> schedules,
                                                                                      @NotNull Map<Guid, TreeMenuChangeDocumentHeaderDto> documents) {
        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        // A linked map keeps the input iteration order in the result.
        final Map<PriceListItemKey, PriceListItemDto> result = Maps.newLinkedHashMap();
        for (Map.Entry<PriceListItemKey, PriceListItemDto> item : items.entrySet()) {
            final PriceListItemKey key = item.getKey();
            final PriceListItemDto dto = item.getValue();
            // Documents already in the shared map are reused; a missing document fails the whole
            // request with its id and the item.
            TreeMenuChangeDocumentHeaderDto document = documents.computeIfAbsent(dto.getDocumentId(),
                    k -> dao.getFromDocument(TreeMenuChangeDocument.class, k, TreeMenuChangeDocumentHeaderDto::new));
            Objects.requireNonNull(document, String.format("Document not found: %s for item %s", dto.getDocumentId(), dto));
            final PeriodScheduleInfo schedule = document.getSchedule();
            // With Guid.EMPTY in the filter, items without a schedule pass; otherwise an item
            // needs a schedule whose id is in the filter. A null filter lets every item through.
            if (schedules != null && (schedule != null || !schedules.contains(Guid.EMPTY))) {
                if (schedule == null || !schedules.contains(schedule.getId())) {
                    continue;
                }
            }
            result.put(key, dto);
        }
        return result;
    }

    @NotNull
    private static Set<Guid> listDeletedItemIds(int knownRevision, @Nullable Collection<DepartmentEntity> departments) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<Guid> result;
        // Inside a transaction deletion markers are read through the entity manager so uncommitted
        // ones are visible.
        if (em.isInsideTransaction()) {
            result = listDeletedItemIdsEm(knownRevision, departments);
        } else {
            result = DeletedEntityUtils.listDeletedItemIdsDb(PriceListItem.class, knownRevision, departments);
        }

        return result;
    }

    @NotNull
    private static Set<Guid> listDeletedItemIdsEm(int knownRevision, @Nullable Collection<DepartmentEntity> departments) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Set<Guid> departmentIds = departments == null ? null : new HashSet<>(EntityUtil.getEntitiesIds(departments));
        // Only markers newer than the known revision count, and the type match uses the simple
        // class name.
        return em.getAll(DeletedEntity.class).stream()
                .filter(entity -> entity.getRevision() > knownRevision)
                .filter(entity -> entity.getEntityType().equals(PriceListItem.class.getSimpleName()))
                .filter(entity -> departmentIds == null || departmentIds.contains(entity.getDepartmentId()))
                .map(Entity::getId)
                .collect(Collectors.toSet());
    }
}
