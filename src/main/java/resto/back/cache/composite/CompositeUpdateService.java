/*
 * Builds composite snapshot updates for back-office nomenclature and for front clients, always
 * marked as full updates at the current maximum exportable revision. Each build reads one part
 * inside HibernateSession.exec and another inside EntityManager.callTransacted, then copies both
 * into a fresh result object. The Forced entry points first invalidate StoreServiceCache and then
 * share the same implementation as the Cached ones, which skip that step. The front build also
 * reports, for each of three groups of revisioned classes, the highest last revision that
 * UpdateManager returns for that group.
 */
package resto.back.cache.composite;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.cache.UpdateManager;
import resto.back.employees.EmployeesService;
import resto.back.store.ProductsAssemblyInfoService;
import resto.back.store.StoreService;
import resto.back.store.pricelist.SupplierPriceList;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.front.currency.CurrencyRateService;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.caching.StoreServiceCache;
import resto.utils.log4j.RestoLogger;

/**
 * Данные для номенклатуры
 */
@SuppressWarnings("unchecked")
@RemoteService(name = "compositeUpdate")
public class CompositeUpdateService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotTransacted
    @NotNull
    public static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateForced(
            @Arg("revision") int revision,
            @Arg("department") @Nullable DepartmentEntity department) {
        // Перед получением обновления инвалидируем кэш складского сервиса.
        RestoServiceLocator.get(StoreServiceCache.class).invalidateAll();
        // Invalidation runs first so the build below starts with an emptied StoreServiceCache.
        return getBackOfficeNomenclatureUpdateImpl(revision, department);
    }

    @Op
    @NotTransacted
    @NotNull
    public static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateCached(
            @Arg("revision") int revision,
            @Arg("department") @Nullable DepartmentEntity department) {
        return getBackOfficeNomenclatureUpdateImpl(revision, department);
    }

    /**
     * The revision argument only feeds logRevision; the result always carries
     * maxExportableRevision and fullUpdate true, so a caller gets the whole data set whatever
     * revision it sends. A null department is passed on unchanged to every StoreService and
     * ProductsAssemblyInfoService call.
     */
    @NotTransacted
    @NotNull
    private static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateImpl(
            int revision,
            @Nullable DepartmentEntity department) {
        // now drives the balance date through DateInfo, while today, its start of day, is used for
        // allergen groups; for 14:30 on a given day, today is 00:00 of that same day.
        Date now = TerminalSessionImpl.getOpDate();
        Date today = DateUtils.toStartOfTheDay(now);
        DateInfo todayDateInfo = new DateInfo(now);

        // Cost prices, balances and inventory dates are read in one HibernateSession.exec call
        // together with the revision, so the stored revision comes from the same session as those
        // values.
        BackOfficeNomenclatureUpdate dbPart = HibernateSession.exec(() -> {
            int maxExportableRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            logRevision(revision, maxExportableRevision);

            // The stored revision is the server's maximum exportable one, not the requested one.
            BackOfficeNomenclatureUpdate part = new BackOfficeNomenclatureUpdate(maxExportableRevision,
                    /*
                     * Всегда полное обновление
                     */
                    true);
            part.productCostPricesByDepartment = StoreService.getProductCostPricesByDepartment(department, true);
            part.productsBalanceForDate = StoreService.getProductsBalanceForDateDepartment(todayDateInfo, department);
            part.lastInventoryDates = StoreService.getLastInventoryDatesForDepartment(department);
            return part;
        });
        // The other four maps come from a separate EntityManager transaction; this part object
        // only holds them, and its own revision and flag are ignored in the merge below.
        BackOfficeNomenclatureUpdate emPart = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            BackOfficeNomenclatureUpdate part = new BackOfficeNomenclatureUpdate();
            part.productTreeWarnings = ProductsAssemblyInfoService.getProductTreeWarnings();
            part.allergenGroups = ProductsAssemblyInfoService.getAllergenGroups(department, null, today);
            part.currentWriteoffStrategyForProducts = ProductsAssemblyInfoService.getCurrentWriteOffStrategyForProducts(department);
            part.productUsagesSummary = ProductsAssemblyInfoService.getProductUsagesSummary();
            return part;
        });
        // Header fields are taken from dbPart only; each map comes from whichever part filled it.
        return new BackOfficeNomenclatureUpdate(
                dbPart.revision,
                dbPart.fullUpdate,
                dbPart.productCostPricesByDepartment,
                dbPart.productsBalanceForDate,
                dbPart.lastInventoryDates,
                emPart.productTreeWarnings,
                emPart.allergenGroups,
                emPart.currentWriteoffStrategyForProducts,
                emPart.productUsagesSummary);
    }

    @Op
    @NotTransacted
    @NotNull
    public static FrontCompositeUpdate getFrontCompositeUpdateForced(@Arg("revision") int revision) {
        // Перед получением обновления инвалидируем кэш складского сервиса.
        RestoServiceLocator.get(StoreServiceCache.class).invalidateAll();
        return getFrontCompositeUpdateImpl(revision);
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static FrontCompositeUpdate getFrontCompositeUpdateCached(@Arg("revision") int revision) {
        return getFrontCompositeUpdateImpl(revision);
    }

    /**
     * The department comes from the current server instance rather than from the caller, unlike
     * the back-office build.
     */
    private static FrontCompositeUpdate getFrontCompositeUpdateImpl(int fromRevision) {
        DepartmentEntity department = ServerInstance.getCurrentUnsafe().getRmsDepartment();
        Date now = TerminalSessionImpl.getOpDate();
        Date today = DateUtils.toStartOfTheDay(now);

        FrontCompositeUpdate dbPart = HibernateSession.exec(() -> {
            int maxExportableRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            logRevision(fromRevision, maxExportableRevision);

            FrontCompositeUpdate part = new FrontCompositeUpdate(maxExportableRevision,
                    /*
                     * Всегда полное обновление
                     */
                    true);
            part.allergenGroupsFront = ProductsAssemblyInfoService.getAllProductsWithAllergenGroups(department);
            part.currencyRates = CurrencyRateService.getRatesForFront();
            // The schedule window starts two days before today and ends 90 days after that start.
            // For today on the 10th, dateFrom is the 8th and dateTo falls 88 days after the 10th.
            Date dateFrom = DateUtils.toDate(DateUtils.toLocalDate(today).minusDays(2));
            Date dateTo = DateUtils.toDate(DateUtils.toLocalDate(dateFrom).plusDays(90));
            part.employeeScheduleItems = EmployeesService.getScheduleItemsForDepartment(
                    department, dateFrom, dateTo);
            return part;
        });
        // Corporated properties come from a separate EntityManager transaction, and only that one
        // field of emPart is used.
        FrontCompositeUpdate emPart = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            FrontCompositeUpdate part = new FrontCompositeUpdate();
            part.frontCorporatedProperties = CorporationService.getRMSCorporatedHierarchyAttributesForFront();
            return part;
        });

        // Часть классов получаем по имени через реестр классов
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        // Классы документов для обновления прайс листа
        Set<Class<?>> priceListUpdateClasses = new LinkedHashSet<>();
        priceListUpdateClasses.add(TreeMenuChangeDocument.class);
        priceListUpdateClasses.add(PriceListItem.class);
        // Классы документов для обновления егаис сущностей
        Set<Class<?>> egaisEntitiesUpdateClasses = new LinkedHashSet<>();
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisOrganizationEntity"));
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisProductEntity"));
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisReplyFormA"));
        egaisEntitiesUpdateClasses.add(SupplierPriceList.class);
        // Классы документов для обновления егаисовского статуса марок
        Set<Class<?>> egaisMarkStateClasses = new LinkedHashSet<>();
        egaisMarkStateClasses.add(classesRegistry.forName("EgaisMarkState"));
        egaisMarkStateClasses.add(classesRegistry.forName("EgaisMarkTableItem"));

        // The union is built from LinkedHashSets, so a class listed in more than one group is
        // queried once, while each group is later reduced separately with max.
        Set<Class<?>> revisionedClasses = new LinkedHashSet<>();
        revisionedClasses.addAll(priceListUpdateClasses);
        revisionedClasses.addAll(egaisEntitiesUpdateClasses);
        revisionedClasses.addAll(egaisMarkStateClasses);
        // One call covers all classes of the three groups together, and it runs outside both
        // transactions above.
        Map<Class<?>, Integer> lastRevisions = RestoServiceLocator.get(UpdateManager.class).getFilteredLastRevisions(fromRevision, revisionedClasses);

        // The result pairs the caller's fromRevision with dbPart's toRevision and adds one Integer
        // per class group; a group's value is null when none of its classes has a non-null entry
        // in lastRevisions.
        return  new FrontCompositeUpdate(fromRevision, dbPart.toRevision, dbPart.fullUpdate, emPart.frontCorporatedProperties,
                dbPart.allergenGroupsFront, dbPart.currencyRates, dbPart.employeeScheduleItems,
                max(priceListUpdateClasses, lastRevisions), max(egaisEntitiesUpdateClasses, lastRevisions), max(egaisMarkStateClasses, lastRevisions));
    }

    /**
     * Only logs and never changes the revision used. A revision from 0 up to one below the maximum
     * logs at trace, and one above the maximum logs a warning. With maximum 12, revision 10
     * traces, 15 warns, and 12 or -1 logs nothing.
     */
    private static void logRevision(int revision, int maxExportableRevision) {
        if (-1 < revision && revision < maxExportableRevision) {
            LOG.trace.format("Partial update is not implemented, forcing full update instead: %d < %d",
                    revision, maxExportableRevision);
        } else if (revision > maxExportableRevision) {
            LOG.warn.format("Request revision is greater than current, forcing full update instead: %d > %d",
                    revision, maxExportableRevision);
        }
    }

    /**
     * Returns the largest non-null revision among the classes, or null if the set is empty or no
     * class has a non-null entry. For A=5, B absent and C=9, max goes 5, 5, 9.
     */
    @Nullable
    private static Integer max(Set<Class<?>> classes, Map<Class<?>, Integer> lastRevisions) {
        Integer max = null;
        for (Class<?> cls : classes) {
            Integer revision = lastRevisions.get(cls);
            // The max == null branch also copies a null revision, which keeps max null until some
            // class supplies a value, so a leading missing entry does not block later ones.
            if (max == null || (revision != null && max < revision)) {
                max = revision;
            }
        }
        return max;
    }
}
